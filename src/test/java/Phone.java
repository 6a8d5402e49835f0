/*
 * The canvas monitor is used both ways. frames calls notifyAll on it so the game thread runs one
 * frame, counted by animTick, and screen paints while holding it so the game thread stays put.
 * memorise and winRound play a round on top of press and screen, while the static readers take
 * state back from painted images at fixed coordinates.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: starts mncyMIDlet in MicroEmulator without a window and takes the
 * canvas from the Display. The test then plays as a player: keys through keyPressed and
 * keyReleased, frames by waking the game thread, and screens by painting the canvas on a
 * 128 x 149 image. The canvas is then taken off the emulator's own screen, so that each paint,
 * which also moves the round on, is the test's own.
 */
class Phone {

	// Colours of the placeholder art in src/main/resources/pic
	static final int FBACK = 0xf6d8e6, BACK = 0xfdf3e0, MENU = 0xc05080, PHB = 0xe0a000,
			LOSE = 0x606060, ZIFEI0 = 0x404040, ZIFEI1 = 0x806040;
	// The frame the difficulty screen draws round the chosen level
	static final int DIFFICULTY_FRAME = 0x000d2d;
	// The sprites of each part (ear, shirt, hand, dress, shoe), by colour, and the points where
	// the mirror shows them; hands 1-2 show at the first point, hands 3-4 at the second.
	static final int[][] PART_COLOURS = { {0xffc0d8, 0xff90b8, 0xe06090, 0xb03060},
			{0xa0c8ff, 0x5090e0, 0x2050a0}, {0xe8c8a0, 0xc8a070, 0xa07840, 0x805020},
			{0xd0b0f0, 0xa070d0, 0x6030a0}, {0xff8080, 0xc02020}};
	/**
	 * These are x, y pairs, and the hand has two. The slot counts follow the sprite counts 4, 3,
	 * 4, 3 and 2, giving 16 slots: 0-3 ear, 4-6 shirt, 7-10 hand, 11-13 dress and 14-15 shoe.
	 */
	static final int[][] PART_POINTS = { {88, 30}, {105, 42}, {93, 50, 113, 72}, {100, 80},
			{95, 100}};
	// The first of each part's slots
	static final int[] FIRST_SLOT = {0, 4, 7, 11, 14};
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, RIGHT = Canvas.KEY_NUM6,
			CONFIRM = Canvas.KEY_NUM5, BACK_KEY = Canvas.KEY_NUM0, RIGHT_SOFT = -22;

	mncyMIDlet midlet;
	DressUpCanvas canvas;
	// The outfit the mirror showed in the last round memorised
	int[] outfit;

	Phone() throws InterruptedException {
		// Kept so that a MIDlet left current by an earlier test is not taken for the new one.
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "mncyMIDlet"});
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms, for up to five seconds, for the new MIDlet and its canvas to become
		// current.
		while (canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			if (MIDletBridge.getCurrentMIDlet() instanceof mncyMIDlet
					&& MIDletBridge.getCurrentMIDlet() != before) {
				midlet = (mncyMIDlet) MIDletBridge.getCurrentMIDlet();
				if (Display.getDisplay(midlet).getCurrent() instanceof DressUpCanvas)
					canvas = (DressUpCanvas) Display.getDisplay(midlet).getCurrent();
			}
		}
		assertTrue("the MIDlet shows its canvas", canvas != null);
		Canvas blank = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
		Display.getDisplay(midlet).setCurrent(blank);
		for (int i = 0; i < 200 && !blank.isShown(); i++)
			Thread.sleep(5);
		assertTrue("the emulator paints the canvas no more", blank.isShown());
	}

	/**
	 * Wakes the game thread for n frames. The quit prompt holds the thread inside one frame; then
	 * each frame is waited for a short while only.
	 */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// A frame counts as done when animTick changes. notifyAll wakes the game thread if it
			// waits on the canvas, and yield lets it run before the next check.
			int tick = canvas.animTick;
			long end = System.currentTimeMillis() + 200;
			while (canvas.animTick == tick && System.currentTimeMillis() < end) {
				synchronized (canvas) {
					canvas.notifyAll();
				}
				Thread.yield();
			}
		}
	}

	/** Presses and releases the key; the frame after the press has taken it. */
	void press(int key) {
		// The key goes straight to the canvas handlers, and two frames pass before the release so
		// the held key is seen.
		canvas.keyPressed(key);
		frames(2);
		canvas.keyReleased(key);
	}

	Image screen() {
		// This is the size that all pixel positions in the tests assume.
		Image image = Image.createImage(128, 149);
		// While the monitor is held, the game thread can't leave its wait for the next frame.
		synchronized (canvas) {
			canvas.paint(image.getGraphics());
		}
		return image;
	}

	boolean ended() throws InterruptedException {
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(10);
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/**
	 * Paints the round from its first frame, reads the outfit, counts the paints that show
	 * "记忆", and goes on until the outfit is gone from the mirror.
	 */
	int memorise() {
		Image screen = screen();
		// Up to 100 paints are allowed to reach the first "记忆" screen, where the outfit is read;
		// afterwards up to 200 paints until the ear is no longer found.
		for (int i = 0; i < 100 && !showsRemember(screen); i++)
			screen = screen();
		outfit = outfit(screen);
		int count = 0;
		for (; showsRemember(screen); count++)
			screen = screen();
		for (int i = 0; i < 200 && outfit(screen)[0] >= 0; i++)
			screen = screen();
		return count;
	}

	private static boolean showsRemember(Image screen) {
		// "记忆！" without its last sign, which the dress may cover
		return shows(screen, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				"记忆", 53, 60, 0, 0x0000ff);
	}

	/**
	 * From the menu's row 0: memorises the outfit, then picks all of it, the last part when the
	 * time bar has lost 10 px (timeUsed 10). The next paint shows the win. Returns the paints
	 * showing "记忆".
	 */
	int winRound() {
		press(CONFIRM);
		int remember = memorise();
		int slot = 0;
		for (int part = 0; part < 5; part++) {
			// slot carries over between parts: with ear 2 and shirt 1, two RIGHTs reach slot 2,
			// then three more reach slot 5.
			for (; slot < FIRST_SLOT[part] + outfit[part]; slot++)
				press(RIGHT);
			// Each check paints once. Starting from a full 48 px bar, this waits for 38 px, ten
			// pixels lost.
			if (part == 4)
				for (int i = 0; i < 200 && bar(screen()) > 38; i++)
					;
			press(CONFIRM);
		}
		return remember;
	}

	/** The sprite index of each part the screen shows, or -1. */
	static int[] outfit(Image screen) {
		int[] outfit = {-1, -1, -1, -1, -1};
		// A later match overwrites an earlier one, so for the hand a sprite found at the second
		// point wins.
		for (int part = 0; part < 5; part++)
			for (int p = 0; p < PART_POINTS[part].length; p += 2)
				for (int i = 0; i < PART_COLOURS[part].length; i++)
					if (pixel(screen, PART_POINTS[part][p],
							PART_POINTS[part][p + 1]) == PART_COLOURS[part][i])
						outfit[part] = i;
		return outfit;
	}

	/** The time bar's length: its green or red pixels from x 77 on row 4. */
	static int bar(Image screen) {
		int x = 77;
		// Stops at the first pixel that is neither pure green nor pure red.
		while (pixel(screen, x, 4) == 0x00ff00 || pixel(screen, x, 4) == 0xff0000)
			x++;
		return x - 77;
	}

	/** The highlighted menu row: it is drawn 5 px left of the others. */
	static int menuRow(Image screen) {
		for (int row = 0; row < 5; row++)
			if (pixel(screen, 10, 34 + row * 20) == MENU)
				return row;
		return -1;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static int[] rows(Image image, int y, int height) {
		int[] rgb = new int[128 * height];
		image.getRGB(rgb, 0, 128, 0, y, 128, height);
		return rgb;
	}

	/**
	 * Whether the screen shows the text: every pixel that the text covers whole, drawn alone in
	 * the same font and place, has the colour on the screen.
	 */
	static boolean shows(Image screen, Font font, String text, int x, int y, int anchor, int colour) {
		// A new mutable image starts white, so after drawing in black only the pixels the text
		// covers whole are exactly 0, and any partly covered pixels are skipped. Text that covers
		// no pixel whole, such as text off the screen, gives false.
		Image alone = Image.createImage(128, 149);
		Graphics g = alone.getGraphics();
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, x, y, anchor);
		int[] ink = rows(alone, 0, 149), shown = rows(screen, 0, 149);
		int covered = 0;
		for (int i = 0; i < ink.length; i++)
			if ((ink[i] & 0xffffff) == 0) {
				if ((shown[i] & 0xffffff) != colour)
					return false;
				covered++;
			}
		return covered > 0;
	}

}
