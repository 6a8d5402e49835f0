/*
 * Checks the helpers and rules the job tests rely on, some directly on GameUtil and ScoreBoard,
 * others through a fresh Phone for each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@Test
	public void randomIntGivesBothEndsAndNothingOutside() {
		boolean[] seen = new boolean[4];
		// 400 draws from four values: the chance of missing either end is under 2 × 0.75^400.
		for (int i = 0; i < 400; i++) {
			int n = GameUtil.randomInt(0, 3);
			assertTrue(n >= 0 && n <= 3);
			seen[n] = true;
		}
		assertTrue(seen[0] && seen[3]);
	}

	@Test
	public void drawClippedDrawsOnlyTheRectsPartAndKeepsTheClip() {
		// A 20 x 10 image: red on the left half, blue on the right
		Image image = Image.createImage(20, 10);
		Graphics ig = image.getGraphics();
		ig.setColor(0xff0000);
		ig.fillRect(0, 0, 10, 10);
		ig.setColor(0x0000ff);
		ig.fillRect(10, 0, 10, 10);

		Image screen = Image.createImage(128, 149);
		Graphics g = screen.getGraphics();
		g.setClip(1, 2, 100, 100);
		// The rect picks the blue half. Placed at 5, 5 it covers x 5 to 14, so x 4 and x 15 stay
		// white, and the clip set beforehand comes back.
		GameUtil.drawClipped(g, image, new Rect(10, 0, 10, 10), 5, 5);
		assertEquals(0xffffff, Phone.pixel(screen, 4, 5));
		assertEquals(0x0000ff, Phone.pixel(screen, 5, 5));
		assertEquals(0x0000ff, Phone.pixel(screen, 14, 14));
		assertEquals(0xffffff, Phone.pixel(screen, 15, 5));
		assertArrayEquals(new int[] {1, 2, 100, 100}, new int[] {g.getClipX(), g.getClipY(),
				g.getClipWidth(), g.getClipHeight()});

		// A rect one and a half times the image's width
		GameUtil.drawClipped(g, image, new Rect(0, 0, 30, 10), 5, 30);
		// Only the 20 px image is drawn, from x 5 to 24; the clip reaches x 34, but x 25 stays
		// white.
		assertEquals(0xff0000, Phone.pixel(screen, 5, 30));
		assertEquals(0x0000ff, Phone.pixel(screen, 24, 30));
		assertEquals(0xffffff, Phone.pixel(screen, 25, 30));
	}

	@Test
	public void scoreBoardKeepsTheTwoBestInOrder() {
		ScoreBoard board = new ScoreBoard();
		// 7 goes in, then 5 below it; 9 pushes 7 down and 5 off; 1 and 6 beat neither.
		int[] added = {7, 5, 9, 1, 6};
		for (int i = 0; i < added.length; i++)
			board.add(added[i]);
		assertArrayEquals(new int[] {9, 7}, board.getScores());
	}

	@Test
	public void confirmPicksThePartOfEachSlotRange() {
		DressUpCanvas.setState(phone.canvas, (byte) 0);
		phone.press(Phone.CONFIRM);
		phone.memorise();
		int part = 0;
		for (int slot = 0; slot < 16; slot++) {
			if (slot > 0)
				phone.press(Phone.RIGHT);
			phone.press(Phone.CONFIRM);
			// The part moves on at each part's first slot; for example, slot 8 is the hand's
			// sprite 1.
			if (part < 4 && slot == Phone.FIRST_SLOT[part + 1])
				part++;
			assertEquals("slot " + slot, slot - Phone.FIRST_SLOT[part], Phone.outfit(phone.screen())[part]);
		}
	}

	@Test
	public void rightSoftKeyInTheIntroEndsTheMidlet() throws Exception {
		DressUpCanvas.setState(phone.canvas, (byte) -2);
		phone.canvas.animTick = 0;
		phone.canvas.keyPressed(Phone.RIGHT_SOFT);
		phone.screen();
		assertTrue(phone.ended());
	}

}
