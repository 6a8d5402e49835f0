/*
 * Each test drives a fresh Phone through keys, frames and paints, and judges the game only by what
 * it draws: pixels of known art colours, the highlighted menu row, the time bar, and text found in
 * a given font and colour. Saved state is read straight from the record stores "scores" and "smk".
 * Game state is reached through setState, animTick and the loader's paid flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of shared/JOBS.md, each on a newly started MIDlet. Tests begin behind the SMS
 * unlock: the intro or the menu state is set with DressUpCanvas.setState, as the unlock thread
 * does.
 */
public class JobsTest {

	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	private Phone phone;
	// The round's and screens' font, and the board's scores' font
	private Font font, boardFont;

	/**
	 * A new Phone per test starts the MIDlet afresh. Both fonts must be the ones the game draws
	 * with, since Phone.shows redraws the text alone and compares pixels.
	 */
	@Before
	public void start() throws Exception {
		phone = new Phone();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		boardFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	private void menu() {
		DressUpCanvas.setState(phone.canvas, (byte) 0);
	}

	// The best score in record store "scores", as saved by ScoreBoard
	private static int savedBest() throws Exception {
		// Record 1 holds both scores, best first, so its first int is the best.
		return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(
				"scores", false).getRecord(1))).readInt();
	}

	private boolean onMenu(Image screen) {
		return Phone.pixel(screen, 0, 0) == Phone.FBACK && Phone.menuRow(screen) >= 0;
	}

	@Test
	public void j1StartScreenShowsBackgroundTariffAndBlinkingText() {
		boolean shown = false, hidden = false;
		// Sixteen frames give the blinking text time to be seen both drawn and not, while the
		// background and the tariff image must stay on every frame.
		for (int i = 0; i < 16; i++) {
			phone.frames(1);
			Image screen = phone.screen();
			assertEquals(Phone.FBACK, Phone.pixel(screen, 0, 0));
			assertEquals(Phone.ZIFEI0, Phone.pixel(screen, 0, 148));
			boolean text = Phone.shows(screen, font, "按任意键确定", 64, 74, 17, 0)
					&& Phone.shows(screen, font, "让你爽翻天", 64, 94, 17, 0);
			shown |= text;
			hidden |= !text;
		}
		assertTrue(shown && hidden);
	}

	@Test
	public void j2RightSoftKeyOnStartScreenEndsMidlet() throws Exception {
		phone.press(Phone.RIGHT_SOFT);
		phone.screen();
		assertTrue(phone.ended());
	}

	/** Sets the intro as the start screen does, and paints a frame at a time until it is left. */
	private Image intro() {
		phone.frames(1);
		// animTick is reset so the intro starts from its first frame, where both lines of white
		// text are checked.
		DressUpCanvas.setState(phone.canvas, (byte) -2);
		phone.canvas.animTick = 0;
		Image screen = phone.screen();
		assertTrue(Phone.shows(screen, font, "系统将发送四次", 64, 29, 65, 0xffffff));
		assertTrue(Phone.shows(screen, font, "要有耐心哦！", 64, 89, 65, 0xffffff));
		long end = System.currentTimeMillis() + 5000;
		// The intro keeps the corner black. The loop returns the first screen whose corner has
		// another colour, or the last one after five seconds.
		while (Phone.pixel(screen, 0, 0) == 0 && System.currentTimeMillis() < end) {
			phone.frames(1);
			screen = phone.screen();
		}
		return screen;
	}

	@Test
	public void j3IntroUnlocksOnlyWhenPaid() throws Exception {
		Image screen = intro();
		// Unpaid, nothing is written to "smk"; once paid, the intro leads to the menu and stores
		// the single byte 4.
		assertEquals("unpaid: back to the start screen", Phone.ZIFEI0, Phone.pixel(screen, 0, 148));
		assertEquals(0, RecordStore.openRecordStore("smk", true).getNumRecords());

		phone.canvas.getLoader().paid = true;
		assertTrue("paid: the menu", onMenu(intro()));
		assertArrayEquals(new byte[] {4}, RecordStore.openRecordStore("smk", true).getRecord(1));
	}

	@Test
	public void j4SavedUnlockShowsSecondTariffImage() {
		phone.canvas.getLoader().paid = true;
		intro();
		// A new canvas on the same record stores shows the second tariff image, so the unlock made
		// by intro is read back.
		phone.canvas = new DressUpCanvas(phone.midlet);
		assertEquals(Phone.ZIFEI1, Phone.pixel(phone.screen(), 0, 148));
	}

	@Test
	public void j5MenuMovesWrapsAndOpensEachRow() {
		menu();
		assertEquals(0, Phone.menuRow(phone.screen()));
		phone.press(Phone.UP);
		// UP from row 0 wraps to row 4, and DOWN from row 4 wraps back to 0.
		assertEquals(4, Phone.menuRow(phone.screen()));
		phone.press(Phone.DOWN);
		assertEquals(0, Phone.menuRow(phone.screen()));
		// Rows 1 to 3: the board, the difficulty and the help, each left with 0
		phone.press(Phone.DOWN);
		phone.press(Phone.CONFIRM);
		// Each screen is told by one pixel of its art: the board's at (64, 10), the frame round
		// the first level, and the help's white corner.
		assertEquals(Phone.PHB, Phone.pixel(phone.screen(), 64, 10));
		phone.press(Phone.BACK_KEY);
		phone.press(Phone.DOWN);
		phone.press(Phone.CONFIRM);
		assertEquals(Phone.DIFFICULTY_FRAME, Phone.pixel(phone.screen(), 43, 57));
		phone.press(Phone.BACK_KEY);
		phone.press(Phone.DOWN);
		phone.press(Phone.CONFIRM);
		assertEquals(0xffffff, Phone.pixel(phone.screen(), 0, 0));
		phone.press(Phone.BACK_KEY);
		assertEquals(3, Phone.menuRow(phone.screen()));
		// Row 0: a new round
		for (int i = 0; i < 3; i++)
			phone.press(Phone.UP);
		phone.press(Phone.CONFIRM);
		assertEquals(Phone.BACK, Phone.pixel(phone.screen(), 0, 0));
	}

	@Test
	public void j6RoundPickedRightWinsAndNextRoundMemorisesShorter() {
		menu();
		// The count runs one under roundLength, as the messages give it, so 44 then 43 means the
		// second round is memorised for one paint less.
		assertEquals("roundLength 45", 44, phone.winRound());
		assertTrue(Phone.shows(phone.screen(), font, "恭喜过关", 38, 40, TOP_LEFT, 0x00ff00));
		assertEquals("roundLength 44", 43, phone.memorise());
	}

	@Test
	public void j7TimeOutEndsRoundAndPutsScoreOnBoard() throws Exception {
		menu();
		phone.winRound();
		phone.memorise();
		Image screen = phone.screen();
		// Up to 600 paints are allowed for the grey lose colour to appear at (90, 25).
		for (int i = 0; i < 600 && Phone.pixel(screen, 90, 25) != Phone.LOSE; i++)
			screen = phone.screen();
		assertTrue(Phone.shows(screen, font, "游戏结束！", 38, 40, TOP_LEFT, 0xff0000));
		// roundLength 45 and timeUsed 10 give 2*10*38 + 45 + 38
		assertTrue(Phone.shows(screen, font, "您的得分是843", 18, 55, TOP_LEFT, 0xff0000));
		for (int i = 0; i < 200 && !onMenu(screen); i++)
			screen = phone.screen();
		assertEquals(0, Phone.menuRow(screen));
		// Saved at once, so leaving the game now keeps it
		assertEquals(843, savedBest());
		phone.press(Phone.DOWN);
		phone.press(Phone.CONFIRM);
		assertTrue(Phone.shows(phone.screen(), boardFont, "843", 100, 72, 24, 0xffff00));
	}

	@Test
	public void j8QuitPromptResumesOn0AndSavesScoreOn5() throws Exception {
		menu();
		phone.winRound();
		phone.memorise();
		// A second BACK closes the prompt and play goes on. BACK then CONFIRM (key 5) leaves for
		// the menu, and the score of the same play as in j7, 843, is saved at once.
		phone.press(Phone.BACK_KEY);
		assertTrue(Phone.shows(phone.screen(), font, "是否退出？", 38, 55, TOP_LEFT, 0xff0000));
		phone.press(Phone.BACK_KEY);
		assertFalse(Phone.shows(phone.screen(), font, "是否退出？", 38, 55, TOP_LEFT, 0xff0000));
		phone.press(Phone.BACK_KEY);
		phone.press(Phone.CONFIRM);
		assertTrue(onMenu(phone.screen()));
		assertEquals(843, savedBest());
	}

	@Test
	public void j9DifficultyTogglesWrapsAndHardRoundRuns31And5() {
		menu();
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.CONFIRM);
		// The frame starts on row 0. DOWN moves it to row 1, 25 px lower, and a second DOWN wraps
		// it back to row 0.
		int[] rows = {1, 0};
		for (int i = 0; i < 2; i++) {
			phone.press(Phone.DOWN);
			assertEquals(Phone.DIFFICULTY_FRAME, Phone.pixel(phone.screen(), 43, 57 + rows[i] * 25));
		}
		// UP from row 0 wraps to row 1, the hard level, and CONFIRM returns to the menu with its
		// cursor on row 2.
		phone.press(Phone.UP);
		phone.press(Phone.CONFIRM);
		assertEquals(2, Phone.menuRow(phone.screen()));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.CONFIRM);
		assertEquals("roundLength 31", 30, phone.memorise());
		// timeLimit 5: the bar loses a pixel every 6 paints
		Image screen = phone.screen();
		// Paints are skipped while the bar is still full at 48 px; then the test counts the paints
		// that one bar length lasts.
		while (Phone.bar(screen) == 48)
			screen = phone.screen();
		int paints = 0;
		for (int bar = Phone.bar(screen); Phone.bar(screen) == bar; paints++)
			screen = phone.screen();
		assertEquals(6, paints);
	}

	@Test
	public void j10HelpScrollsFourPixelsAStepWithinItsEnds() {
		menu();
		for (int i = 0; i < 3; i++)
			phone.press(Phone.DOWN);
		phone.press(Phone.CONFIRM);
		Image top = phone.screen();
		phone.press(Phone.DOWN);
		// One DOWN moves the text up 4 px, so rows 4 to 143 before match rows 0 to 139 after. UP
		// does not scroll above the top.
		assertArrayEquals(Phone.rows(top, 4, 140), Phone.rows(phone.screen(), 0, 140));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertArrayEquals(Phone.rows(top, 0, 149), Phone.rows(phone.screen(), 0, 149));
		// After 94 DOWNs the 95th still scrolls, but the 96th does not, so the help ends 95 steps
		// (380 px) below its top.
		for (int i = 0; i < 94; i++)
			phone.press(Phone.DOWN);
		Image step94 = phone.screen();
		phone.press(Phone.DOWN);
		Image step95 = phone.screen();
		assertArrayEquals(Phone.rows(step94, 4, 140), Phone.rows(step95, 0, 140));
		phone.press(Phone.DOWN);
		assertArrayEquals(Phone.rows(step95, 0, 149), Phone.rows(phone.screen(), 0, 149));
		phone.press(Phone.BACK_KEY);
		assertEquals(3, Phone.menuRow(phone.screen()));
	}

	@Test
	public void j11BoardShowsTwoBestScoresReadBack() {
		// The scores are saved straight through a ScoreBoard, without playing a round.
		ScoreBoard board = new ScoreBoard();
		board.add(700);
		board.add(900);
		board.save();
		// A new start reads the board back
		phone.canvas = new DressUpCanvas(phone.midlet);
		menu();
		phone.press(Phone.DOWN);
		phone.press(Phone.CONFIRM);
		Image screen = phone.screen();
		assertEquals(Phone.PHB, Phone.pixel(screen, 64, 10));
		assertTrue(Phone.shows(screen, boardFont, "21357", 100, 31, 24, 0xffff00));
		assertTrue(Phone.shows(screen, boardFont, "900", 100, 72, 24, 0xffff00));
		assertTrue(Phone.shows(screen, boardFont, "700", 100, 86, 24, 0xffff00));
		phone.press(Phone.BACK_KEY);
		assertTrue(onMenu(phone.screen()));
	}

	@Test
	public void j12QuitFromMenuEndsMidlet() throws Exception {
		menu();
		phone.press(Phone.UP);
		phone.press(Phone.CONFIRM);
		assertTrue(phone.ended());
	}

}
