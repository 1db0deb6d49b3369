import java.util.TimerTask;

// Animation tick: raises the canvas's animTick, which drawGame reads to step
// every sprite's frame once and then clears.
public class GameTask extends TimerTask {

	private MazeCanvas canvas;

	public GameTask(MazeCanvas c) {
		canvas = c;
	}

	public void run() {
		// Only sets the flag; the frame step itself happens in drawGame.
		canvas.animTick = 1;
	}
}
