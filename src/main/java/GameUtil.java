/*
 * Random numbers and clipped drawing. drawClipped narrows the clip, draws the whole image shifted
 * so the rect's corner lands at x, y, and restores the clip.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

	private static final Random random = new Random();

	/**
	 * A uniform random number from lo to hi, both ends included.
	 */
	static int randomInt(int lo, int hi) {
		// hi must not be below lo, or nextInt gets a bound under one and throws.
		return lo + random.nextInt(hi - lo + 1);
	}

	/**
	 * Draws the part of the image inside rect (image coordinates) with its corner at x, y. The
	 * rect may reach past the image's edge, so the part is clipped rather than cut out. The clip
	 * is left as it was found.
	 */
	static void drawClipped(Graphics g, Image image, Rect rect, int x, int y) {
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x, y, rect.w, rect.h);
		g.drawImage(image, x - rect.x, y - rect.y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

}
