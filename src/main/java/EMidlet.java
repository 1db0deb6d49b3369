/*
 * Builds one MazeCanvas on the first start and shows it on every start or resume. A pause from the
 * host is handed to the canvas's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class EMidlet extends MIDlet {

	private MazeCanvas canvas = null;

	protected void startApp() {
		// The host calls startApp again when it resumes the MIDlet
		if (canvas == null) {
			canvas = new MazeCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}
}
