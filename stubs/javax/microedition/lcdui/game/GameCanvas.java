/*
 * Stand-in for the host's GameCanvas, written from the MIDP 2.0 javadoc and MazeCanvas's calls.
 *
 * MicroEmulator 2.0.4's own flushGraphics() returns as soon as the frame is painted, and
 * MazeCanvas's game loop has no delay of its own (on a phone the display sets the pace), so on a
 * desktop the enemies cross the maze in well under a second. This flushGraphics() holds each
 * frame to 40 ms (25 a second). Like the Sprite, it is compiled from stubs/ as a test source
 * folder, so the tests and the start command load it before the jar's; the game's jar never
 * holds it.
 *
 * Only what MazeCanvas calls is here, with the key access the host's Display looks up for every
 * GameCanvas. Nothing reads key states, so none are kept.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;

public abstract class GameCanvas extends Canvas {

	private static final int FRAME_MILLIS = 40;

	private boolean suppressKeyEvents;
	private long lastFlush = 0;

	// Read by the tests
	Image offscreenBuffer;

	protected GameCanvas(boolean suppressKeyEvents) {
		MIDletBridge.registerGameCanvasKeyAccess(this, new GameCanvasKeyAccess() {
			public boolean suppressedKeyEvents(GameCanvas canvas) {
				return canvas.suppressKeyEvents;
			}

			// Presses are not latched here, unlike MIDP's GameCanvas, whose getKeyStates reports
			// them until read.
			public void recordKeyPressed(GameCanvas canvas, int gameAction) {
			}

			public void recordKeyReleased(GameCanvas canvas, int gameAction) {
			}

			public void setActualKeyState(GameCanvas canvas, int keyState) {
			}

			// The host calls this when the screen changes size
			public void initBuffer() {
				offscreenBuffer = Image.createImage(getWidth(), getHeight());
			}
		});
		this.suppressKeyEvents = suppressKeyEvents;
		offscreenBuffer = Image.createImage(getWidth(), getHeight());
	}

	protected Graphics getGraphics() {
		return offscreenBuffer.getGraphics();
	}

	// Repaints as the host does, then waits out what is left of the frame since the last flush
	public void flushGraphics() {
		repaint();
		serviceRepaints();
		long wait = lastFlush + FRAME_MILLIS - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		lastFlush = System.currentTimeMillis();
	}
}
