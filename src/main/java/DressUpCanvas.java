/*
 * Runs a memory dress-up game on a 128x149 MIDP canvas. A random outfit of ear, shirt, hand, dress
 * and shoe pieces is shown briefly, then the player moves a cursor over sixteen slots to rebuild
 * it before a time bar runs out. The thread started in the constructor drives a byte-coded state
 * machine about every 100 ms, consuming the move, confirm and back flags that keyPressed and
 * keyReleased set, and then calls repaint. paint also advances play: drawFrame counts frames,
 * moves the timer, scores matches and changes state, so both threads share these fields without
 * locks. The unlock level persists in a record store through accessRecord, and high scores go
 * through ScoreBoard.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DressUpCanvas extends Canvas implements Runnable {

	mncyMIDlet midlet;
	/**
	 * Reassigned on every drawFrame call and reused as the source rectangle for each
	 * GameUtil.drawClipped call on that frame.
	 */
	Rect clipRect;

	// run-time state
	private int frameCounter = 0;
	/**
	 * titleOffset and blinkCounter drive the title bob, start-text blink and logo slide;
	 * flashCounter counts frames of the win message before the next round starts.
	 */
	private int titleOffset, blinkCounter, slideX, flashCounter = 0;
	private int difficulty = 0;
	/**
	 * score accumulates across won rounds and is what the board records; roundScore holds only the
	 * latest win.
	 */
	private int score, roundScore;
	private boolean won;
	private int totalScore;
	private ScoreBoard scores = new ScoreBoard();

	/**
	 * timeUsed counts consumed time-bar segments (the bar is 48 wide); timeLimit is how many ticks
	 * pass per segment.
	 */
	private int timeUsed = 0;
	private int timeLimit = 7;
	private int idleCounter = 0;

	/**
	 * Frames since the last segment was consumed; set to -10 during the win message so the bar
	 * stops.
	 */
	private int tickCounter = 0;
	/**
	 * False while the quit prompt is open; this pauses frame counting and the timer in drawFrame.
	 */
	private boolean running = true;
	/**
	 * Number of frames in each phase of the memorize display; shorter means less time to look.
	 */
	private int roundLength = 45;
	/**
	 * True once the outfit is hidden and the player may move the cursor and pick pieces.
	 */
	private boolean playing = true;
	private Thread gameThread;

	/**
	 * Action flags written by the key callbacks; moveX and moveY hold -1, 0 or 1, and the run loop
	 * zeroes a flag once it has acted on it.
	 */
	private int moveY = 0, moveX = 0, backKey = 0, confirmKey = 0;

	/**
	 * Counts frames in the current one-second window and is reset to 0 when the window rolls over.
	 */
	private int frameTick; // frame/sec calculations

	private int menuIndex, helpScroll;
	/**
	 * State codes: -1 start screen, -2 intro, 0 menu, 1 game, 2 help, 3 difficulty, 4 high scores,
	 * 5 title, 7 logo slide, 8 splash. The constructor overwrites this with -1.
	 */
	private byte state = 8;
	private long fpsWindowStart;

	private int earIndex;
	/**
	 * A target of 10 means no piece picked for that slot; any value below 10 is drawn as the
	 * player's choice.
	 */
	private int targetEar = 10;
	private int handIndex;
	private int targetHand = 10;
	private int dressIndex;
	private int targetDress = 10;
	private int shirtIndex;
	private int targetShirt = 10;
	private int shoeIndex;
	private int targetShoe = 10;
	/**
	 * Slot under the handle, 0..15: 0-3 ears, 4-6 shirts, 7-10 hands, 11-13 dresses, 14-15 shoes.
	 */
	private int cursor = 0;

	// equipment sprites
	private Image[] earImages = new Image[4];
	/**
	 * Array lengths match the largest index resetRound can draw for each piece plus one.
	 */
	private Image[] handImages = new Image[4];
	private Image[] dressImages = new Image[3];
	private Image[] shirtImages = new Image[3];
	private Image[] shoeImages = new Image[2];
	private Image handleImage, backImage, bgImage, startImage, titleImage,
			menuImage, boxImage, monternetImage, sloganImage, loseImage,
			ctLogoImage, phbImage;

	/**
	 * Stays 0 until the constructor finishes; the game and splash screens draw nothing until it is
	 * 100.
	 */
	private int loadProgress = 0;

	private ImageLoader loader;

	/**
	 * Counts run-loop iterations; wraps to 100000 so it stays positive, while the intro resets it
	 * to 0 and waits for 15.
	 */
	int animTick = 0;
	/**
	 * Persisted unlock level; at 4 or more, adVariant is false.
	 */
	int unlockLevel = 0;
	boolean adVariant = true;
	Image adImage;
	/**
	 * Raw code of the latest key event; the start and intro screens read it and clear it after
	 * each frame.
	 */
	int lastKey = 0;

	public DressUpCanvas(mncyMIDlet midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.state = -1;
		// Runs before any image is chosen, so drawStartScreen picks the ad image that matches the
		// saved level.
		loadSave();
		loader = new ImageLoader(midlet, "/pic/h.png");
		// A failed load skips the rest of this block, leaving those later image fields null.
		try {
			phbImage = Image.createImage("/pic/phb.png");
			ctLogoImage = Image.createImage("/pic/ctlogo.png");
			loseImage = Image.createImage("/pic/lose.png");
			boxImage = Image.createImage("/pic/bbox.png");
			monternetImage = Image.createImage("/pic/monternet.png");
			sloganImage = Image.createImage("/pic/slogan.png");
			earImages[0] = Image.createImage("/pic/ear1.png");
			earImages[1] = Image.createImage("/pic/ear2.png");
			earImages[2] = Image.createImage("/pic/ear3.png");
			earImages[3] = Image.createImage("/pic/ear4.png");
			handImages[0] = Image.createImage("/pic/hand1.png");
			handImages[1] = Image.createImage("/pic/hand2.png");
			handImages[2] = Image.createImage("/pic/hand3.png");
			handImages[3] = Image.createImage("/pic/hand4.png");
			dressImages[0] = Image.createImage("/pic/dress1.png");
			dressImages[1] = Image.createImage("/pic/dress2.png");
			dressImages[2] = Image.createImage("/pic/dress3.png");
			shirtImages[0] = Image.createImage("/pic/shirt1.png");
			shirtImages[1] = Image.createImage("/pic/shirt2.png");
			shirtImages[2] = Image.createImage("/pic/shirt3.png");
			shoeImages[0] = Image.createImage("/pic/shoe1.png");
			shoeImages[1] = Image.createImage("/pic/shoe2.png");
			bgImage = Image.createImage("/pic/fback.png");
			titleImage = Image.createImage("/pic/title.png");
			handleImage = Image.createImage("/pic/handl.png");
			backImage = Image.createImage("/pic/back.png");
			startImage = Image.createImage("/pic/start.png");
			menuImage = Image.createImage("/pic/menu.png");
		} catch (IOException ioexception) {
			System.err.println("Failed loading image!");
		}

		// Randomizes the first outfit and leaves playing false, so a round begins with the reveal
		// phase.
		resetRound();
		gameThread = new Thread(this);
		gameThread.start();
		// Set after the thread starts, so its first frames may find the game and splash screens
		// not ready.
		loadProgress = 100;
	}

	/**
	 * Clearing gameThread makes the run loop's thread check fail on its next pass, so the loop
	 * ends; the midlet is then told to exit.
	 */
	private void releaseResources() {
		earImages = null;
		handImages = null;
		dressImages = null;
		shirtImages = null;
		shoeImages = null;
		handleImage = null;
		backImage = null;
		bgImage = null;
		startImage = null;
		titleImage = null;
		boxImage = null;
		monternetImage = null;
		sloganImage = null;
		loseImage = null;
		gameThread = null;
		scores = null;
		midlet.exitGame();
		System.gc();
	}

	/**
	 * Each action accepts several codes; 48 to 56 are the ASCII codes for keypad digits 0, 2, 4, 5
	 * and 6, 8. A flag stays set until keyReleased clears it or the run loop consumes it.
	 */
	protected final void keyPressed(int key) {
		lastKey = key;
		switch (key) {
		case -21:
		case 21:
		case 53:
		case -20:
		case 20:
			confirmKey = 1;
			break;
		case -2:
		case 2:
		case 52:
			moveX = -1;
			break;
		case 48:
		case -22:
		case 22:
			backKey = 1;
			break;
		case -5:
		case 5:
		case 54:
			moveX = 1;
			break;
		case -6:
		case 6:
		case 56:
			moveY = 1;
			break;
		case -1:
		case 1:
		case 50:
			moveY = -1;
			break;
		default:
			break; // unhandled
		}
	}

	protected final void keyRepeated(int key) {
		lastKey = key;
		// Both calls only assign constants, so the flags end up the same as after one call.
		keyPressed(key); // call keyPressed() twice
		keyPressed(key);
	}

	protected final void keyReleased(int key) {
		lastKey = key;
		// Releasing either horizontal key clears moveX, even if the opposite key is still held.
		switch (key) {
		case -21:
		case 21:
		case 53:
		case -20:
		case 20:
			confirmKey = 0;
			break;
		case -2:
		case 2:
		case 52:
			moveX = 0;
			break;
		case 48:
		case -22:
		case 22:
			backKey = 0;
			break;
		case -5:
		case 5:
		case 54:
			moveX = 0;
			break;
		case -6:
		case 6:
		case 56:
			moveY = 0;
			break;
		case -1:
		case 1:
		case 50:
			moveY = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Main game loop – runs the state machine and handles input.
	 */
	public final void run() {
		Thread currentThread = Thread.currentThread();
		try {
			// Ends once releaseResources has cleared gameThread.
			while (currentThread == gameThread) {
				long startTime = System.currentTimeMillis();
				if (++animTick >= 999999999)
					animTick = 100000;
				++frameTick; // Frame update tick
				// The negative states get no handling here; their screens read lastKey during
				// painting.
				if (state >= 0) {
					if (state == 1) {
						// The frame check keeps back from opening the quit prompt during the first
						// 30 frames of a round.
						if (backKey != 0 && frameCounter > 30) {
							running = false;
							backKey = 0;
						}
						// Blocks this thread while the quit prompt is open. Confirm records the
						// score and returns to the menu; the back key closes the prompt.
						while (!running) {
							// Inner loop while the quit prompt is shown
							if (confirmKey != 0) {
								// The score is recorded before it is zeroed, so quitting mid-game
								// still places it on the board.
								scores.add(score);
								scores.save();
								// reset score display
								score = 0;
								roundScore = 0;
								// return to main menu
								state = 0;
								resetRound();
								confirmKey = 0;
								running = true;
								state = 0;
							} else if (backKey != 0) {
								running = true;
								backKey = 0;
							}
							repaint();
						}
						// Wrapping runs before the move is applied, so cursor may be -1 or 16 for
						// one frame; drawFrame draws no handle for those values.
						if (cursor < 0)
							cursor = 15;
						if (cursor > 15)
							cursor = 0;
						// Moves are ignored during the reveal phase, because playing is false
						// until the outfit is hidden.
						if (playing) {
							if (moveX != 0) {
								cursor += moveX;
								moveX = 0;
							}
							if (moveY != 0) {
								cursor += moveY;
								moveY = 0;
							}
						}
						if (confirmKey != 0 && playing) {
							// Example: cursor 9 is in the hand range 7..10, so targetHand becomes
							// 9 - 7 = 2.
							if (cursor >= 0 && cursor <= 3) // EAR CHANGE START
								targetEar = cursor;
							if (cursor >= 4 && cursor <= 6)
								targetShirt = cursor - 4;
							if (cursor >= 7 && cursor <= 10)
								targetHand = cursor - 7;
							if (cursor >= 11 && cursor <= 13)
								targetDress = cursor - 11;
							if (cursor >= 14 && cursor <= 15)
								targetShoe = cursor - 14;
							confirmKey = 0;
						}
					}
					if (state == 4 && backKey != 0) {
						state = 0;
						backKey = 0;
					}
					// The menu has five rows, 0..4, and up or down wraps around the ends.
					if (state == 0) {
						if (moveY != 0) {
							menuIndex += moveY;
							moveY = 0;
						}
						if (menuIndex > 4)
							menuIndex = 0;
						if (menuIndex < 0)
							menuIndex = 4;
						if (backKey != 0 && state != 0) {
							state = 0;
							backKey = 0;
						}
						// Starting a round sets its pace: difficulty 0 gives roundLength 45 and
						// timeLimit 7, difficulty 1 gives 31 and 5. frameCounter is reset so the
						// reveal restarts.
						if (menuIndex == 0 && confirmKey != 0 && state == 0) {
							state = 1;
							confirmKey = 0;
							frameCounter = 0;
							roundLength = 45 - difficulty * 14;
							timeLimit = 7 - difficulty * 2;
							cursor = 0;
						}
						// Row 1 opens high scores (4), row 2 difficulty (3), row 3 help (2), and
						// row 4 exits.
						if (menuIndex == 1 && confirmKey != 0 && state == 0) {
							confirmKey = 0;
							state = 4;
						}
						if (menuIndex == 2 && confirmKey != 0 && state == 0) {
							confirmKey = 0;
							state = 3;
						}
						if (menuIndex == 3 && confirmKey != 0 && state == 0) {
							state = 2;
							confirmKey = 0;
						}

						if (menuIndex == 4 && confirmKey != 0 && state == 0) {
							releaseResources();
						}
					}
					if (state == 2) {
						if (backKey != 0) {
							backKey = 0;
							state = 0;
							menuIndex = 3;
						}
						if (moveY != 0) {
							helpScroll += moveY;
							moveY = 0;
						}
						// Clamped to 0..95; help text moves 4 px per step, up to 380 px.
						if (helpScroll >= 95)
							helpScroll = 95;
						if (helpScroll <= 0)
							helpScroll = 0;
					}
					if (state == 3) {
						if (backKey != 0 || confirmKey != 0) {
							state = 0;
							confirmKey = 0;
							backKey = 0;
							menuIndex = 2;
						}
						if (moveY != 0) {
							// Only two levels exist, so any move toggles between 0 and 1.
							difficulty += moveY;
							moveY = 0;
						}
						if (difficulty > 1)
							difficulty = 0;
						if (difficulty < 0)
							difficulty = 1;
						// Recomputed on every pass while this screen is open (35/20 normal, 25/10
						// hard), but starting a round from the menu replaces both values.
						roundLength = 35 - difficulty * 10;
						timeLimit = 20 - difficulty * 10;
					}
					if (menuIndex == 5 && confirmKey != 0 && state == 0) {
						releaseResources();
					}
					// Any key steps the intro chain forward: splash 8 to logo 7, logo 7 to title
					// 5, title 5 to the menu.
					if (state == 5 && (confirmKey != 0 || moveX != 0 || moveY != 0)) {
						confirmKey = 0;
						moveX = 0;
						moveY = 0;
						state = 0;
					}
					if (state == 7 && (confirmKey != 0 || moveX != 0 || moveY != 0)) {
						confirmKey = 0;
						moveX = 0;
						moveY = 0;
						state = 5;
					}
					if (state == 8 && (confirmKey != 0 || moveX != 0 || moveY != 0)) {
						confirmKey = 0;
						moveX = 0;
						moveY = 0;
						state = 7;
					}
				}
				repaint();
				long elapsed = System.currentTimeMillis() - startTime;
				// Starts a new one-second window for frameTick once more than 1000 ms have passed.
				if (startTime - fpsWindowStart > 1000L) {
					frameTick = 0;
					fpsWindowStart = startTime;
				}
				// Waits out the rest of the 100 ms frame budget; a frame that took longer only
				// yields.
				if (elapsed < 100L) {
					synchronized (this) {
						wait(100L - elapsed);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (InterruptedException ex) {
			return;
		}
	}

	/**
	 * Picks a new random outfit and clears all five picks to 10, so no match is possible until
	 * every slot is chosen. The score is not reset here.
	 */
	private void resetRound() {
		earIndex = GameUtil.randomInt(0, 3);
		handIndex = GameUtil.randomInt(0, 3);
		shirtIndex = GameUtil.randomInt(0, 2);
		dressIndex = GameUtil.randomInt(0, 2);
		shoeIndex = GameUtil.randomInt(0, 1);
		idleCounter = 0;
		confirmKey = 0;
		moveX = 0;
		moveY = 0;
		timeUsed = 0;
		frameCounter = 0;
		cursor = 0;
		targetEar = 10;
		targetHand = 10;
		targetDress = 10;
		targetShirt = 10;
		targetShoe = 10;
		playing = false;
	}

	public final void paint(Graphics g) {
		drawFrame(g);
	}

	private void drawFrame(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.setColor(0xffffff);
		// Clears the whole screen, then clips drawing to the 128x149 game area for everything
		// below.
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, 128, 149);
		clipRect = new Rect(0, 0, 0, 0);
		if (state == 1 && loadProgress == 100) {
			g.drawImage(backImage, 0, 0, 0);
			g.setColor(0x0000ff);
			// running is false while the quit prompt is open. frameCounter drives the round: below
			// roundLength "remember" shows, below twice roundLength the outfit shows, then it
			// jumps to 150 and input is enabled.
			if (running == true) {
				// Example with roundLength 45: frames 1-44 show the prompt and outfit, frames
				// 45-89 show the outfit alone, and frame 90 jumps to 150 and enables input.
				frameCounter++;
				if (frameCounter < roundLength)
					g.drawString("记忆！", 53, 60, 0);
				if (frameCounter < roundLength * 2) {
					// Each piece has its own offset; the same offsets are repeated for the
					// player's picks further down, so both places must change together.
					switch (earIndex) {
						case 0 :
							g.drawImage(earImages[earIndex], 82, 30, 0);
							break;
						case 1 :
						case 2 :
							g.drawImage(earImages[earIndex], 83, 30, 0);
							break;
						case 3 :
							g.drawImage(earImages[earIndex], 88, 7, 0);
							break;
					}
					g.drawImage(shirtImages[shirtIndex], 87, 41, 0);
					switch (handIndex) {
						case 0 :
							g.drawImage(handImages[handIndex], 90, 49, 0);
							break;
						case 1 :
							g.drawImage(handImages[handIndex], 91, 38, 0);
							break;
						case 2 :
							g.drawImage(handImages[handIndex], 109, 70, 0);
							break;
						case 3 :
							g.drawImage(handImages[handIndex], 109, 64, 0);
							break;
					}
					switch (dressIndex) {
						case 0 :
							g.drawImage(dressImages[dressIndex], 86, 63, 0);
							break;
						case 1 :
							g.drawImage(dressImages[dressIndex], 85, 63, 0);
							break;
						case 2 :
							g.drawImage(dressImages[dressIndex], 86, 62, 0);
							break;
					}
					if (shoeIndex == 0)
						g.drawImage(shoeImages[0], 86, 97, 0);
					else
						g.drawImage(shoeImages[1], 85, 83, 0);
				} else {
					frameCounter = 150;
					playing = true;
				}
			}
			// One handle position per cursor slot; values outside 0..15 draw nothing.
			switch (cursor) {
				case 0 :
					g.drawImage(handleImage, 9, 16, 0);
					break;
				case 1 :
					g.drawImage(handleImage, 26, 17, 0);
					break;
				case 2 :
					g.drawImage(handleImage, 41, 17, 0);
					break;
				case 3 :
					g.drawImage(handleImage, 61, 18, 0);
					break;
				case 4 :
					g.drawImage(handleImage, 11, 44, 0);
					break;
				case 5 :
					g.drawImage(handleImage, 34, 44, 0);
					break;
				case 6 :
					g.drawImage(handleImage, 59, 44, 0);
					break;
				case 7 :
					g.drawImage(handleImage, 8, 63, 0);
					break;
				case 8 :
					g.drawImage(handleImage, 25, 63, 0);
					break;
				case 9 :
					g.drawImage(handleImage, 41, 63, 0);
					break;
				case 10 :
					g.drawImage(handleImage, 58, 63, 0);
					break;
				case 11 :
					g.drawImage(handleImage, 10, 87, 0);
					break;
				case 12 :
					g.drawImage(handleImage, 34, 85, 0);
					break;
				case 13 :
					g.drawImage(handleImage, 59, 83, 0);
					break;
				case 14 :
					g.drawImage(handleImage, 16, 116, 0);
					break;
				case 15 :
					g.drawImage(handleImage, 54, 111, 0);
					break;
			}
			g.setColor(0x0000ff);
			g.drawRect(76, 2, 48, 5);
			// The timer only counts after the reveal (frameCounter 150) and while the prompt is
			// closed.
			if (frameCounter >= 150 && running) {
				idleCounter++;
				tickCounter++;
			}

			g.setColor(0xff0000);
			if (running == false) {
				g.setColor(0xff0000);
				g.drawString("是否退出？", 38, 55, 0);
			} else {
				if (frameCounter > roundLength && frameCounter <= roundLength * 2)
					g.drawString("开始", 53, 55, 0);
				g.setColor(0x00ff00);
				if (timeUsed > 30)
					g.setColor(0xff0000);
				// The bar shrinks by one pixel per consumed segment and turns red once more than
				// 30 are used.
				g.fillRect(77, 3, 48 - timeUsed, 4);
				// A segment is consumed when tickCounter passes timeLimit; with timeLimit 7 that
				// is one segment every 8 frames.
				if (tickCounter > timeLimit) {
					timeUsed++;
					tickCounter = 0;
				}
				// Past 47 the round is lost. The game-over text stays up until timeUsed passes 60,
				// then the score is recorded and saved and the menu returns.
				if (timeUsed > 47) {
					g.drawImage(loseImage, 84, 19, 0);
					g.drawString("游戏结束！", 38, 40, 0);
					g.drawString("您的得分是" + score, 18, 55, 0);
					playing = false;
					if (timeUsed > 60) {
						scores.add(score);
						scores.save();
						score = 0;
						roundScore = 0;
						// These pace values apply only until the menu starts a round, which
						// recomputes them.
						roundLength = 15 - difficulty * 5;
						timeLimit = 7 - difficulty * 3;
						timeUsed = 0;
						menuIndex = 0;
						resetRound();
						state = 0;
					}
				}
				// Stays true on every frame of the win message, so won is set again each frame
				// until the reset below.
				if (earIndex == targetEar && shirtIndex == targetShirt
						&& dressIndex == targetDress && handIndex == targetHand
						&& shoeIndex == targetShoe) {
					// Shorter reveals and less time used score higher. Example: roundLength 45 and
					// timeUsed 10 give 2*10*38 + 45 + 38 = 843.
					roundScore = 2 * (55 - roundLength) * (48 - timeUsed) + roundLength
							+ (48 - timeUsed);
					// Display only; score itself grows after the win message ends.
					totalScore = roundScore + score;
					g.drawImage(backImage, 0, 0, 0);
					g.setColor(0x00ff00);
					g.drawString("恭喜过关！", 38, 40, 0);
					g.drawString("您的得分是：" + totalScore, 18, 55, 0);
					won = true;
				}
			}
			if (playing == true) { // SHOW PLAYER VALUES AS CURSOR MOVES
				if (targetEar < 10)
					switch (targetEar) {
						case 0 :
							g.drawImage(earImages[targetEar], 82, 30, 0);
							break;
						case 1 :
						case 2 :
							g.drawImage(earImages[targetEar], 83, 30, 0);
							break;
						case 3 :
							g.drawImage(earImages[targetEar], 88, 7, 0);
							break;
					}
				if (targetShirt < 10)
					g.drawImage(shirtImages[targetShirt], 87, 41, 0);
				if (targetHand < 10)
					switch (targetHand) {
						case 0 :
							g.drawImage(handImages[targetHand], 90, 49, 0);
							break;
						case 1 :
							g.drawImage(handImages[targetHand], 91, 38, 0);
							break;
						case 2 :
							g.drawImage(handImages[targetHand], 109, 70, 0);
							break;
						case 3 :
							g.drawImage(handImages[targetHand], 109, 64, 0);
							break;
					}
				if (targetDress < 10)
					switch (targetDress) {
						case 0 :
							g.drawImage(dressImages[targetDress], 86, 63, 0);
							break;
						case 1 :
							g.drawImage(dressImages[targetDress], 85, 63, 0);
							break;
						case 2 :
							g.drawImage(dressImages[targetDress], 86, 62, 0);
							break;
					}
				if (targetShoe < 10)
					if (targetShoe == 0)
						g.drawImage(shoeImages[0], 86, 97, 0);
					else
						g.drawImage(shoeImages[1], 85, 83, 0);
			}
			if (won == true) {
				// The win message lasts 51 frames before the next round is set up.
				flashCounter++;
				tickCounter = -10;
				if (flashCounter > 50) {
					flashCounter = 0;
					// Each win shortens the reveal by one frame, down to a floor of 3, and also
					// shortens the time per segment.
					roundLength--;
					timeLimit--;
					if (roundLength < 3)
						roundLength = 3;
					score = roundScore + score;
					won = false;
					playing = false;
					resetRound();
				}
			}
		}
		if (state == 0) { // Main menu
			// Anchor 36 is BOTTOM|LEFT, so the background sits on the bottom edge of the 149-px
			// area.
			g.drawImage(bgImage, 0, 149, 36);
			g.drawImage(menuImage, 64, 74, 3);
			// The menu image holds five equal rows. The background strip behind the selected row
			// is redrawn first, then that row is drawn 5 px further left. Example: image height
			// 100, menuIndex 2 gives y = 24 + 40 = 64.
			clipRect.set((128 - menuImage.getWidth()) >> 1,
					((149 - menuImage.getHeight()) >> 1)
							+ menuIndex * menuImage.getHeight() / 5,
					menuImage.getWidth(), menuImage.getHeight() / 5);
			GameUtil.drawClipped(g, bgImage, clipRect, (128 - menuImage
					.getWidth()) >> 1,
					((149 - menuImage.getHeight()) >> 1)
							+ menuIndex * menuImage.getHeight() / 5);
			clipRect.set(0, menuIndex * menuImage.getHeight() / 5, menuImage
					.getWidth(), menuImage.getHeight() / 5);
			GameUtil.drawClipped(g, menuImage, clipRect, (128 - menuImage
					.getWidth() - 10) >> 1,
					((149 - menuImage.getHeight()) >> 1)
							+ menuIndex * menuImage.getHeight() / 5);
			if (adImage != null)
				g.drawImage(adImage, 0, 149 - adImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
		}
		if (state == 2) { // Game help
			g.setClip(0, 0, 128, 149);
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 149);
			g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			g.drawString("女子更衣室", 64, -helpScroll * 4,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("[游戏简介]", 64, 20 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("漂亮的芭比有很多", 64, 40 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("色彩缤纷的衣服，", 64, 55 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("她有个魔镜会在她", 64, 70 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("出门前显现出当晚", 64, 85 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("最靓的装扮,但时", 64, 100 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("间很短，需要你的", 64, 115 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("记忆力帮她把衣服", 64, 130 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("搭配好才能成为派", 64, 145 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("对上最棒的亮点", 64, 160 - helpScroll
					* 4, Graphics.HCENTER | Graphics.TOP);
			// The controls block starts one screen height plus 48 px below the intro block,
			// scrolling with the same helpScroll.
			g.drawString("[游戏控制]", 64, 20 + getHeight() + 48
					- helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("2(方向键上):上移", 64, 40 + getHeight() + 48
					- helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("8(方向键下):下移", 64, 55 + getHeight() + 48
					- helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("4(方向键左):左移", 64, 70 + getHeight() + 48
					- helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("6(方向键右):右移", 64, 85 + getHeight() + 48
					- helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("5:确认", 64, 100 + getHeight() + 48
					- helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("左软键:菜单项", 64, 115 + getHeight() + 48
					- helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("确认/暂停/继续", 64, 130 + getHeight()
					+ 48 - helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("右软键:退出/取消", 64, 145 + getHeight()
					+ 48 - helpScroll * 4, Graphics.HCENTER | Graphics.TOP);
		}
		if (state == 3) { // Difficulty Selection
			g.drawImage(bgImage, 0, 149, 36);
			g.setColor(0x000d2d);
			g.drawString("难度选择", 30, 20, 0);
			g.drawString("普通", 45, 50, 0);
			g.drawString("困难", 45, 75, 0);
			g.drawRect(43, 47 + difficulty * 25, 33, 20);
		}
		if (state == 4) { // High Scores Board
			g.drawImage(bgImage, 0, 149, 36);
			g.drawImage(phbImage, (getWidth() - phbImage.getWidth()) >> 1, 2, 0);
			// Scores are drawn right-aligned (anchor 24 is TOP|RIGHT) with a black copy 1 px right
			// and down as a shadow.
			int localScores[] = scores.getScores();
			// Saves the board on every frame this screen is painted.
			scores.save();
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			for (byte rank = 0; rank < localScores.length; rank++) {
				g.setColor(0x000000);
				g.drawString(String.valueOf(localScores[rank]), 101, 72 + rank * 14 + 1, 24);
				g.setColor(0xffff00);
				g.drawString(String.valueOf(localScores[rank]), 100, 72 + rank * 14, 24);
			}

			for (int i = 0; i < 5; i++) {
				g.setColor(0x000000);

				g.drawString(String.valueOf(i + 1), 5, 30 + i * 14, 0);
			}

			// Three fixed values fill rows 1-3 above the stored scores, which start at y 72.
			g.drawString("21357", 101, 31, 24);
			g.drawString("16832", 101, 45, 24);
			g.drawString("12675", 101, 59, 24);
			g.setColor(0xffff00);
			g.drawString("21357", 100, 31, 24);
			g.drawString("16832", 100, 45, 24);
			g.drawString("12675", 100, 59, 24);
		}
		if (state == 5) {
			g.drawImage(bgImage, 0, 149, 36);
			titleOffset = 0;
			frameCounter++;
			blinkCounter++;
			// Within each 15-frame cycle the title rises 4 px for frames 8-14.
			if (frameCounter > 7)
				titleOffset = 4;
			if (frameCounter > 14) {
				titleOffset = 0;
				frameCounter = 0;
			}
			// The start image shows while blinkCounter is 5 through 9, then the count restarts.
			if (blinkCounter > 4)
				g.drawImage(startImage, (getWidth() - startImage.getWidth()) >> 1, 114, 0);
			if (blinkCounter > 8)
				blinkCounter = 0;
			g.drawImage(titleImage, getWidth() >> 1, (getHeight() >> 1) - titleOffset, 3);
		}
		if (state == 7) {
			// Before the stop point titleOffset keeps growing, so slideX rises every frame after
			// the first. Past the point titleOffset resets each frame and never exceeds 1, so the
			// slide stops while blinkCounter runs to 31 and switches to the title.
			titleOffset++;
			if (titleOffset > 1)
				slideX++;
			// The box enters from the left at 7 px per step while the logo enters from the right
			// at 9 px per step.
			g.drawImage(boxImage, slideX * 7 - boxImage.getWidth(), 15, 0);
			g.drawImage(ctLogoImage, 128 - slideX * 9, 60, 0);
			if (slideX > (getWidth() - boxImage.getWidth() - 15) / 5) {
				titleOffset = 0;
				blinkCounter++;
			}
			if (blinkCounter > 30) {
				state = 5;
				blinkCounter = 0;
			}
		}
		if (state == 8) {
			if (loadProgress == 100) {
				g.drawImage(monternetImage, getWidth() >> 1, (getHeight() >> 1) - 12, 3);
				frameCounter++;
				// The slogan is revealed 3 px wider per frame. Example: width 100 leaves this
				// state at frame 51, when 153 px are uncovered.
				clipRect.set(0, 0, frameCounter * 3, sloganImage.getHeight());
				GameUtil.drawClipped(g, sloganImage, clipRect,
						(getWidth() - sloganImage.getWidth()) >> 1, 86);
				if (frameCounter > (sloganImage.getWidth()) / 2) {
					frameCounter = sloganImage.getWidth();
					titleOffset = 0;
					state = 7;
				}
			}
		}
		// The start screen returns early; the intro screen draws over whatever the earlier
		// branches painted.
		if (state == -1) {
			drawStartScreen(g);
			return;
		}
		if (state == -2) {
			drawIntro(g);
		}
	}

	private void loadSave() { // Load the unlock level from record store
		byte[] saved;
		// Without a saved record the defaults stay: level 0 and adVariant true.
		if ((saved = accessRecord(true, null, "smk")) != null) {
			unlockLevel = saved[0];
			if (unlockLevel >= 4)
				adVariant = false;
			else {
				adVariant = true;
			}
		}
	}

	protected final void saveProgress() { // Save the unlock level in record store
		try {
			// Any failure is ignored; the level then stays only in memory.
			accessRecord(false, new byte[] {(byte) unlockLevel}, "smk");
		} catch (Exception e) {
		}
	}

	private void drawIntro(Graphics graphics) {
		// Back during the first 15 ticks of the intro ends the midlet.
		if (lastKey == -22 || lastKey == 22) {
			if (animTick < 15) {
				midlet.notifyDestroyed();
			}
		}
		// On the tick when animTick equals 15, a worker thread is started. It calls the loader's
		// unlock for each next level, saving after each success, until level 4 or the first false
		// result. On failure it returns to the start screen; at level 4 it goes to the menu.
		if (animTick == 15) {
			new Thread() {
				private final DressUpCanvas canvas;

				{
					canvas = DressUpCanvas.this;
				}

				public final void run() {
					int i = 0;
					while (canvas.unlockLevel < 4
							&& canvas.getLoader().unlock(canvas.unlockLevel + 1, true)) {
						canvas.unlockLevel++;
						canvas.saveProgress();
					}
					if (canvas.unlockLevel < 4) {
						canvas.adVariant = true;
						// setState is a static helper because the anonymous thread has to set the
						// canvas state.
						setState(canvas, (byte) -1);
						return;
					}
					setState(canvas, (byte) 0);
				}
			}
			.start();
		}
		// Anchor 65 is BASELINE|HCENTER, so each line is centred on x 64.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 149);
		graphics.setGrayScale(255);
		graphics.drawString("系统将发送四次", 64, 29, 65);
		graphics.drawString("文字短信请连续", 64, 44, 65);
		graphics.drawString("按确认键，即可", 64, 59, 65);
		graphics.drawString("开始精彩游戏！", 64, 74, 65);
		graphics.drawString("要有耐心哦！", 64, 89, 65);
		// Clearing each frame means only keys pressed since the last paint are seen.
		clearLastKey();
	}

	private void drawStartScreen(Graphics g) {
		// Images may have been nulled or never loaded, so they are loaded again lazily here.
		if (bgImage == null)
			try {
				bgImage = Image.createImage("/pic/fback.png");
			} catch (IOException e) {
			}
		if (adImage == null)
			if (adVariant)
				try {
					adImage = Image.createImage("/pic/zifei0.png");
				} catch (IOException e) {
				}
			else
				try {
					adImage = Image.createImage("/pic/zifei1.png");
				} catch (IOException e) {
				}
		if (lastKey == 22 || lastKey == -22) {
			releaseResources();
			return;
		}
		// totalMemory >> 20 converts bytes to MiB, so a key only advances when the runtime reports
		// under 6 MiB. Without adVariant it goes to the menu only at level 4; otherwise it enters
		// the intro with animTick reset to 0.
		if (lastKey != 0 && Runtime.getRuntime().totalMemory() >> 20 < 6L) {
			if (!adVariant) {
				if (unlockLevel >= 4)
					state = 0;
				return;
			}
			state = -2;
			animTick = 0;
		}
		if (bgImage != null)
			g.drawImage(bgImage, 0, 149, 36);
		// The prompt is hidden for 2 of every 8 ticks: animTick 0-1 hidden, 2-7 shown.
		if (animTick / 2 % 4 != 0) {
			drawOutlinedText(g, "按任意键确定", 64, 74, 0xffffff, 0, 17);
			drawOutlinedText(g, "让你爽翻天", 64, 94, 0xffffff, 0, 17);
		}
		g.setClip(0, 0, 128, 149);
		if (adImage != null)
			g.drawImage(adImage, 0, 149 - adImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		clearLastKey();
	}

	/**
	 * Draws the text four times offset by 1 px in the outline colour, then once on top in the text
	 * colour.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor,
			int textColor, int anchor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	private void clearLastKey() {
		lastKey = 0;
	}

	// Reads the first record (read == true) or replaces the store's content with data.
	static byte[] accessRecord(boolean read, byte[] data,
			String storeName) {
		byte[] res = null;
		// A write with no data returns without touching the store.
		if (data == null && !read)
			return null;
		// A write deletes the store first, so the reopened store is empty and the data goes in
		// through addRecord as record 1.
		if (!read)
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {

			}
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() == 0) {
				if (!read)
					rs.addRecord(data, 0, data.length);
			} else if (read)
				res = rs.getRecord(1);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			return res;
		}
		return res;
	}

	ImageLoader getLoader() {
		return loader;
	}

	static byte setState(DressUpCanvas canvas, byte state) {
		canvas.state = state;
		return state;
	}

}
