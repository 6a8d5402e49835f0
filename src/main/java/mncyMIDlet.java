/*
 * Passes itself to DressUpCanvas so the game can call exitGame, which runs destroyApp and then
 * notifyDestroyed to tell the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: shows the one DressUpCanvas and ends the game when it asks.
 */
public class mncyMIDlet extends MIDlet {

	private DressUpCanvas canvas;

	protected void startApp() {
		// startApp comes again after a pause, so the canvas is made only once.
		if (canvas == null)
			canvas = new DressUpCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}

}
