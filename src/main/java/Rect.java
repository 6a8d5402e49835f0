/**
 * A rectangle: its corner x, y and its size w, h.
 */
public final class Rect {

	/**
	 * Package-visible and mutable, so code can read the fields directly and set can reuse one
	 * Rect.
	 */
	int x, y, w, h;

	public Rect(int x, int y, int w, int h) {
		set(x, y, w, h);
	}

	public void set(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

}
