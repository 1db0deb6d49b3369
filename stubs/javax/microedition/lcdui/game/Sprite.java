/*
 * Stand-in for the host's Sprite, written from the MIDP 2.0 javadoc and MazeCanvas's calls.
 *
 * MicroEmulator 2.0.4's own Sprite finds a frame's origin for a pixel-level collision with the
 * row count where the column count belongs, so for a sheet cut across it reads outside the
 * image for every frame after the first and throws IllegalArgumentException on the game
 * thread. This class is compiled from stubs/ as a test source folder, so the tests and the
 * start command load it before the jar's; the game's jar never holds it.
 *
 * Only what MazeCanvas calls is here: the four transforms it uses, the default frame sequence
 * (raw frames in order) and no reference pixel, so a transform keeps the upper-left corner.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {

	public static final int TRANS_NONE = 0;
	public static final int TRANS_MIRROR = 2;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT270 = 6;

	private Image image;
	private int[] pixels;
	private int columns;
	private int frameCount;
	private int frameWidth;
	private int frameHeight;
	private int frame = 0;
	private int transform = TRANS_NONE;
	private int collisionX, collisionY, collisionWidth, collisionHeight;

	public Sprite(Image image, int frameWidth, int frameHeight) {
		super(0, 0, frameWidth, frameHeight, true);
		setImage(image, frameWidth, frameHeight);
	}

	public void setImage(Image img, int frameWidth, int frameHeight) {
		int oldCount = frameCount;
		if (frameWidth != this.frameWidth || frameHeight != this.frameHeight) {
			defineCollisionRectangle(0, 0, frameWidth, frameHeight);
		}
		image = img;
		pixels = new int[img.getWidth() * img.getHeight()];
		img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		// There is no check that the frame size divides the image, unlike MIDP's Sprite, which
		// throws IllegalArgumentException. Here leftover pixels are dropped.
		columns = img.getWidth() / frameWidth;
		frameCount = columns * (img.getHeight() / frameHeight);
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		if (frameCount < oldCount) {
			frame = 0;
		}
		setTransform(transform);
	}

	public void defineCollisionRectangle(int x, int y, int width, int height) {
		collisionX = x;
		collisionY = y;
		collisionWidth = width;
		collisionHeight = height;
	}

	/**
	 * This keeps the upper-left corner in place; MIDP's Sprite keeps the reference pixel fixed
	 * instead, which can move the corner.
	 */
	public void setTransform(int transform) {
		this.transform = transform;
		if (rotated()) {
			setSize(frameHeight, frameWidth);
		} else {
			setSize(frameWidth, frameHeight);
		}
	}

	public void nextFrame() {
		frame = (frame + 1) % frameCount;
	}

	public final int getFrame() {
		return frame;
	}

	public void setFrame(int sequenceIndex) {
		if (sequenceIndex < 0 || sequenceIndex >= frameCount) {
			throw new IndexOutOfBoundsException();
		}
		frame = sequenceIndex;
	}

	public int getFrameSequenceLength() {
		return frameCount;
	}

	public final void paint(Graphics g) {
		if (isVisible()) {
			g.drawRegion(image, frameX(), frameY(), frameWidth, frameHeight,
					transform, getX(), getY(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public final boolean collidesWith(Sprite s, boolean pixelLevel) {
		if (!isVisible() || !s.isVisible()) {
			return false;
		}
		int[] a = screenCollisionRectangle();
		int[] b = s.screenCollisionRectangle();
		int left = Math.max(a[0], b[0]);
		int top = Math.max(a[1], b[1]);
		int right = Math.min(a[0] + a[2], b[0] + b[2]);
		int bottom = Math.min(a[1] + a[3], b[1] + b[3]);
		if (left >= right || top >= bottom) {
			return false;
		}
		if (!pixelLevel) {
			return true;
		}
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (opaqueAt(x, y) && s.opaqueAt(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean rotated() {
		return transform == TRANS_ROT90 || transform == TRANS_ROT270;
	}

	private int frameX() {
		return (frame % columns) * frameWidth;
	}

	private int frameY() {
		return (frame / columns) * frameHeight;
	}

	// The collision rectangle, transformed with the frame and placed on the screen:
	// { x, y, width, height }
	private int[] screenCollisionRectangle() {
		int x = collisionX, y = collisionY, w = collisionWidth, h = collisionHeight;
		switch (transform) {
		case TRANS_MIRROR:
			x = frameWidth - collisionX - collisionWidth;
			break;
		case TRANS_ROT90:
			x = frameHeight - collisionY - collisionHeight;
			y = collisionX;
			w = collisionHeight;
			h = collisionWidth;
			break;
		case TRANS_ROT270:
			x = collisionY;
			y = frameWidth - collisionX - collisionWidth;
			w = collisionHeight;
			h = collisionWidth;
			break;
		}
		return new int[] { getX() + x, getY() + y, w, h };
	}

	// Whether the current frame's pixel drawn at screen point (x, y) is opaque
	private boolean opaqueAt(int x, int y) {
		int bx = x - getX(), by = y - getY();
		int px = bx, py = by;
		switch (transform) {
		case TRANS_MIRROR:
			px = frameWidth - 1 - bx;
			break;
		case TRANS_ROT90:
			px = by;
			py = frameHeight - 1 - bx;
			break;
		case TRANS_ROT270:
			px = frameWidth - 1 - by;
			py = bx;
			break;
		}
		return (pixels[(frameY() + py) * image.getWidth() + frameX() + px] >>> 24) != 0;
	}
}
