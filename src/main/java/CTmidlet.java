import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it builds the canvas once, and the canvas's worker thread calls
 * exitApp when the game ends.
 */
public final class CTmidlet extends MIDlet {
	GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause, and the canvas is built only once.
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
	}

	// hideNotify pauses the game
	protected void pauseApp() {
	}

	// Closing the window ends the worker loop the same way the quit prompt does.
	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.exiting = true;
		}
	}

	final void exitApp() {
		// exiting is set before the host is told the MIDlet is gone.
		destroyApp(true);
		notifyDestroyed();
	}
}
