import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the game's SMS billing, which is not rebuilt here. It sends no message and
 * answers every unlock unpaid, so the game stays locked. Only a test's own call sets paid.
 */
public class ImageLoader {

	// Set by tests alone; nothing in the game or its start sets it.
	boolean paid = false;

	public ImageLoader(MIDlet midlet, String path) {
	}

	/**
	 * Would send the text message that pays for the level; answers whether it was paid.
	 */
	public boolean unlock(int level, boolean confirm) {
		return paid;
	}

}
