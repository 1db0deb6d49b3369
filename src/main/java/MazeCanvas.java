/*
 * Runs a small game on a full-screen GameCanvas, where the player steps between the cells of a 3x3
 * grid, eats a fruit that reappears in another cell, and dodges enemies that cross the grid from
 * the four screen edges. The int field state picks the current screen, and the same value steers
 * paint, keyPressed and pointerPressed. A thread started in the constructor loops in run: it
 * advances the timed splash screens and, during play, checks collisions, moves enemies and draws
 * to the off-screen buffer. Input callbacks change shared fields such as playerRow, playerCol,
 * paused and state, which the loop reads on its next pass.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that the constructor can hand this canvas to its own thread, whose run
 * method is the game loop.
 */
public final class MazeCanvas extends GameCanvas implements Runnable {

	/**
	 * Used only in exitGame, for destroyApp and notifyDestroyed.
	 */
	private EMidlet midlet;
	/**
	 * Off-screen buffer from GameCanvas. The game loop, drawGameOver and drawPaused draw into it,
	 * and flushGraphics in run puts it on screen.
	 */
	private Graphics graphics = null;
	/**
	 * Condition of the run loop. It is cleared only in exitGame, so the thread finishes its
	 * current pass and then ends.
	 */
	private boolean running = true;
	/**
	 * While true, run skips collisions and enemy moves, drawGame stops animating, and movement
	 * input is ignored. It is set by a user pause, by the end of the death animation and by
	 * hideNotify.
	 */
	private boolean paused = false;

	private static String LANG_EN = "/lan/lang.en";
	private static String LANG_DE = "/lan/lang.de";
	private static String LANG_ES = "/lan/lang.es";
	private static String LANG_IT = "/lan/lang.it";
	private static String LANG_FR = "/lan/lang.fr";
	private static String LANG_PT = "/lan/lang.pt";
	/**
	 * The order here must match languageNames in drawLanguageMenu, since the same index picks both
	 * the file and its label.
	 */
	private static String[] langFiles = { LANG_EN, LANG_DE, LANG_ES, LANG_IT,
			LANG_FR, LANG_PT };
	/**
	 * The first langCount entries hold indexes into langFiles for the resources that could be
	 * read. The rest stay -1. Display row i therefore uses file langIndexes[i].
	 */
	private int[] langIndexes = { -1, -1, -1, -1, -1, -1 };
	private int langCount = 0;

	/**
	 * Holds the 17 localized strings in the order loadStrings reads them. Screens refer to them
	 * only by index, for example texts[1] as the help title and texts[16] as the control-choice
	 * text.
	 */
	private static String[] texts = new String[17];
	/**
	 * Volatile because input callbacks write it on the event thread while the run thread reads it
	 * on each pass.
	 */
	private volatile int state;

	/**
	 * The menu assigns menuSelection straight to state, so CONTROL_SELECT_SCREEN through
	 * EXIT_SCREEN must stay 1 to 5, in the same order as the menu items drawn in paint.
	 */
	private static final int CONTROL_SELECT_SCREEN = 1, HELP_SCREEN = 2,
			HIGH_SCORE = 3, OPTION_SCREEN = 4, EXIT_SCREEN = 5,
			SPLASH_SCREEN = 8, SPLASH_SCREEN_SECOND = 10, MENU_SCREEN = 9,
			LANGUAGE_SCREEN = 11, GAME_SCREEN = 12;
	/**
	 * On the options screen this image is drawn whole, and volumeLowImage is drawn over it at the
	 * same spot, clipped to the current level.
	 */
	private Image volumeFullImage;
	private Image volumeLowImage;
	private Image upArrowImage;
	private Image downArrowImage;
	private Image leftArrowImage;
	private Image rightArrowImage;
	/**
	 * Highlighted menu item, from 1 to 5, wrapping at both ends. It becomes the new state when
	 * chosen.
	 */
	private int menuSelection = 1;
	/**
	 * Top y of the first button row. It is recomputed by both drawLanguageMenu and the MENU_SCREEN
	 * paint, and pointerPressed tests against whichever value was painted last.
	 */
	private int menuTop = 140;
	private int menuSpacing = 27;
	/**
	 * Ranges from 0 to 5. Each player's level is volumeLevel*20, so 5 gives 100 and 0 gives
	 * silence.
	 */
	private int volumeLevel = 5;

	/**
	 * Cleared when the volume is lowered to 0 and set again on any raise. The resume methods stop
	 * their player instead of starting it while this is false.
	 */
	private boolean soundOn = true;

	/**
	 * True only for a pause chosen with '*' or the pause button. Restart handlers test it to tell
	 * a user pause from the stop after game over.
	 */
	private boolean pauseRequested = false;
	/**
	 * Set by hideNotify during play. It draws the resume and exit box and routes taps and keys to
	 * the overlay handling.
	 */
	private boolean pauseOverlay = false;

	/**
	 * A 3x3 layer whose single tile is the whole tile image, so a cell is as large as that image.
	 */
	private TiledLayer maze = null;
	/**
	 * Grid cell of the player, 0 to 2 on each axis. Input handlers clamp it, and every draw turns
	 * it into pixels.
	 */
	private int playerCol = 1;
	private int playerRow = 1;

	/**
	 * Two enemies for each direction of travel. For example, downEnemies start above the screen
	 * and move downward.
	 */
	private Sprite[] downEnemies = new Sprite[2];
	private Sprite[] upEnemies = new Sprite[2];
	private Sprite[] rightEnemies = new Sprite[2];
	private Sprite[] leftEnemies = new Sprite[2];

	/**
	 * Four 32-wide frames while alive, swapped for the 3-frame death image on a hit. The
	 * frame-sequence length (4 or 3) marks which image is loaded.
	 */
	private Sprite player = null;
	private Sprite fruit = null;
	private Sprite scoreBar = null;
	private Sprite deadAnim = null;
	private Sprite eatAnim = null;
	private Sprite background = null;
	private Sprite pauseButton = null;
	private Sprite backButton = null;

	private Random random;
	private int score = 0;
	/**
	 * Range 0 to 3. It picks which enemy group showEnemyWave reveals and is re-rolled each time an
	 * enemy leaves the screen.
	 */
	private int enemyDirection = 0;
	private Timer timer;
	private GameTask gameTask;
	/**
	 * Package-private, unlike its neighbours. drawGame takes one animation step while it is
	 * positive and then sets it to 0, so frames advance at the rate it is raised rather than once
	 * per loop pass.
	 */
	int animTick = 0;
	/**
	 * Set to 1 while a round is being rebuilt. run skips game logic and paint skips drawing until
	 * resetGame sets it back to 0.
	 */
	private int resetting = 0;
	/**
	 * Vertical pixels per pass for up and down enemies. It starts at 4, becomes 3 once the score
	 * reaches 30, and is not restored by resetGame.
	 */
	private int enemySpeed = 4;
	/**
	 * Horizontal pixels per pass for left and right enemies: 3 below a score of 70, and 2 from 70
	 * on.
	 */
	private int enemyStep = 3;
	private int moveCounter = 0;
	/**
	 * Counts enemies leaving the screen. Waves in the 10–29 and 50–69 score ranges appear only
	 * when it equals 2, and it is set to 1 on reaching 10, 30 or 50.
	 */
	private int waveCounter = 0;
	/**
	 * Counts pause presses from '*' and the pause button. A value of 1 means paused, and the next
	 * press resets it to 0.
	 */
	private int pausePressCount = 0;

	/**
	 * Flag with values 0 and 1. Menu, help and score screens start menu music only while it is 0,
	 * then set it to 1. Many paths clear it so the music starts again on the next visit.
	 */
	private int menuMusicStarted;

	private boolean gameOver = false;
	private Player menuPlayer = null;
	private Player dieMusicPlayer = null;
	private Player eatMusicPlayer = null;
	private VolumeControl menuVolume, dieVolume, eatVolume;
	/**
	 * Canvas size, taken once in the constructor after full-screen mode is on. Text wrapping and
	 * overlay text positions use these cached values.
	 */
	private int canvasHeight, canvasWidth;
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	private SaveStore saveStore;
	/**
	 * Element 0, read from the store, is parsed as the best score.
	 */
	private Vector scoreRecords;
	/**
	 * Index into langIndexes, not into langFiles.
	 */
	private int selectedLanguage;

	/**
	 * Set on the first enemy hit and cleared by resetGame. While it is set, movement input is
	 * ignored.
	 */
	private boolean dying = false;
	private Image backImage = null;
	private Image leftImage = null;
	private Image rightImage = null;
	private Image selectImage = null;

	private int bestScore = 0;

	/**
	 * Result of the last drawWrappedText call. It is rebuilt on every paint of a text screen.
	 */
	private String[] wrappedLines;

	// Lines in the help text
	private int lineCount;

	// Scroll offset, in lines.
	private int scrollOffset;

	// Number of lines visible on screen.
	private int visibleLines;

	/**
	 * Largest drift, in pixels, across a swipe's main axis that still counts as that swipe.
	 */
	private int touchRange = 100;
	/**
	 * Press point, recorded in pointerPressed during play and compared in pointerReleased to
	 * detect a swipe.
	 */
	private int pressX = 0;
	private int pressY = 0;

	/**
	 * Chosen on the control screen. When false, the on-screen arrow cross is drawn and hit-tested.
	 */
	private boolean swipeControls = false;
	private int lastGameAction;

	/**
	 * Builds everything before the loop thread starts, so run never sees null sprites.
	 * GameCanvas(false) lets key events reach keyPressed. Full-screen mode is set before the size
	 * is read.
	 */
	protected MazeCanvas(EMidlet m) {
		super(false);
		midlet = m;
		super.setFullScreenMode(true);
		this.graphics = super.getGraphics();

		random = new Random();

		// Schedules the repeating task right away. Later calls do nothing, because timer is no
		// longer null.
		startTimer();
		canvasWidth = super.getWidth();
		canvasHeight = super.getHeight();
		saveStore = new SaveStore();
		scoreRecords = new Vector();
		// loadBestScore calls size() on scoreRecords, so both fields must be created first.
		loadBestScore();

		loadLanguages();

		// When only one language file exists, loadLanguages has already loaded its strings, so the
		// picker is skipped.
		if (langCount == 1) {
			state = SPLASH_SCREEN;
		} else {
			state = LANGUAGE_SCREEN;
		}

		// These calls only create and realize the three players. The resume methods start them
		// later, once sound is wanted.
		playMenuMusic("menu.mid");
		playDieMusic("die.mid");
		playEatMusic("eat.mid");
		try {
			volumeFullImage = Image.createImage("/vol0.png");
			volumeLowImage = Image.createImage("/vol1.png");
			leftArrowImage = Image.createImage("/leftArrow.png");
			rightArrowImage = Image.createImage("/rightArrow.png");
			upArrowImage = Image.createImage("/upArrow.png");
			downArrowImage = Image.createImage("/downArrow.png");

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Builds all sprites and then calls resetGame, so a round is ready before the thread
		// starts.
		loadImages();
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Draws the language picker: a black screen, a title and one button per readable language
	 * file. Exceptions are swallowed, so a failed image load leaves the screen partly drawn.
	 */
	private void drawLanguageMenu(Graphics g) {
		try {
			String[] languageNames = new String[]{"English","Deutsch","Espa\u00f1ol","Italiano","Fran\u00e7ais","Portugu\u00eas"};
			System.out.println("total lang :" + langCount);

			g.setColor(0x000000);
			g.fillRect(0, 0, super.getWidth(), super.getHeight());

			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			g.setFont(font);
			g.setColor(0xffffff);
			// Centres room for all six names whatever langCount is. Because / and * evaluate left
			// to right, this is height/2 - 3*27, so a 320-high screen gives menuTop 79.
			menuTop = super.getHeight() / 2 - languageNames.length / 2
					* menuSpacing;
			g.drawString("SELECT LANGUAGE", super.getWidth() / 2, 2,
					Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < langCount; i++) {
				// The button image is loaded again for every row on every paint. The label offset
				// (21 - font height)/2 centres the text in a 21-pixel band.
				g.drawImage(Image.createImage("/off.png"), super.getWidth() / 2
						- 85, menuTop + menuSpacing * i,
						Graphics.TOP | Graphics.LEFT);
				// Goes through langIndexes, so labels stay in line with the files when some are
				// missing.
				g.drawString(languageNames[langIndexes[i]], super.getWidth() / 2, menuTop
						+ menuSpacing * i + (21 - font.getHeight()) / 2,
						Graphics.TOP | Graphics.HCENTER);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Reads exactly 17 modified-UTF strings into texts, in order. If the resource is missing or
	 * short, the exception is swallowed and the entries not yet read keep their previous values.
	 */
	private void loadStrings(String resourceFile) {
		try {
			InputStream is = getClass().getResourceAsStream(resourceFile);
			DataInputStream din = new DataInputStream(is);
			for (int i = 0; i < 17; i++)
				texts[i] = din.readUTF();
			din.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Finds the readable language files by opening each one and reading a byte. A missing resource
	 * gives a null stream, so read throws, the catch skips that file and langCount does not grow.
	 */
	private void loadLanguages() {
		for (int i = 0; i < langFiles.length; i++) {
			try {
				InputStream is = getClass().getResourceAsStream(langFiles[i]);
				is.read();
				is.close();
				langIndexes[langCount] = i;
				langCount++;
			} catch (Exception e) {
			}
		}
		// With a single language there is nothing to pick, so its strings load now.
		if (langCount == 1) {
			loadStrings(langFiles[langIndexes[0]]);
		}
	}

	/**
	 * The game loop. Non-game screens are handled inside the !paused block, while the game branch
	 * runs even when paused, so the overlays keep being drawn and flushed.
	 */
	public final void run() {
		if (langCount == 1) {
			state = SPLASH_SCREEN;
		} else {
			state = LANGUAGE_SCREEN;
		}
		while (running) {
			if (!paused) {
				// Each splash screen holds for 3 seconds on this thread and then moves on, so the
				// logo leads to the second splash and then to the menu.
				if (state == SPLASH_SCREEN) {
					sleep(3000);
					state = SPLASH_SCREEN_SECOND;
					repaint();
				} else if (state == SPLASH_SCREEN_SECOND) {
					sleep(3000);
					state = MENU_SCREEN;
					repaint();
				} else if (state == MENU_SCREEN) {
					repaint();
				} else if (state == CONTROL_SELECT_SCREEN) {
					repaint();
				} else if (state == HELP_SCREEN) {
					repaint();
				} else if (state == HIGH_SCORE) {
					repaint();
				} else if (state == EXIT_SCREEN) {
					repaint();
				}
			}

			// Check for collision (player eating fruit)
			if (state == GAME_SCREEN) {
				// A paused game, or a round that is still being rebuilt, skips collisions and
				// movement but is still drawn below.
				if (resetting == 0 && !paused) {
					// The pixel-level test uses the player's collision rectangle. Checking
					// visibility means a fruit is counted only once before placeFruit shows it
					// again.
					if (player.collidesWith(fruit, true) && fruit.isVisible()) {
						score++;
						resumeEatMusic();
						// Clears the flag so that menu music starts again when the player returns
						// to the menu.
						menuMusicStarted = 0;
						fruit.setVisible(false);
						// At 10, 30 and 50 the counter is set to 1, so the next enemy exit raises
						// it to 2 and the pair waves in showEnemyWave can appear.
						if (score == 10) {
							waveCounter = 1; 
						}
						if (score == 30) {
							waveCounter = 1; 
						}
						if (score == 50) {
							waveCounter = 1; 
						}
						// The eat animation goes at the fruit's old position before placeFruit
						// moves the fruit.
						eatAnim.setPosition(fruit.getX(), fruit.getY());
						eatAnim.setVisible(true);
						placeFruit();
					}
					// Moves the player to the centre of its cell on every pass, because input
					// handlers change only playerRow and playerCol.
					if (player != null) {
						player.setPosition(maze.getX() + playerCol
								* maze.getCellWidth()
								+ (maze.getCellWidth() / 2 - player.getWidth()
										/ 2), maze.getY() + playerRow
								* maze.getCellHeight()
								+ (maze.getCellHeight() / 2 - player
										.getHeight() / 2));
					}
					// Since && binds tighter than ||, any visible enemy touching the player
					// counts, and hidden enemies never do.
					for (int i = 0; i < downEnemies.length; i++) {
						if (downEnemies[i].collidesWith(player, true)
								&& downEnemies[i].isVisible()
								|| upEnemies[i].collidesWith(player, true)
								&& upEnemies[i].isVisible()
								|| rightEnemies[i].collidesWith(player, true)
								&& rightEnemies[i].isVisible()
								|| leftEnemies[i].collidesWith(player, true)
								&& leftEnemies[i].isVisible()) {
							// A length of 4 means the living image is still set. Calling setImage
							// with a new frame count resets the sequence to 3 frames, so the death
							// starts only once per round.
							if (player.getFrameSequenceLength() == 4) {
								dying = true;
								resumeDieMusic();

								try {
									Image deadImage = Image
											.createImage("/deadAnim.png");
									player.setImage(deadImage,
											deadImage.getWidth() / 3,
											deadImage.getHeight());
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
						}
					}
					// Moves each visible enemy. A move that takes an enemy off screen may reveal
					// others through showEnemyWave, and those later in this order also move in the
					// same pass.
					if (rightEnemies[0].isVisible()) {
						moveRightEnemy(0);
					}
					if (rightEnemies[1].isVisible()) {
						moveRightEnemy(1);
					}

					if (downEnemies[0].isVisible()) {
						moveDownEnemy(0);
					}
					if (downEnemies[1].isVisible()) {
						moveDownEnemy(1);
					}
					if (leftEnemies[0].isVisible()) {
						moveLeftEnemy(0);
					}
					if (leftEnemies[1].isVisible()) {
						moveLeftEnemy(1);
					}
					if (upEnemies[0].isVisible()) {
						moveUpEnemy(0);
					}
					if (upEnemies[1].isVisible()) {
						moveUpEnemy(1);
					}

					moveCounter = 0;
					moveCounter++;
				}
				// Draws the frame to the off-screen buffer and then copies it to the display.
				drawGame(graphics);
				flushGraphics();
			}

		}

	}

	/**
	 * Draws the screens that are redrawn through repaint. The game screen is also drawn directly
	 * by run.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		// The upper image offers on-screen buttons and the lower one offers swipes. This matches
		// pointerPressed, which splits the choice at half the height.
		case CONTROL_SELECT_SCREEN: {
			Graphics gr = g;
			Displayable d = this;
			gr.setColor(0xffffff);
			gr.fillRect(0, 0, d.getWidth(), d.getHeight());
			try {
				Image image = Image.createImage("/bg2.png");
				gr.drawImage(image, d.getWidth() / 2, d.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);

				image = Image.createImage("/tapSelect.png");
				gr.drawImage(image, d.getWidth() / 2, 32, Graphics.TOP
						| Graphics.HCENTER);

				image = Image.createImage("/swipeSelect.png");
				gr.drawImage(image, d.getWidth() / 2, d.getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
				// The marker sits at y 52 for buttons, or at half the height plus 52 for swipes.
				if (!swipeControls) {
					// Mark the on-screen buttons option
					gr.drawImage(selectImage, 10, 50 + 2, Graphics.TOP
							| Graphics.LEFT);
				} else {
					gr.drawImage(selectImage, 10, d.getHeight() / 2 + 50 + 2,
							Graphics.TOP | Graphics.LEFT);
				}

				// Wraps to the canvas width minus 30 and draws from y 2. Only lines above
				// canvasHeight - 50 are shown.
				drawWrappedText(gr, texts[16], textFont, d.getWidth() / 2, 2,
						30, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
			} catch (Exception e) {
			}
			break;
		}
		// Help screen: background, back button, wrapped help text and scroll arrows.
		case HELP_SCREEN:
			Graphics gr = g;

			Displayable d = this;

			gr.setColor(0x000000);
			gr.fillRect(0, 0, d.getWidth(), d.getHeight());
			try {
				Image image = Image.createImage("/bg2.png");
				gr.drawImage(image, d.getWidth() / 2, d.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				gr.drawImage(backImage, d.getWidth(), d.getHeight(),
						Graphics.BOTTOM | Graphics.RIGHT);
			} catch (IOException e) {
				e.printStackTrace();
			}
			gr.setFont(textFont);
			gr.setColor(0x000000);

			// Must run before drawScrollArrows, because it sets lineCount and visibleLines, which
			// the arrows test.
			drawWrappedText(g, texts[8], textFont, 0, 50, 20,
					0xFFFFFF, Graphics.TOP | Graphics.LEFT);
			
			// The arrow images depend only on scrollOffset, lineCount and visibleLines, not on
			// these arguments.
			drawScrollArrows(g, (canvasHeight - 100), (visibleLines * scrollOffset),
					(visibleLines * scrollOffset) + visibleLines - 1, lineCount);
			g.setColor(0xffffff);
			gr.drawString(texts[1], canvasWidth / 2, 2, Graphics.TOP
					| Graphics.HCENTER);
			// Starts menu music once for each visit to this screen.
			if (menuMusicStarted == 0) {
				resumeMenuMusic();
				menuMusicStarted = 1;
			}
			
			break;

		// Score screen: the same layout as help, with texts[4] as the title and texts[9] as the
		// wrapped body.
		case HIGH_SCORE:
			gr = g;

			d = this;

			gr.setColor(0x000000);
			gr.fillRect(0, 0, d.getWidth(), d.getHeight());
			try {
				Image image = Image.createImage("/bg2.png");
				gr.drawImage(image, d.getWidth() / 2, d.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				gr.drawImage(backImage, d.getWidth(), d.getHeight(),
						Graphics.BOTTOM | Graphics.RIGHT);
			} catch (IOException e) {
				e.printStackTrace();
			}
			gr.setColor(0x000000);
			gr.setFont(titleFont);
			gr.setColor(0xffffff);
			gr.drawString(texts[4], canvasWidth / 2, 2, Graphics.TOP
					| Graphics.HCENTER);
			gr.setFont(textFont);
			drawWrappedText(gr, texts[9], textFont, 10, 50, 20, 0xFFFFFF,
					Graphics.TOP | Graphics.LEFT);
			drawScrollArrows(g, (canvasHeight - 100), (visibleLines * scrollOffset),
					(visibleLines * scrollOffset) + visibleLines - 1, lineCount);
			if (menuMusicStarted == 0) {
				resumeMenuMusic();
				menuMusicStarted = 1;
			}
			break;

		// Options screen: volume label, level bar and left and right arrows that map to KEY_NUM4
		// and KEY_NUM6.
		case OPTION_SCREEN:
			gr = g;
			d = this;
			gr.setColor(0x000000);
			gr.fillRect(0, 0, d.getWidth(), d.getHeight());
			try {
				Image image = Image.createImage("/bg2.png");
				gr.drawImage(image, d.getWidth() / 2, d.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				gr.drawImage(backImage, d.getWidth(), d.getHeight(),
						Graphics.BOTTOM | Graphics.RIGHT);
				gr.setColor(0xffffff);
				gr.drawString(texts[3], d.getWidth() / 2, 0, Graphics.TOP
						| Graphics.HCENTER);

				gr.setColor(0xffffff);
				image = Image.createImage("/vol.png");
				gr.drawImage(image, d.getWidth() / 2
						- volumeFullImage.getWidth() / 2, d.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				gr.drawImage(volumeFullImage, d.getWidth() / 2
						+ volumeFullImage.getWidth() / 3, d.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);

				gr.drawImage(rightImage, d.getWidth(), d.getHeight() / 2,
						Graphics.TOP | Graphics.RIGHT);
				gr.drawImage(leftImage, 0, d.getHeight() / 2, Graphics.TOP
						| Graphics.LEFT);

				// Clip the level bar to the current volume
				gr.setClip(d.getWidth() / 2 - volumeFullImage.getWidth() / 5,
						d.getHeight() / 2 - 25
								, 16 * volumeLevel, 55);
				// Only the part inside the clip set just above is drawn. Its width is
				// 16*volumeLevel, so level 5 shows 80 pixels and level 0 shows none.
				gr.drawImage(volumeLowImage,
						d.getWidth() / 2 + volumeFullImage.getWidth() / 3,
						d.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				// Asks for another paint from inside paint, so this screen keeps redrawing while
				// it is shown.
				repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Painting the exit screen stops music and ends the application.
		case EXIT_SCREEN:
			exitGame();
			break;

		case SPLASH_SCREEN:
			gr = g;

			d = this;

			gr.setColor(255, 255, 255);
			gr.fillRect(0, 0, d.getWidth(), d.getHeight());
			try {
				Image image = Image.createImage("/logo.png");
				gr.drawImage(image, d.getWidth() / 2, d.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case SPLASH_SCREEN_SECOND:
			gr = g;

			d = this;

			gr.setColor(255, 255, 255);
			gr.fillRect(0, 0, d.getWidth(), d.getHeight());
			try {
				Image image = Image.createImage("/splash_bg.png");
				gr.drawImage(image, 0, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clears the flag so the menu paint that follows starts the menu music.
			menuMusicStarted = 0;
			break;
		case LANGUAGE_SCREEN:
			drawLanguageMenu(g);
			break;

		// Main menu: the five items, in the order that matches states 1 to 5, plus the best score
		// at the bottom.
		case MENU_SCREEN:
			gr = g;
			d = this;

			try {
				// Takes the last round's score into the displayed best even if saveBestScore has
				// not run.
				if (bestScore < score) {
					bestScore = score;
				}
				gr.setColor(0xffffff);

				gr.fillRect(0, 0, d.getWidth(), d.getHeight());

				String[] menuItems = { texts[0], texts[1], texts[4], texts[3],
						texts[5] };
				int itemCount = menuItems.length;
				Font font;

				gr.fillRect(0, 0, d.getWidth(), d.getHeight());
				Image image = Image.createImage("/bg2.png");
				gr.drawImage(image, d.getWidth() / 2, d.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				image = Image.createImage("/title.png");
				gr.drawImage(image, d.getWidth() / 2, 0, Graphics.TOP
						| Graphics.HCENTER);
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_SMALL);
				gr.setFont(font);

				// Places the five rows one spacing above the bottom edge. On a 320-high screen,
				// 320 - 6*27 = 158.
				menuTop = d.getHeight() - (itemCount + 1) * menuSpacing;

				gr.setColor(0xffffff);
				for (int i = 0; i < itemCount; i++) {
					gr
							.drawImage(Image.createImage("/off.png"), d
									.getWidth()
									/ 2 - 85, menuTop + menuSpacing * i,
									Graphics.TOP | Graphics.LEFT);
					gr.setFont(font);
					gr.setColor(0xffffff);
					gr.drawString(menuItems[i], d.getWidth() / 2, menuTop
							+ menuSpacing * i + (21 - font.getHeight()) / 2,
							Graphics.TOP | Graphics.HCENTER);
				}
				// The best-score line is anchored to the bottom edge, under the last button.
				gr.drawString(texts[2] + " : " + bestScore, d.getWidth() / 2,
						d.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unlike help and scores, the menu checks soundOn before calling resumeMenuMusic.
			if (menuMusicStarted == 0 && soundOn) {
				resumeMenuMusic();
				menuMusicStarted = 1;
			}
			break;

		// Skipped while resetGame is rebuilding the round.
		case GAME_SCREEN:
			if (resetting == 0) {
				drawGame(g);
			}
			break;
		}
	}

	/**
	 * Draws the game screen: maze, player, enemies, fruit, buttons and
	 * overlays.
	 * 
	 * @param g
	 *            Graphics object
	 */

	private void drawGame(Graphics g) {
		// Clear screen

		g.fillRect(0, 0, super.getWidth(), super.getHeight());

		// Draw background
		if (background != null) {
			// The background sprite keeps its default position at 0,0 and covers the screen behind
			// the maze.
			background.paint(g);
		}

		// Draw maze
		if (maze != null) {
			maze.paint(g);
		}
		if (scoreBar != null) {
			scoreBar.paint(g);
		}

		// Takes one animation step for each time animTick is raised, then clears it. Paused games
		// freeze on their current frames.
		if (animTick > 0 && !paused) {
			// Advance eat animation if visible
			if (eatAnim != null && eatAnim.isVisible()) {
				eatAnim.nextFrame();
				// Hides the eat effect once its last frame index (length - 1) is reached, so it
				// plays once for each fruit.
				if (eatAnim.getFrame() >= eatAnim.getFrameSequenceLength() - 1) {
					eatAnim.setVisible(false);
				}
			}

			// Animate all enemies (sprite sequence)
			for (int i = 0; i < downEnemies.length; i++) {
				if (downEnemies[i] != null) {
					downEnemies[i].nextFrame();
				}
			}
			for (int i = 0; i < upEnemies.length; i++) {
				if (upEnemies[i] != null) {
					upEnemies[i].nextFrame();
				}
			}
			for (int i = 0; i < rightEnemies.length; i++) {
				if (rightEnemies[i] != null) {
					rightEnemies[i].nextFrame();
				}
			}
			for (int i = 0; i < leftEnemies.length; i++) {
				if (leftEnemies[i] != null) {
					leftEnemies[i].nextFrame();
				}
			}

			// Animate player; the 3-frame death animation ends the game
			if (player != null) {
				player.nextFrame();
				// A length of 3 means the death image. When its last frame is reached the round
				// ends here.
				if (player.getFrameSequenceLength() == 3) {
					if (player.getFrame() >= player.getFrameSequenceLength() - 1) {

						// paused is set together with gameOver, while pauseRequested stays false.
						// The restart handlers look for exactly this combination.
						paused = true;
						gameOver = true;

						drawGameOver();

					}
				}
			}
			// Animate fruit (sprite sequence)
			if (fruit != null) {
				fruit.nextFrame();
			}

			// Reset here, after all sprites have stepped, so every sprite advances together.
			animTick = 0;
		}

		// Draw player

		if (player != null) {

			// Center player in the current maze cell
			player
					.setPosition(
							maze.getX()
									+ playerCol * maze.getCellWidth()
									+ (maze.getCellWidth() / 2
											 - player.getWidth() / 2),

							maze.getY()
									+ playerRow * maze.getCellHeight()
									+ (maze.getCellHeight() / 2
											 - player.getHeight() / 2));

			player.paint(g);
		}
		// Draw fruit
		if (fruit != null) {
			fruit.paint(g);
		}
		// Draw animations
		if (eatAnim != null) {
			eatAnim.paint(g);
		}
		if (deadAnim != null) {
			deadAnim.paint(g);
		}
		// Draw score
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(0xffffff);
		// Score text at x 49, beside the score bar that is drawn at 0,0.
		g.drawString("" + score, 49, 3, Graphics.TOP | Graphics.LEFT);
		// Draw enemies
		for (int i = 0; i < downEnemies.length; i++) {
			if (downEnemies[i] != null) {
				downEnemies[i].paint(g);
			}
		}
		for (int i = 0; i < upEnemies.length; i++) {
			if (upEnemies[i] != null) {
				upEnemies[i].paint(g);
			}
		}
		for (int i = 0; i < rightEnemies.length; i++) {
			if (rightEnemies[i] != null) {
				rightEnemies[i].paint(g);
			}
		}
		for (int i = 0; i < leftEnemies.length; i++) {
			if (leftEnemies[i] != null) {
				leftEnemies[i].paint(g);
			}
		}

		// Draw on-screen arrow buttons

		if (!swipeControls) {
			// Lays out a cross of buttons, with w as an arrow width and h as the left arrow
			// height: left at (0, H-2h), right at (2w, H-2h), up at (w, H-3h) and down at (w,
			// H-h). The hit boxes in pointerPressed assume this layout.
			g.drawImage(leftArrowImage, 0
					, super.getHeight() - 2 * leftArrowImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(rightArrowImage, 2 * rightArrowImage.getWidth(),
					super.getHeight() - 2 * leftArrowImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(upArrowImage, upArrowImage.getWidth(), super
					.getHeight()
					- 3 * leftArrowImage.getHeight(), Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(downArrowImage, downArrowImage.getWidth(), super
					.getHeight()
					- 1 * leftArrowImage.getHeight(), Graphics.TOP
					| Graphics.LEFT);
		}
		// Draw game over message
		if (paused && gameOver) {
			drawGameOver();
		}
		if (backButton != null) {
			backButton.setPosition((super.getWidth() - backButton.getWidth()),
					(super.getHeight() - backButton.getHeight()));
			backButton.paint(g);
		}
		if (pauseButton != null) {
			// The back button is already painted above. It is made visible here and hidden again
			// by the overlay branch, so during the overlay it disappears from the second overlay
			// frame on.
			backButton.setVisible(true);
			pauseButton.setPosition(super.getWidth() - pauseButton.getWidth(),
					-2);
			pauseButton.paint(g);

		}
		// Shows the user pause box only when the stop is not a game over.
		if (paused && pauseRequested && !gameOver) {
			drawPaused();

		}
		// Overlay after the canvas was hidden during play. texts[10] labels the bottom-right exit
		// corner and texts[11] the bottom-left resume corner that pointerPressed tests.
		if (pauseOverlay) {

			backButton.setVisible(false);
			Graphics gr = g;

			Displayable d = this;
			try {

				gr.setFont(Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				gr.setColor(0xffffff);
				gr.setColor(0xF2AE15);
				// Orange border 2 pixels around a dark box that covers 80% of the width and 60% of
				// the height. At 240x320 the border is 196x196 at (22,62), and the box is 192x192
				// at (24,64).
				gr.fillRoundRect(d.getWidth() / 10 - 2, d.getHeight() / 5 - 2,
						8 * (d.getWidth() / 10) + 4,
						3 * d.getHeight() / 5 + 4, 8, 16);
				gr.setColor(0x2e83);
				gr.fillRect(d.getWidth() / 10, d.getHeight() / 5,
						8 * (d.getWidth() / 10), 3 * d.getHeight() / 5);
				gr.setColor(0xffffff);

				gr.drawString(texts[6], d.getWidth() / 2, d.getHeight() / 2
						- titleFont.getHeight() / 2, Graphics.TOP
						| Graphics.HCENTER);
				gr.drawString(texts[10], d.getWidth(), d.getHeight(),
						Graphics.BOTTOM | Graphics.RIGHT);
				gr.drawString(texts[11], 0, d.getHeight(), Graphics.BOTTOM
						| Graphics.LEFT);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Loads every image and builds the sprites from them, so each resource must exist. A failed
	 * load is only printed, and the Sprite calls below then get a null image.
	 */
	private void loadImages() {
		Image backgroundImage = null;
		Image mazeTiles = null;
		Image playerSprite = null;
		Image fruitSprite = null;
		Image scoreBarSprite = null;
		Image downEnemySprite = null;
		Image upEnemySprite = null;
		Image rightEnemySprite = null;
		Image leftEnemySprite = null;
		Image deadSprite = null;
		Image eatSprite = null;
		Image pauseSprite = null;

		try {

			backgroundImage = Image.createImage("/bg.png");
			mazeTiles = Image.createImage("/tileImg.png");
			playerSprite = Image.createImage("/player.png");
			fruitSprite = Image.createImage("/fruitImg.png");
			scoreBarSprite = Image.createImage("/scorebar.png");
			downEnemySprite = Image.createImage("/Enmy.png");
			upEnemySprite = Image.createImage("/Enmy.png");
			rightEnemySprite = Image.createImage("/Enmy.png");
			leftEnemySprite = Image.createImage("/Enmy.png");
			deadSprite = Image.createImage("/deadAnim.png");
			eatSprite = Image.createImage("/eatAnim.png");
			backImage = Image.createImage("/back.png");
			leftImage = Image.createImage("/left.png");
			rightImage = Image.createImage("/right.png");
			pauseSprite = Image.createImage("/pause.png");
			selectImage = Image.createImage("/select.png");

		} catch (IOException e) {
			System.out.println(e);
		}

		// Initialize sprites
		background = new Sprite(backgroundImage, backgroundImage.getWidth(),
				backgroundImage.getHeight());

		// The tile size is the whole tile image, so the layer has exactly one tile, index 1.
		maze = new TiledLayer(3, 3, mazeTiles, mazeTiles.getWidth(), mazeTiles
				.getHeight());
		// Frame counts come from dividing the image width: 4 for the player, 2 for the pause
		// button (0 up, 1 pressed), 3 for fruit and death, and 4 for eat and enemies.
		player = new Sprite(playerSprite, playerSprite.getWidth() / 4,
				playerSprite.getHeight());
		pauseButton = new Sprite(pauseSprite, pauseSprite.getWidth() / 2,
				pauseSprite.getHeight());
		backButton = new Sprite(backImage, backImage.getWidth(), backImage
				.getHeight());

		// Shrinks the player's hit area to a 21x23 box offset by (7,8). The fruit and enemy tests
		// in run use it.
		player.defineCollisionRectangle(7, 8, 21, 23);
		fruit = new Sprite(fruitSprite, fruitSprite.getWidth() / 3,
				fruitSprite.getHeight());
		deadAnim = new Sprite(deadSprite, deadSprite.getWidth() / 3, deadSprite
				.getHeight());
		eatAnim = new Sprite(eatSprite, eatSprite.getWidth() / 4, eatSprite
				.getHeight());
		scoreBar = new Sprite(scoreBarSprite, scoreBarSprite.getWidth(),
				scoreBarSprite.getHeight());
		// Initialize enemies
		for (int i = 0; i < downEnemies.length; i++) {
			downEnemies[i] = new Sprite(downEnemySprite,
					downEnemySprite.getWidth() / 4, downEnemySprite.getHeight());
		}
		// All four enemy arrays have length 2, so the loops reuse downEnemies.length.
		for (int i = 0; i < downEnemies.length; i++) {
			upEnemies[i] = new Sprite(upEnemySprite,
					upEnemySprite.getWidth() / 4, upEnemySprite
							.getHeight());
		}
		for (int i = 0; i < downEnemies.length; i++) {
			rightEnemies[i] = new Sprite(rightEnemySprite,
					rightEnemySprite.getWidth() / 4, rightEnemySprite.getHeight());
		}
		for (int i = 0; i < downEnemies.length; i++) {
			leftEnemies[i] = new Sprite(leftEnemySprite, leftEnemySprite
					.getWidth()
					/ 4, leftEnemySprite.getHeight());

		}

		// Sets up the first round, so sprites are placed before the loop thread starts.
		resetGame();
	}

	/**
	 * Restarts a round: player at the centre cell, living image, all enemies parked off screen and
	 * hidden, then one wave shown. waveCounter, enemySpeed and enemyStep keep their values.
	 */
	private void resetGame() {
		// Reset game state

		resetting = 1;
		// resetting was set to 1 just above, so run and paint leave the game alone until the end
		// of this method.
		score = 0; // Reset score
		paused = false;
		gameOver = false;
		dying = false;
		// Reset player position
		playerCol = 1;
		playerRow = 1;

		// Initialize maze
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				// Every cell gets tile 1. The layer is then centred: on a 240-wide screen with
				// 60-pixel cells, x = 120 - 90 = 30.
				maze.setCell(row, col, 1);
			}
		}

		// Position maze
		maze.setPosition(super.getWidth() / 2 - (3 * maze.getCellWidth()) / 2,
				super.getHeight() / 2 - (3 * maze.getCellHeight()) / 2);

		// Restore the living player image
		if (player != null) {
			// Putting back the 4-frame living image also restores a sequence length of 4, so a new
			// hit can start the death again.
			try {
				Image playerImage = Image.createImage("/player.png");
				player.setImage(playerImage, playerImage.getWidth() / 4,
						playerImage.getHeight());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Restore the left-facing, unrotated player after a turn
		player.setTransform(Sprite.TRANS_NONE);

		// Center player in the current maze cell
		player
				.setPosition(
						maze.getX()
								+ playerCol * maze.getCellWidth()
								+ (maze.getCellWidth() / 2
								 - player.getWidth() / 2),

						maze.getY()
								+ playerRow * maze.getCellHeight()
								+ (maze.getCellHeight() / 2
								 - player.getHeight() / 2));

		// Reset pause button
		pauseButton.setPosition(super.getWidth() - pauseButton.getWidth(), -2);
		// The score bar sits at the top-left corner, under the score text drawn at x 49.
		scoreBar.setPosition(0, 0);

		// Initialize enemy positions; the first draw is unused
		Math.abs(random.nextInt() % 3);
		// The remainder keeps the sign of nextInt, so Math.abs maps it into 0 to 2.
		int leftEnemyRow = Math.abs(random.nextInt() % 3);
		int downEnemyCol = Math.abs(random.nextInt() % 3);
		int upEnemyCol = Math.abs(random.nextInt() % 3);

		// Both enemies of a pair start at the same place: down enemies just above the top edge, up
		// enemies at the bottom edge, right enemies off the left edge in row 0, and left enemies
		// at the right edge in a random row.
		for (int i = 0; i < downEnemies.length; i++) {

			downEnemies[i].setTransform(Sprite.TRANS_ROT270);
			downEnemies[i].setPosition(maze.getX() + downEnemyCol
					* maze.getCellWidth()
					+ (maze.getCellWidth() / 2 - downEnemies[i].getWidth() / 2),
					-downEnemies[i].getHeight());
		}

		for (int i = 0; i < upEnemies.length; i++) {
			upEnemies[i].setTransform(Sprite.TRANS_ROT90);
			upEnemies[i].setPosition(maze.getX() + upEnemyCol
					* maze.getCellWidth()
					+ (maze.getCellWidth() / 2 - upEnemies[i].getWidth() / 2),
					super.getHeight());
		}

		int rightEnemyRow = 0;
		for (int i = 0; i < rightEnemies.length; i++) {
			rightEnemies[i].setTransform(Sprite.TRANS_MIRROR);
			rightEnemies[i].setPosition(-rightEnemies[i].getWidth(), maze.getY()
					+ rightEnemyRow * maze.getCellHeight()
					+ (maze.getCellHeight() / 2 - rightEnemies[i].getHeight() / 2));
		}
		for (int i = 0; i < leftEnemies.length; i++) {

			leftEnemies[i].setTransform(Sprite.TRANS_NONE);
			leftEnemies[i]
					.setPosition(
							super.getWidth(),
							maze.getY()
									+ leftEnemyRow
									* maze.getCellHeight()
									+ (maze.getCellHeight() / 2 - leftEnemies[i]
											.getHeight() / 2));
		}

		// Hides all eight enemies, so that showEnemyWave alone decides which appear.
		upEnemies[0].setVisible(false);
		upEnemies[1].setVisible(false);

		leftEnemies[0].setVisible(false);
		leftEnemies[1].setVisible(false);

		downEnemies[0].setVisible(false);
		downEnemies[1].setVisible(false);

		rightEnemies[0].setVisible(false);
		rightEnemies[1].setVisible(false);

		// Ranges 0 to 3. With the score at 0 it reveals one enemy: 0 right, 1 down, 2 left, 3 up.
		enemyDirection = Math.abs(random.nextInt() % 4);
		showEnemyWave();

		if (eatAnim != null) {
			eatAnim.setVisible(false);
		}
		if (deadAnim != null) {
			deadAnim.setVisible(false);
		}

		// From here on, run and paint resume normal game handling.
		resetting = 0;

		moveCounter = 1;
	}

	/**
	 * Draws the game-over box into the off-screen buffer and saves the best score. texts[12] is
	 * wrapped from mid-height, and the score is drawn at half the height plus a fifth.
	 */
	private void drawGameOver() {
		// Draw the overlay box
		graphics.setColor(0xffffff);
		try {
			Graphics gr = graphics;
			Displayable d = this;
			gr.setColor(0xF2AE15);
			gr.fillRoundRect(d.getWidth() / 10 - 2, d.getHeight() / 5 - 2, 8
					* (d.getWidth() / 10) + 4, (3 * d.getHeight())
					/ 5 + 4, 8, 16);
			gr.setColor(0x2e83);
			gr.fillRect(d.getWidth() / 10, d.getHeight() / 5,
					8 * (d.getWidth() / 10), (3 * d.getHeight()) / 5);
			gr.setColor(0xffffff);

			gr.drawString(texts[13], d.getWidth() / 2, d.getHeight() / 2 - 20,
					Graphics.TOP | Graphics.HCENTER);

			// Runs on every call, so the record store is rewritten on each frame while the box is
			// shown.
			saveBestScore();
			// The wrap width is the canvas width minus (height/10 + 20). A 240x320 screen gives
			// 240 - 52 = 188.
			drawWrappedText(gr, texts[12], textFont, d.getWidth() / 2, d
					.getHeight()
					/ 2, d.getHeight() / 10 + 20, 0xffffff, Graphics.TOP
					| Graphics.HCENTER);

			gr.drawString(texts[14] + " : " + score, d.getWidth() / 2, d
					.getHeight()
					/ 2 + d.getHeight() / 5, Graphics.TOP | Graphics.HCENTER);

		} catch (Exception e) {
		}

	}

	/**
	 * Draws the user pause box with texts[7]. It is called from input callbacks too, and what it
	 * draws appears at the next flush.
	 */
	private void drawPaused() {
		// Shows the pressed pause-button frame while paused.
		pauseButton.setFrame(1);
		// Draw the overlay box
		graphics.setColor(0xffffff);
		try {
			Graphics gr = graphics;
			Displayable d = this;
			gr.setColor(0xF2AE15);
			gr.fillRoundRect(d.getWidth() / 10 - 2, d.getHeight() / 5 - 2, 8
					* (d.getWidth() / 10) + 4, (3 * d.getHeight())
					/ 5 + 4, 8, 16);
			gr.setColor(0x2e83);
			gr.fillRect(d.getWidth() / 10, d.getHeight() / 5,
					8 * (d.getWidth() / 10), (3 * d.getHeight()) / 5);
			gr.setColor(0xffffff);

			gr.drawString(texts[7], d.getWidth() / 2, d.getHeight() / 2 - 10,
					Graphics.TOP | Graphics.HCENTER);

		} catch (Exception e) {
		}

	}

	/**
	 * Reveals enemies for the current score. The checks run in order and the first match returns.
	 * If none matches, because a pair wave is waiting for waveCounter to reach 2, nothing appears
	 * until another enemy leaves.
	 */
	private void showEnemyWave() {
		// Show enemies that correspond to the game level.
		if (enemyDirection == 0 && score < 10) {
			rightEnemies[0].setVisible(true);
			return;
		}

		if (enemyDirection == 1 && score < 10) {
			downEnemies[0].setVisible(true);
			return;
		}

		if (enemyDirection == 2 && score < 10) {
			leftEnemies[0].setVisible(true);
			return;
		}
		if (enemyDirection == 3 && score < 10) {
			upEnemies[0].setVisible(true);
			return;
		}
		// From 10 to 29 a pair appears only after two exits. Directions 0 and 1 give right plus
		// left, and 2 and 3 give down plus up. The counter then starts again from 0.
		if (enemyDirection == 0 && score >= 10 && score < 30 && waveCounter == 2) {
			waveCounter = 0; 
			rightEnemies[0].setVisible(true);
			leftEnemies[0].setVisible(true);
			return;
		}
		if (enemyDirection == 1 && score >= 10 && score < 30 && waveCounter == 2) {
			waveCounter = 0;
			rightEnemies[0].setVisible(true);
			leftEnemies[0].setVisible(true);
			return;
		}
		if (enemyDirection == 2 && score >= 10 && score < 30 && waveCounter == 2) {
			waveCounter = 0;
			downEnemies[0].setVisible(true);
			upEnemies[0].setVisible(true);
			return;
		}
		if (enemyDirection == 3 && score >= 10 && score < 30 && waveCounter == 2) {
			waveCounter = 0;
			downEnemies[0].setVisible(true);
			upEnemies[0].setVisible(true);
			return;
		}
		// From 30 to 49, three enemies appear after each exit whatever the direction or counter.
		if (score >= 30 && score < 50 ) {
			downEnemies[0].setVisible(true);
			upEnemies[0].setVisible(true);
			leftEnemies[0].setVisible(true);
			return;
		}
		// From 50 to 69, after two exits, both enemies of one direction appear: 0 right, 1 left, 2
		// down, 3 up.
		if (enemyDirection == 0 && score >= 50 && score < 70  && waveCounter == 2) {
			waveCounter = 0;
			rightEnemies[0].setVisible(true);
			rightEnemies[1].setVisible(true);
			return;
		}
		if (enemyDirection == 1 && score >= 50 && score < 70  && waveCounter == 2) {
			waveCounter = 0;
			leftEnemies[0].setVisible(true);
			leftEnemies[1].setVisible(true);
			return;
		}
		if (enemyDirection == 2 && score >= 50 && score < 70  && waveCounter == 2) {
			waveCounter = 0;
			downEnemies[0].setVisible(true);
			downEnemies[1].setVisible(true);
			return;
		}
		if (enemyDirection == 3 && score >= 50 && score < 70 && waveCounter == 2) {
			waveCounter = 0;
			upEnemies[0].setVisible(true);
			upEnemies[1].setVisible(true);
			return;
		}
		
		// From 70 on, horizontal enemies slow to 2 pixels per pass and one enemy of each direction
		// appears.
		if (score >= 70) {
			enemyStep = 2;
			downEnemies[0].setVisible(true);
			upEnemies[0].setVisible(true);
			leftEnemies[0].setVisible(true);
			rightEnemies[0].setVisible(true);
		}
	}

	/**
	 * Moves down enemy i by enemySpeed, and once it is past the bottom edge respawns it hidden at
	 * the top and rolls the next wave.
	 */
	private void moveDownEnemy(int i) {

		// level adjust speed
		if (score >= 70) {
			enemySpeed = 3;
		} else if (score >= 50 && score < 70) {
			enemySpeed = 3;
		} else if (score >= 30 && score < 50) {
			enemySpeed = 3;
		}

		// All three branches above set 3. Below 30 the field keeps its current value, which is 4
		// at start.
		downEnemies[i].move(0, enemySpeed);

		// The top edge at or past the screen height means the sprite is fully off the bottom.
		if (downEnemies[i].getY() >= super.getHeight()) {
			downEnemies[i].setPosition(0, 0);
			waveCounter++;
			// Enemy i takes spawnCols[i]. Outside the 50–69 range only index 0 is rolled, so enemy
			// 1 comes back in column 0. Inside that range the columns are fixed at 1 and 2.
			int[] spawnCols = new int[2];
			spawnCols[0] = Math.abs(random.nextInt() % 3);
			if (score >= 50 && score < 70) {
				spawnCols[0] =1;
				spawnCols[1] =2; 
			} 
			downEnemies[i].setPosition(
					maze.getX() + spawnCols[i] * maze.getCellWidth()
							+ (maze.getCellWidth() / 2 - downEnemies[i]
									.getWidth() / 2), 0);
			// Hidden until a later showEnemyWave reveals it. The respawn y is 0, not the
			// above-screen start used by resetGame.
			downEnemies[i].setVisible(false);
			// A new direction is rolled each time an enemy leaves, which drives the next wave
			// choice.
			enemyDirection = Math.abs(random.nextInt() % 4);
			showEnemyWave();
		}

	}

	/**
	 * The upward counterpart of moveDownEnemy. It leaves once its y is at or above minus its
	 * height, and respawns at the bottom edge.
	 */
	private void moveUpEnemy(int i) {
		// level adjust speed
		if (score >= 70) {
			enemySpeed = 3;
		} else if (score >= 50 && score < 70) {
			enemySpeed = 3;
		} else if (score >= 30 && score < 50) {
			enemySpeed = 3;
		}

		upEnemies[i].move(0, -enemySpeed);
		// Fully above the top edge once y is at or below minus the sprite height.
		if (upEnemies[i].getY() <= -upEnemies[i].getHeight()) {
			upEnemies[i].setPosition(0, 0);
			waveCounter++;
			int[] spawnCols = new int[2];
			spawnCols[0] = Math.abs(random.nextInt() % 3);
			// In the 50–69 range the pair returns in columns 0 and 1. Otherwise enemy 1 uses
			// column 0.
			if (score >= 50 && score < 70) {
				spawnCols[0] =0; 
				spawnCols[1] =1; 
			} 
			upEnemies[i].setPosition(
					maze.getX() + spawnCols[i] * maze.getCellWidth()
							+ (maze.getCellWidth() / 2 - upEnemies[i]
									.getWidth() / 2), super.getHeight());
			upEnemies[i].setVisible(false);
			enemyDirection = Math.abs(random.nextInt() % 4);
			showEnemyWave();
		}

	}

	/**
	 * Moves right enemy i by enemyStep, and once it is a full sprite width past the right edge
	 * respawns it hidden at x 0 in row spawnRows[i].
	 */
	private void moveRightEnemy(int i) {

		// level adjust speed
		if (score >= 70) {
			enemySpeed = 3;
		} else if (score >= 50 && score < 70) {
			enemySpeed = 3;
		} else if (score >= 30 && score < 50) {
			enemySpeed = 3;
		} else if (score >= 10 && score < 30) {
		}
		// Keeps the step at 3 below 70. showEnemyWave lowers it to 2 from 70 on.
		if (score < 70) {
			enemyStep = 3;
		}

		rightEnemies[i].move(enemyStep, 0);

		// Requires the sprite to go one extra width past the edge before it counts as gone.
		if (rightEnemies[i].getX() >= super.getWidth() + rightEnemies[i].getWidth()) {
			rightEnemies[i].setPosition(0, 0);
			waveCounter++;
			int[] spawnRows = new int[2];
			spawnRows[0] = Math.abs(random.nextInt() % 3);
			// In the 50–69 range the pair uses rows 0 and 1. Otherwise enemy 1 uses row 0.
			if (score >= 50 && score < 70) {
				spawnRows[0] =0;
				spawnRows[1] =1; 
			} 
			rightEnemies[i].setPosition(0, maze.getY() + spawnRows[i]
					* maze.getCellHeight()
					+ (maze.getCellHeight() / 2 - rightEnemies[i].getHeight() / 2));
			rightEnemies[i].setVisible(false);
			enemyDirection = Math.abs(random.nextInt() % 4);
			showEnemyWave();
		}
	}

	/**
	 * The leftward counterpart of moveRightEnemy. It leaves once fully past the left edge and
	 * respawns at the right edge.
	 */
	private void moveLeftEnemy(int i) {
		// level adjust speed
		if (score >= 70) {
			enemySpeed = 3;
		} else if (score >= 50 && score < 70) {
			enemySpeed = 3;
		} else if (score >= 30 && score < 50) {
			enemySpeed = 3;
		} else if (score >= 10 && score < 30) {
		}
		if (score < 70) {
			enemyStep = 3;
		}
		leftEnemies[i].move(-enemyStep, 0);
		// Fully off the left side once x is at or below minus the sprite width.
		if (leftEnemies[i].getX() <= -leftEnemies[i].getWidth()) {
			leftEnemies[i].setPosition(0, 0);
			waveCounter++; 
			int[] spawnRows = new int[2];
			spawnRows[0] = Math.abs(random.nextInt() % 3);
			// In the 50–69 range the pair uses rows 1 and 2. Otherwise enemy 1 uses row 0.
			if (score >= 50 && score <70) {
				spawnRows[0] = 1;
				spawnRows[1] = 2; 
			}  
			leftEnemies[i].setPosition(super.getWidth(), maze.getY()
					+ spawnRows[i] * maze.getCellHeight()
					+ (maze.getCellHeight() / 2 - leftEnemies[i].getHeight() / 2));
			leftEnemies[i].setVisible(false);
			enemyDirection = Math.abs(random.nextInt() % 4);
			showEnemyWave();
		}
	}

	/**
	 * Puts the fruit at the centre of a random cell other than the player's and makes it visible.
	 */
	private void placeFruit() {
		int fruitRow = Math.abs(random.nextInt() % 3);
		int fruitCol = Math.abs(random.nextInt() % 3);
		// Ensure fruit doesn't spawn on player
		if (fruitRow == playerRow && fruitCol == playerCol) {
			// On a clash, the row becomes 1 if the player is in row 0 and 0 otherwise, so it
			// always differs from the player's row. A player at (1,1) sends the fruit to (0,0),
			// and a player at (0,2) sends it to (1,0).
			fruitRow = playerRow == 0 ? 1 : 0;
			fruitCol = playerCol == 0 ? 1 : 0;
		}
		fruit.setPosition(maze.getX() + fruitCol * maze.getCellWidth()
				+ (maze.getCellWidth() / 2 - fruit.getWidth() / 2), maze.getY()
				+ fruitRow * maze.getCellHeight()
				+ (maze.getCellHeight() / 2 - fruit.getHeight() / 2));
		fruit.setVisible(true);
	}

	/**
	 * Opens the "BestScore" store through SaveStore, reads its records and closes it. The first
	 * record must hold decimal digits, as saveBestScore writes them.
	 */
	private void loadBestScore() {
		if (scoreRecords.size() > 0) {
			scoreRecords.removeAllElements();
		}
		saveStore.open("BestScore");
		scoreRecords = saveStore.readRecords();
		saveStore.close();

		// Load the best score from local storage
		if (scoreRecords.size() > 0) {
			// Only record 0 is read, so any later records have no effect.
			bestScore = Integer.parseInt(scoreRecords.elementAt(0).toString());
		}
	}

	/**
	 * Keeps a single record holding the largest of the best in memory, the current score and the
	 * stored value. For example, best 12, score 15 and stored 20 results in 20 being written.
	 */
	private void saveBestScore() {
		if (bestScore < score) {
			bestScore = score;
		}
		saveStore.open("BestScore");
		scoreRecords = saveStore.readRecords();
		saveStore.close();
		// Stays 0 when the store is empty, so the in-memory best is written as it is.
		int storedBestScore = 0;
		if (scoreRecords.size() > 0) {
			storedBestScore = Integer.parseInt(scoreRecords.elementAt(0).toString());
		}

		// Drop the stored record before writing the new best score
		if (scoreRecords.size() > 0) {
			// listRecordStores returns null when the MIDlet has no record stores. Otherwise the
			// whole store is deleted, so the add below leaves exactly one record.
			if (RecordStore.listRecordStores() != null) {
				try {
					RecordStore.deleteRecordStore("BestScore");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			scoreRecords.removeAllElements();
		}

		// Never lowers the best below what was already stored.
		if (bestScore < storedBestScore) {
			bestScore = storedBestScore;
		}
		// Save the current best score
		saveStore.open("BestScore");
		String scoreText = String.valueOf(bestScore);
		// Written as the platform's default encoding of the decimal string, which loadBestScore
		// parses back with Integer.parseInt.
		byte[] scoreBytes = scoreText.getBytes();

		try {
			saveStore.recordStore.addRecord(scoreBytes, 0, scoreBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

		saveStore.close();

	}

	// create the menu music player

	private void playMenuMusic(String fileName) {
		// Builds a MIDI player from a resource under /sound/ and realizes it without starting it.
		InputStream inputStream = getClass().getResourceAsStream(
				"/sound/" + fileName);
		try {
			// Create a player for the selected music file
			menuPlayer = Manager.createPlayer(inputStream, "audio/midi");
			menuPlayer.realize();
			// A count of -1 loops the menu music until it is stopped. The die and eat players
			// below keep the default single play.
			menuPlayer.setLoopCount(-1); // Set music to loop
			menuVolume = (VolumeControl) menuPlayer
					.getControl("VolumeControl");
			// Scales the level from 0–5 to the 0–100 range of VolumeControl.
			menuVolume.setLevel(volumeLevel * 20);

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// create the die sound player
	private void playDieMusic(String fileName) {
		InputStream inputStream = getClass().getResourceAsStream(
				"/sound/" + fileName);
		try {
			// Same as the menu player but without looping, so each start plays the sound once.
			dieMusicPlayer = Manager.createPlayer(inputStream, "audio/midi");
			dieMusicPlayer.realize();
			dieVolume = (VolumeControl) dieMusicPlayer
					.getControl("VolumeControl");
			dieVolume.setLevel(volumeLevel * 20);
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// create the eat sound player
	private void playEatMusic(String fileName) {
		InputStream inputStream = getClass().getResourceAsStream(
				"/sound/" + fileName);
		try {
			eatMusicPlayer = Manager.createPlayer(inputStream, "audio/midi");
			eatMusicPlayer.realize();
			eatVolume = (VolumeControl) eatMusicPlayer
					.getControl("VolumeControl");
			eatVolume.setLevel(volumeLevel * 20);
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// resume menu music
	private void resumeMenuMusic() {
		// Creates the player if stopMenuMusic released it, then stops it when sound is off or
		// starts it when sound is on.
		try {
			if (menuPlayer == null) {
				playMenuMusic("menu.mid");
			}
			// Sound off stops a running player instead of leaving it playing.
			if (!soundOn) {
				if (menuPlayer != null) {
					menuPlayer.stop();
				}
				return;
			} else {
				if (menuPlayer == null) {
					return;

				} else {
					menuPlayer.start();
				}
			}

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// resume eat music
	private void resumeEatMusic() {
		// Same pattern as resumeMenuMusic for the eat sound, which run calls on each fruit.
		try {
			if (eatMusicPlayer == null)
				playEatMusic("eat.mid");
			if (!soundOn) {
				if (eatMusicPlayer != null) {
					eatMusicPlayer.stop();
				}
				return;

			} else {
				if (eatMusicPlayer == null) {
					return;

				} else {
					eatMusicPlayer.start();
				}
			}

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for the death sound, which run calls on the first enemy hit.
	 */
	private void resumeDieMusic() {
		try {
			if (dieMusicPlayer == null)
				playDieMusic("die.mid");
			if (!soundOn) {
				if (dieMusicPlayer != null) {
					dieMusicPlayer.stop();
				}
				return;

			} else {
				if (dieMusicPlayer == null) {
					return;

				} else {
					dieMusicPlayer.start();
				}
			}

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// stop menu music
	private void stopMenuMusic() {
		// Stops and releases the menu player and drops it, so the next resume builds a fresh one.
		try {
			if (menuPlayer != null) {
				menuPlayer.stop();
				// After deallocate the player is discarded. Volume changes in keyPressed check for
				// null before using the saved control.
				menuPlayer.deallocate();
				// Close the player
				menuPlayer = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Lets the next menu, help or score paint start the music again.
		menuMusicStarted = 0;
	}

	/**
	 * Releases the death-sound player when leaving a round. resumeDieMusic recreates it on the
	 * next death.
	 */
	private void stopDieMusic() {
		try {
			if (dieMusicPlayer != null) {
				dieMusicPlayer.stop();
				dieMusicPlayer.deallocate();
				// Close the player
				dieMusicPlayer = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// When the canvas is hidden during play, save and pause the game
	public final void hideNotify() {
		// Called by MIDP when the canvas leaves the screen. During play it saves the best score
		// and raises the pause overlay. In every state it releases the menu music.
		try {
			if (state == GAME_SCREEN) {
				saveBestScore();// Save current best score to local storage
				paused = true;
				pauseOverlay = true;// pause overlay
			}
			stopMenuMusic();
			menuMusicStarted = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Wraps text to the screen width ('&' forces a line break) and draws the
	// visible part, scrolled by scrollOffset lines.
	private void drawWrappedText(Graphics gc, String text, Font font, int l, int r, int h,
			int color, int anchor) {
		// Splits text into lines no wider than the canvas width minus h, with '&' forcing a break
		// and overlong words hyphenated. It then draws the lines from y r down, scrolled by
		// scrollOffset, and sets wrappedLines, lineCount and visibleLines for the scroll arrows
		// and the key handlers.
		final Font f = font;
		// h is a margin, not a height. For example, the help screen passes 20, so text wraps at
		// canvasWidth - 20.
		final int wrapWidth = canvasWidth - h;
		final String t = text;
		int txtLen = t.length();

		// Calculate initial estimate of required array size
		int estSize = f.stringWidth(t) / wrapWidth;
		// Estimates three array slots for each full line width, with at least 5. A 600-pixel text
		// at a 220 wrap gives 600/220 = 2, times 3 = 6. The array doubles when it fills.
		estSize *= 3;
		if (estSize < 5)
			estSize = 5;

		// Array to hold line breaks (estimated size)
		String[] tmpArr = new String[estSize];

		// Loop variables
		boolean newLine = false;
		// nextSP is the current break candidate, and nextBN is where the following word ends, at
		// the next space or an earlier '&'.
		int nextLB = 0; // Next line break index
		int nextBN = 0; // Next break after the current word
		int nextSP = 0; // Next space index
		int lineStart = 0; // Start of current line

		int idx = 0; // Index of break array
		nextSP = 0;
		nextBN = 0;
		// '&' forces a line break. When the text has none, nextLB is set to
		// the text length so it never triggers a break.
		nextLB = t.indexOf('&');
		// Once no '&' remains, nextLB equals the text length. At the end of the text nextSP also
		// reaches that value, so the forced-break branch flushes the final line.
		if (-1 == nextLB)
			nextLB = txtLen;

		// Each pass looks one word ahead and ends the line when a forced break comes or when
		// adding the next word would exceed the width.
		do {
			// Get index of next space
			nextSP = t.indexOf(' ', nextSP + 1);
			if (-1 == nextSP)
				nextSP = txtLen;
			else {
				// Finds where the word after nextSP ends, to test whether it still fits on the
				// line.
				nextBN = t.indexOf(' ', nextSP + 1);
				if (-1 == nextBN)
					nextBN = txtLen;
				// A pending '&' before the next space shortens the lookahead word to end there.
				if (nextLB != txtLen) {
					int tmp = t.indexOf('&', nextSP + 1);
					if (tmp < nextBN)
						nextBN = tmp;
				}
			}

			// Check if line break is forced
			if (nextLB <= nextSP) {
				// Ends the line just before the '&'. The next line starts after it, so the marker
				// itself is never drawn.
				newLine = true;
				nextSP = nextLB;
				nextLB = t.indexOf('&', nextLB + 1);// index of line break
				if (-1 == nextLB)
					nextLB = txtLen;
			}

			// Decide if new line is needed (length exceeds limit)
			if (newLine
					|| wrapWidth < f.substringWidth(t, lineStart, nextBN
							- lineStart)) {
				// Clears the forced flag so that only a new '&' or width overflow breaks the next
				// line.
				newLine = false;

				// Check if next word fits the line
				if (wrapWidth < f.substringWidth(t, lineStart, nextSP
						- lineStart)) {
					// Hyphenate the word
					do {
						// Backs off one character at a time until the piece fits with 10 pixels to
						// spare for the hyphen. The --nextSP and ++nextSP used for lineStart then
						// cancel out, so the next line starts at the first character left off.
						--nextSP;
					} while (wrapWidth - 10 < f.substringWidth(t, lineStart,
							nextSP - lineStart));

					// Add hyphenated part to line array
					tmpArr[idx] = t.substring(lineStart, nextSP) + "-";

					// Start searching from hyphen location
					lineStart = --nextSP;
				} else {
					// Add regular line
					tmpArr[idx] = t.substring(lineStart, nextSP);
				}

				// Increment line array index
				idx++;

				// Check if we need to grow the array
				if (idx >= estSize) {
					// Doubles the array while keeping the lines found so far, for example from 6
					// to 12 slots.
					String[] tmp = new String[estSize];
					System.arraycopy(tmpArr, 0, tmp, 0, estSize);
					// Double the array size
					estSize = estSize << 1;
					tmpArr = new String[estSize];
					System.arraycopy(tmp, 0, tmpArr, 0, tmp.length);
				}

				// Move to next line
				lineStart = ++nextSP;
			}
		} while (nextSP < txtLen);

		// Copy final array to wrapped lines
		String[] tmp = new String[idx];
		// Trims to the idx lines actually produced.
		System.arraycopy(tmpArr, 0, tmp, 0, idx);
		wrappedLines = tmp;
		// visibleLines is the number of font heights between r and 50 pixels above the bottom. At
		// r 50, height 320 and a 14-pixel font, 220/14 = 15 lines.
		lineCount = wrappedLines.length;

		// Calculate number of visible lines based on screen height
		visibleLines = (canvasHeight - r - 50) / f.getHeight();

		// Calculate scroll offset in pixels
		int scrollPixels = scrollOffset * (f.getHeight() + 1);

		// Set the font
		gc.setFont(f);
		// Lines are spaced font height + 1. With scrollOffset 2 and a 14-pixel font, the first
		// line starts 30 pixels above r and is skipped by the range check.
		gc.setColor(color);

		// Draw the text
		drawTextLines(gc, r, canvasHeight - 50, f, wrappedLines, l,
				r - scrollPixels, anchor);
	}

	// Draws the lines whose y lies between upper and lower; returns the y
	// after the last line.
	private static int drawTextLines(Graphics gc, int upper, int lower,
			Font font, String[] lines, int lineX, int currY, int anchor) {
		// Draws only lines whose y lies in [upper, lower), so scrolled-off lines are skipped while
		// y still advances for each one.
		final int lineHeight = font.getHeight() + 1;

		gc.setFont(font);

		for (int i = 0; i < lines.length; ++i) {
			if (upper <= currY && currY < lower) {
				gc.drawString(lines[i], lineX, currY, anchor);
			}

			// Move to next line
			currY += lineHeight;
		}

		// Returns the y just below the last line, whether or not it was drawn.
		return currY;
	}

	private void drawScrollArrows(Graphics gc, int containerTop,
			int containerHeight, int containerBottom, int totalLines) {
		try {
			// The up arrow shows once the text has scrolled down by at least one line.
			if (scrollOffset > 0) { // has scrolled
				Image upar = Image.createImage("/up.png");
				gc.drawImage(upar, super.getWidth() / 2, 50,
						Graphics.BOTTOM | Graphics.HCENTER); // Up arrow
			}

			// The down arrow shows while more lines remain than fit. This is the same limit
			// keyPressed applies to scrolling down.
			if (scrollOffset < lineCount - visibleLines) {
				Image downar = Image.createImage("/down.png");
				gc.drawImage(downar, super.getWidth() / 2, super.getHeight(),
						Graphics.BOTTOM | Graphics.HCENTER); // Down arrow
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops menu music, ends the loop, asks the midlet to clean up, and then tells MIDP it has
	 * finished.
	 */
	private void exitGame() {
		stopMenuMusic();
		try {
			running = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// A MIDletStateChangeException is only printed, and notifyDestroyed runs anyway.
			midlet.destroyApp(false);
		} catch (MIDletStateChangeException e1) {
			e1.printStackTrace();
		}
		midlet.notifyDestroyed();

	}

	/**
	 * An interruption only shortens the wait.
	 */
	private static void sleep(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Passes key releases on to GameCanvas.
	 */
	protected final void keyReleased(int k) {
		super.keyReleased(k);
		if (!paused) {
			if (lastGameAction != Canvas.UP && lastGameAction != Canvas.DOWN
					&& lastGameAction != Canvas.LEFT) {
			}
		}
	}

	/**
	 * Handles swipes during play and the game-over restart tap on any screen.
	 */
	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		// Ignored while paused or during the death animation, as with the other movement input.
		if (!paused && !dying) {
			if (state == GAME_SCREEN) {
				// A swipe needs more than 20 pixels along its axis and at most touchRange across
				// it. Press (200,150) and release (150,160) gives dx 50 and dy -10, so it is a
				// left swipe. Left is checked first, then right, up and down.
				if (swipeControls) {
					// Swipe controls
					if (pressX - x > 20 && (pressY - y < touchRange)
							&& (pressY - y >= -touchRange)) {
						// left
						if (playerCol > 0) {
							// The same transforms as the keys and buttons: none faces left, mirror
							// right, rotate 90 up, rotate 270 down.
							player.setTransform(player.TRANS_NONE);
							playerCol--;
						}
					} else if (pressX - x < -20 && (pressY - y < touchRange)
							&& (pressY - y >= -touchRange)) {

						// right
						if (playerCol < 2) {
							player.setTransform(player.TRANS_MIRROR);
							playerCol++;
						}
					}

					else if (pressY - y > 20 && (pressX - x <= touchRange)
							&& (pressX - x >= -touchRange)) { // up
						if (playerRow > 0) {
							player.setTransform(player.TRANS_ROT90);
							playerRow--;
						}
					} else if (pressY - y < -20 && (pressX - x <= touchRange)
							&& (pressX - x >= -touchRange)) { // down
						if (playerRow < 2) {
							player.setTransform(player.TRANS_ROT270);
							playerRow++;
						}
					}
				}
			}
		}

		// A tap in the middle of the screen restarts after the game is over

		if (x > (super.getWidth() / 4)
				&& (x < (super.getWidth() - super.getWidth() / 4))
				&& (y > (super.getHeight() / 4))
				&& (y < (super.getHeight() - super.getHeight() / 4))) {
			// A tap in the central half of the screen restarts only in the game-over stop, not
			// during a user pause or the overlay.
			if (!pauseRequested && !pauseOverlay) {
				if (paused) {
					// Reset game
					resetGame();
					placeFruit();
				}
			}
		}

	}

	/**
	 * Routes taps by state: first the language picker, then the pause overlay or pause button and
	 * back button, and then a switch for the current screen.
	 */
	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		// Taps count for menu rows only in the middle half of the width.
		int buttonWidth = super.getWidth() / 2; // Define button width

		// Check if the pointer press occurs within the language buttons
		if (state == LANGUAGE_SCREEN) {
			// menuTop is the value from the last drawLanguageMenu call, which assumes six rows.
			if (x > (super.getWidth() / 2 - buttonWidth / 2)
					&& x < (super.getWidth() / 2 + buttonWidth / 2)) {

				// Each language row is a menuSpacing-high band starting at menuTop. A tap exactly
				// on a band edge, or below the drawn rows, matches no row and keeps the previous
				// selection.
				if (y >= menuTop + langCount * menuSpacing) {
				} else if (y > menuTop && y < menuTop + menuSpacing) {
					selectedLanguage = 0;
				} else if (y > menuTop + menuSpacing
						&& y < menuTop + 2 * menuSpacing) {
					selectedLanguage = 1;
				} else if (y > menuTop + 2 * menuSpacing
						&& y < menuTop + 3 * menuSpacing) {
					selectedLanguage = 2;
				} else if (y > menuTop + 3 * menuSpacing
						&& y < menuTop + 4 * menuSpacing) {
					selectedLanguage = 3;
				} else if (y > menuTop + 4 * menuSpacing
						&& y < menuTop + 5 * menuSpacing) {
					selectedLanguage = 4;
				} else if (y > menuTop + 5 * menuSpacing
						&& y < menuTop + 6 * menuSpacing) {
					selectedLanguage = 5;
				}
				// Reached for any tap inside the column, so strings load and the splash starts
				// even when no row matched.
				loadStrings(langFiles[langIndexes[selectedLanguage]]);
				state = SPLASH_SCREEN;
			}

		}
		// While the overlay is shown, the bottom-left 30-pixel corner resumes and the bottom-right
		// corner exits.
		if (pauseOverlay) {
			// startTimer does nothing once the timer exists, so resuming keeps the original
			// schedule.
			if (state == GAME_SCREEN && x <= 30 && y >= super.getHeight() - 30
					&& paused) {
				// Resume game
				startTimer();
				menuMusicStarted = 0;
				paused = false;

				pauseRequested = false;
				pauseOverlay = false;
				pauseButton.setFrame(0);

			} else if (x >= super.getWidth() - 30 && y >= super.getHeight() - 30) {
				// Exit game
				exitGame();
			}

			// Repeats the corner tests using the pause button size, so a larger corner also works.
			if (state == GAME_SCREEN && x <= pauseButton.getWidth()
					&& y >= super.getHeight() - pauseButton.getHeight()
					&& paused) {
				// Resume game
				startTimer();
				menuMusicStarted = 0;
				paused = false;
				pauseRequested = false;
				pauseOverlay = false;
				pauseButton.setFrame(0);

			} else if (x >= super.getWidth() - pauseButton.getWidth()
					&& y >= super.getHeight() - pauseButton.getHeight()) {
				// Exit game
				exitGame();
			}

		} else {

			// The pause button in the top-right corner toggles pause. pausePressCount counts
			// its presses and those of '*', and every second press resumes.
			if (x >= super.getWidth() - pauseButton.getWidth()
					&& y <= pauseButton.getHeight() && !gameOver
					&& !pauseOverlay) {
				// The first press pauses and shows the pressed frame. The second resumes and
				// resets the count. '*' in keyPressed shares this counter.
				pausePressCount++;

				if (pausePressCount == 1) {
					paused = true;
					pauseRequested = true;
					pauseButton.setFrame(1);
					drawPaused();
				} else {
					pauseButton.setFrame(0);
					pausePressCount = 0;
					pauseRequested = false;
					paused = false;
				}

			} else if (x >= super.getWidth() - backImage.getWidth()
					&& y >= super.getHeight() - backImage.getHeight()
					&& state == GAME_SCREEN && !gameOver && !pauseOverlay) {
				// Leaving a round through the back button saves the best score and releases the
				// death-sound player before going to the menu.
				saveBestScore();// Save current best score to local storage
				stopDieMusic();
				state = MENU_SCREEN;
				menuMusicStarted = 0;

				repaint();
			}
		}

		switch (state) {

		case CONTROL_SELECT_SCREEN:
			// Upper half selects on-screen buttons, lower half swipes
			if (y < super.getHeight() / 2) {
				// A tap exactly on the half-height line keeps the previous choice. Any tap then
				// starts the round.
				swipeControls = false;
			} else if (y > super.getHeight() / 2) {
				swipeControls = true;
			}
			// state becomes GAME_SCREEN only after the reset and the first fruit placement, so run
			// never handles a half-built round.
			resetting = 1;
			stopMenuMusic();
			resetGame();
			placeFruit();
			state = GAME_SCREEN;
			break;

		case HELP_SCREEN:
			// The bottom-right back button returns to the menu.
			if (x >= super.getWidth() - backImage.getWidth()
					&& y >= super.getHeight() - backImage.getHeight()) {
				// Set back button state to pressed
				state = MENU_SCREEN;
				repaint();
			}
			// Taps in the top third or bottom third of a central band act as KEY_NUM2 or KEY_NUM8,
			// reusing the scroll logic in keyPressed.
			if (x >= super.getWidth() / 2 - 2 * rightImage.getWidth()
					&& x <= super.getWidth() / 2 + 2 * rightImage.getWidth()
					&& y <= super.getHeight() / 3) {
				keyPressed(Canvas.KEY_NUM2);
			}
			if (x >= super.getWidth() / 2 - 2 * rightImage.getWidth()
					&& x <= super.getWidth() / 2 + 2 * rightImage.getWidth()
					&& y >= 2 * super.getHeight() / 3) {
				keyPressed(Canvas.KEY_NUM8);
			}

			return;

		case HIGH_SCORE:
			if (x >= super.getWidth() - backImage.getWidth()
					&& y >= super.getHeight() - backImage.getHeight()) {
				// Set back button state to pressed
				state = MENU_SCREEN;
				repaint();
			}
			if (x >= super.getWidth() / 2 - 2 * rightImage.getWidth()
					&& x <= super.getWidth() / 2 + 2 * rightImage.getWidth()
					&& y <= super.getHeight() / 3) {
				keyPressed(Canvas.KEY_NUM2);
			}
			if (x >= super.getWidth() / 2 - 2 * rightImage.getWidth()
					&& x <= super.getWidth() / 2 + 2 * rightImage.getWidth()
					&& y >= 2 * super.getHeight() / 3) {
				keyPressed(Canvas.KEY_NUM8);
			}

			return;

		case OPTION_SCREEN:

			// The back corner returns to the menu. Bands at the right and left of the middle
			// height act as KEY_NUM6 and KEY_NUM4 to raise or lower the volume.
			if (x >= super.getWidth() - backImage.getWidth()
					&& y >= super.getHeight() - backImage.getHeight()) {
				state = MENU_SCREEN;
				break;
			} else if (x >= super.getWidth() - 3 * rightImage.getWidth()
					&& y >= super.getHeight() / 2 - 3 * rightImage.getHeight()
					&& y <= super.getHeight() / 2 + 3 * rightImage.getHeight()) {
				keyPressed(Canvas.KEY_NUM6);
				return;
			} else if (x <= 3 * rightImage.getWidth()
					&& y >= super.getHeight() / 2 - 3 * rightImage.getHeight()
					&& y <= super.getHeight() / 2 + 3 * rightImage.getHeight()) {
				keyPressed(Canvas.KEY_NUM4);
				return;
			}

			return;

		case MENU_SCREEN:
			// Rows are bands menuSpacing high starting at the menuTop painted by the menu. On a
			// 320-high screen, y 170 lies in the first band (158–185) and selects item 1.
			if (x > (super.getWidth() / 2 - buttonWidth / 2)
					&& x < (super.getWidth() / 2 + buttonWidth / 2)) {

				if (y > menuTop && y < menuTop + menuSpacing)
					menuSelection = 1;
				else if (y > menuTop + menuSpacing
						&& y < menuTop + 2 * menuSpacing)
					menuSelection = 2;
				else if (y > menuTop + 2 * menuSpacing
						&& y < menuTop + 3 * menuSpacing)
					menuSelection = 3;
				else if (y > menuTop + 3 * menuSpacing
						&& y < menuTop + 4 * menuSpacing)
					menuSelection = 4;
				else if (y > menuTop + 4 * menuSpacing
						&& y < menuTop + 5 * menuSpacing)
					menuSelection = 5;

				// A tap in the column that misses every band opens the item selected last.
				state = menuSelection;
				scrollOffset = 0;
				// Choosing the control screen stops menu music. The round itself is reset only
				// after the control choice.
				if (state == CONTROL_SELECT_SCREEN) {
					resetting = 1; // set resetting to 1 before resetGame()
					stopMenuMusic();
					repaint();
				}
			}
			repaint();
			return;

		case GAME_SCREEN:
			if (!paused && !dying) {
				// Stored for pointerReleased to measure a swipe.
				pressX = x;
				pressY = y;

				// Hit boxes match the cross drawn in drawGame, for example up is x in (w, 2w] and
				// y in [H-3h, H-2h].
				if (!swipeControls) { // on screen buttons
					if (x > upArrowImage.getWidth()
							&& x <= 2 * upArrowImage.getWidth()
							&& y >= super.getHeight() - 3
									* upArrowImage.getHeight()
							&& y <= super.getHeight() - 2
									* upArrowImage.getHeight()) {
						if (playerRow > 0) {
							player.setTransform(player.TRANS_ROT90);
							playerRow--;
						}
					} else if (x > downArrowImage.getWidth()
							&& x <= 2 * downArrowImage.getWidth()
							&& y >= super.getHeight() - 1
									* downArrowImage.getHeight()) {
						if (playerRow < 2) {
							player.setTransform(player.TRANS_ROT270);
							playerRow++;
						}
					} else if (x <= 1 * leftArrowImage.getWidth()
							&& y >= super.getHeight() - 2
									* leftArrowImage.getHeight()
							&& y <= super.getHeight() - 1
									* leftArrowImage.getHeight()) {
						// The left button spans x from 0 to one arrow width, in the middle row of
						// the cross.
						if (playerCol > 0) {
							player.setTransform(player.TRANS_NONE);
							playerCol--;
						}
					} else if (x > 2 * rightArrowImage.getWidth()
							&& x <= 3 * rightArrowImage.getWidth()
							&& y >= super.getHeight() - 2
									* rightArrowImage.getHeight()
							&& y <= super.getHeight() - 1
									* rightArrowImage.getHeight()) {
						// The right button spans the third arrow-width column, in the same row as
						// left.
						if (playerCol < 2) {
							player.setTransform(player.TRANS_MIRROR);
							playerCol++;
						}
					}
				}
			}
			// Returns without the final repaint, because the game loop draws every frame itself.
			return; // Prevent overwriting input handling
		}
		repaint();
	}

	/**
	 * Handles keys by state. The language picker and the pause and overlay handling run first,
	 * then a switch for the current screen.
	 */
	protected final void keyPressed(int k) {
		super.keyPressed(k);
		// Saved for the screen handlers below.
		lastGameAction = getGameAction(k);
		// language menu state
		if (state == LANGUAGE_SCREEN) {
			if (lastGameAction == Canvas.DOWN) {
				// Move down the language list
				if (selectedLanguage > langCount - 2) {
					// Wraps from the last language to the first. With three languages, index 2
					// becomes 0.
					selectedLanguage = 0; // Loop back to the first language
				} else {
					selectedLanguage++;
				}
			}

			if (lastGameAction == Canvas.UP) {
				// Move up the language list
				selectedLanguage--;
				if (selectedLanguage < 0) {
					selectedLanguage = langCount - 1; // Loop to last
																// language
				}
			}

			// FIRE loads the highlighted language and starts the splash screens.
			if (lastGameAction == Canvas.FIRE) { // FIRE key used to select
				// Load selected language and move to splash screen
				loadStrings(langFiles[langIndexes[selectedLanguage]]);
				state = SPLASH_SCREEN;
			}
		}
		// --- Pause overlay handling ---
		if (pauseOverlay) {
			// Resume game from overlay with '*'
			if (state == GAME_SCREEN && k == Canvas.KEY_STAR && paused) {
				// '*' resumes from the overlay with the same steps as the resume corner tap.
				startTimer();
				menuMusicStarted = 0;
				paused = false;
				pauseRequested = false;
				pauseOverlay = false;
			}

			// Exit game from overlay with '#'
			else if (k == '#') {
				// '#' exits from the overlay in any state.
				exitGame();
			}
		}

	
		// Toggle pause with '*'
		else {
			// The '*' pause toggle shares pausePressCount with the pause button, so a press of
			// either one resumes after the other paused.
			if (k == '*' && !gameOver && !pauseOverlay) {
				pausePressCount++;

				// First press pauses the game
				if (pausePressCount == 1) {
					paused = true;
					pauseRequested = true;
					drawPaused();
				}
				// Second press resumes the game
				else {
					pausePressCount = 0;
					pauseRequested = false;
					paused = false;
				}
			}
			// Exit to menu if '#' is pressed during gameplay
			else if (k == '#' && state == GAME_SCREEN) {
				// Same exit path as the back button: save, release the death sound and go to the
				// menu.
				saveBestScore(); // Save current best score before exiting
				stopDieMusic();
				state = MENU_SCREEN;
				menuMusicStarted = 0;
				repaint();
			}

		}

		switch (state) {

		case CONTROL_SELECT_SCREEN:
			// Only FIRE or 5 starts a round from the control screen, keeping the choice already in
			// swipeControls.
			if (lastGameAction != Canvas.FIRE && k != Canvas.KEY_NUM5) {
				return;
			}
			resetting = 1;
			resetGame();
			placeFruit();
			state = GAME_SCREEN;
			return;

		case HELP_SCREEN:
			// FIRE, 5 or '#' return to the menu. The scroll checks below still run for this key.
			if (lastGameAction == Canvas.FIRE || k == Canvas.KEY_NUM5
					|| k == Canvas.KEY_POUND) {
				// Back to the menu
				state = MENU_SCREEN;
				repaint();
			}

			if (lastGameAction == Canvas.UP || k == Canvas.KEY_NUM2) {
				// Moves back one line only while scrollOffset and visibleLines are both positive.
				if (scrollOffset * visibleLines > 0) {
					scrollOffset--;
				}
				return;
			}
			// Scrolls forward one line while more lines remain than fit, the same limit used for
			// the down arrow.
			if ((lastGameAction == Canvas.DOWN || k == Canvas.KEY_NUM8)
					&& scrollOffset < lineCount - visibleLines) {
				scrollOffset++;
			}
			return;

		case HIGH_SCORE:
			if (lastGameAction == Canvas.FIRE || k == Canvas.KEY_NUM5
					|| k == Canvas.KEY_POUND) {
				// Back to the menu
				state = MENU_SCREEN;
				repaint();
			}

			if (lastGameAction == Canvas.UP || k == Canvas.KEY_NUM2) {
				if (scrollOffset * visibleLines > 0) {
					scrollOffset--;
				}
				return;
			}
			if ((lastGameAction == Canvas.DOWN || k == Canvas.KEY_NUM8)
					&& scrollOffset < lineCount - visibleLines) {
				scrollOffset++;
			}
			return;

		case OPTION_SCREEN:
			if (lastGameAction == Canvas.FIRE || k == Canvas.KEY_NUM5
					|| k == Canvas.KEY_POUND) {
				// Back to the menu
				state = MENU_SCREEN;
				repaint();
			}

			if (lastGameAction == Canvas.LEFT || k == Canvas.KEY_NUM4) {
				// Lower the volume
				if (volumeLevel > 0) {
					// Applies the new level to each player that still exists, since stopped
					// players are set to null while their controls stay referenced.
					volumeLevel--;
					if (menuPlayer != null) {
						menuVolume.setLevel(volumeLevel * 20);
					}
					if (dieMusicPlayer != null) {
						dieVolume.setLevel(volumeLevel * 20);
					}
					if (eatMusicPlayer != null) {
						eatVolume.setLevel(volumeLevel * 20);
					}
				}
				// Level 0 turns sound off, so the resume methods stop their players.
				if (volumeLevel == 0) {
					soundOn = false;
				}
				state = OPTION_SCREEN;
				menuMusicStarted = 0;
			} else if (lastGameAction == Canvas.RIGHT || k == Canvas.KEY_NUM6) {
				// Raise the volume
				if (volumeLevel < 5) {
					// Any raise turns sound back on, even from level 0.
					soundOn = true;
					volumeLevel++;
					if (menuPlayer != null) {
						menuVolume.setLevel(volumeLevel * 20);
					}
					if (dieMusicPlayer != null) {
						dieVolume.setLevel(volumeLevel * 20);
					}
					if (eatMusicPlayer != null) {
						eatVolume.setLevel(volumeLevel * 20);
					}
				}
				state = OPTION_SCREEN;
			} else {
				return;
			}
			break;

		case MENU_SCREEN:
			// Up and down wrap between items 1 and 5. FIRE or 5 switches state to the selected
			// item.
			if ((lastGameAction == Canvas.DOWN) || (k == Canvas.KEY_NUM8)) {
				// Move down the menu
				if (menuSelection < 5) {
					menuSelection++;
				} else {
					menuSelection = 1;
				}
			}
			if ((lastGameAction == Canvas.UP) || (k == Canvas.KEY_NUM2)) {
				// Move up the menu
				if (menuSelection > 1) {
					menuSelection--;
				} else {
					menuSelection = 5;
				}
			}
			if ((lastGameAction == Canvas.FIRE) || (k == Canvas.KEY_NUM5)) {
				// Select the current menu option
				state = menuSelection;
				scrollOffset = 0;
				if (state == CONTROL_SELECT_SCREEN) {
					resetting = 1; // set resetting to 1 before resetGame()
					stopMenuMusic();
					repaint();
				}
			}
			repaint();
			return; // Prevent overwriting input handling

		case GAME_SCREEN:
			// Arrow keys move one cell and clamp at the grid edges, and are ignored while paused
			// or dying.
			if (!paused && !dying) {
				if (lastGameAction == Canvas.UP) { // UP
					if (playerRow > 0) {
						player.setTransform(player.TRANS_ROT90);
						playerRow--;
					}
				} else if (lastGameAction == Canvas.DOWN) { // DOWN
					if (playerRow < 2) {
						player.setTransform(player.TRANS_ROT270);
						playerRow++;
					}
				}

				else if (lastGameAction == Canvas.LEFT) { // LEFT
					if (playerCol > 0) {
						player.setTransform(player.TRANS_NONE);
						playerCol--;
					}
				} else if (lastGameAction == Canvas.RIGHT) { // RIGHT
					if (playerCol < 2) {
						player.setTransform(player.TRANS_MIRROR);
						playerCol++;
					}
				}
			}

			// FIRE restarts when the game is over

			if (lastGameAction == Canvas.FIRE && paused && !pauseRequested
					&& !pauseOverlay) {

				// Reset game
				resetGame();
				// FIRE restarts only in the game-over stop, when paused is set without a user
				// pause or the overlay.
				placeFruit();
			}
			return;

		}
		repaint();
	}

	private void startTimer() {
		// Creates the single timer and task on the first call only, then runs the task every 100
		// ms starting at once.
		if (timer == null) {
			timer = new Timer();
			gameTask = new GameTask(this);
			timer.schedule(gameTask, 0, 100);
		}
	}
}
