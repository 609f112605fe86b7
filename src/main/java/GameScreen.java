/*
 * Runs a MIDP game canvas with its own thread that updates and repaints at most about once every
 * 20 ms, dispatching each frame by screenMode to the splash, menu, play and help handlers. A state
 * change is split across two updateState calls: exitState runs on the old mode, screenMode
 * switches, and enterState runs on the next frame, with paint showing a checkerboard and progress
 * bar in between. Key events become bit masks in the static KEY_ fields, and KEY_PRESSED is
 * cleared after each update. A small stack of soft key states set through keyPush and popKey
 * decides which corner arrows paint draws. In play, sprites are added and removed through queues
 * that update applies before moving, colliding and following them with the camera.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	/**
	 * When set, playerUpdate restarts the track at end of media instead of releasing it.
	 */
	public static boolean loop_sound;
	public static boolean sound_enable;
	/**
	 * -1 means no track to resume; playerUpdate sets it back to -1 when a non-looping track ends.
	 */
	public static int prev_sound = -1;
	public static Player player;

	/**
	 * Acts only on END_OF_MEDIA and only while the static player is non-null; any exception thrown
	 * here is swallowed.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Inside this method the name player refers to the parameter, so the player that
			// raised the event is the one restarted or released.
			if(GameScreen.player!=null&&event.equals(PlayerListener.END_OF_MEDIA)) {
				if(loop_sound) {
					player.start();
				} else {
					prev_sound=-1;
					player.stop();
					player.deallocate();
				}
			}
		}
		catch(Exception e) {}
	}

	/**
	 * screenMode values; enterPlayState also passes the value 5 to keyPush as a soft key state.
	 */
	static final byte STATE_SPLASH_SCREEN = 1, STATE_MAIN_MENU = 2, STATE_PLAY = 3, STATE_INSTRUCTIONS = 4, STATE_HELP_ABOUT = 5;

	public static TwinSpin midlet;
	/**
	 * The instance built last, used by static helpers such as spinner_add to repaint.
	 */
	public static GameScreen controller;
	public Thread thread;

	/**
	 * width and height are the whole canvas; SCREEN_W and SCREEN_H are the viewport, which addx
	 * and addy centre inside it.
	 */
	public static int width;
	public static int height;
	public static int addx;
	public static int addy;
	public static int SCREEN_W;
	public static int SCREEN_H;
	public static int centerX;
	public static int centerY;
	public static int SCREEN_HALF_W;
	public static int SCREEN_HALF_H;

	// set while the application is hidden
	public boolean paused;
	// set while the pause screen is shown
	public boolean pauseScreen;

	public static long lastTime;
	/**
	 * Frame time in ticks of 1/1024 s, clamped to 1..127 by run; elapsed sums it over frames that
	 * reach updateState.
	 */
	public static int delta;
	public static int elapsed;
	public static int counter;

	/**
	 * While set, paint shows only errorText and run waits for key 0x10 or 0x20 to exit.
	 */
	public static boolean showing_error;
	public static String errorText;
	public static boolean app_exit;

	public byte screenMode = STATE_SPLASH_SCREEN;
	// non-zero while a state is being entered
	public byte transitionState;
	// loading screen shown until the first state is entered
	public boolean splashic = true;

	/**
	 * Level picked in the new-game menu, kept in 0..23 and reset to 0 when play ends.
	 */
	public int cheat_v;

	/**
	 * Progress bar: spinner_n counts from 0 up to spinner_m, which spinner_set makes one less than
	 * the step count.
	 */
	public static boolean spinner_en;
	public static int spinner_n;
	public static int spinner_m;
	public static int syncProgressBar_x;
	public static int syncProgressBar_y;
	public static int syncProgressBar_width;

	public Background scenery;

	/**
	 * World units moved per tick in camera mode 2.
	 */
	public static int cameraSpeed = 600;

	/**
	 * Which corner arrow images paint draws; set by setState from the current soft key state.
	 */
	public static boolean KEY_STATE_LEFT;
	public static boolean KEY_STATE_RIGHT;
	/**
	 * KEY_DOWN holds keys now held, KEY_PRESSED keys pressed since the last frame, and
	 * KEY_RELEASED also collects presses until clearAllKeys or enterPlayState clears it.
	 */
	public static int KEY_DOWN;
	public static int KEY_PRESSED;
	public static int KEY_RELEASED;

	public int reserved;
	public byte menuMode;

	/**
	 * Up to 8 earlier soft key states; key_input_0 is the current one and softKeyState the one
	 * last applied by setState.
	 */
	public static byte[] undo_stack = new byte[8];
	public static int undo_n_keys;
	public static byte key_input_0;
	public static byte softKeyState;

	public static int curSoundSet = -1;
	public static int p_max;

	public static final Font font = GameConfig.smallFont;

	/**
	 * How many entries of pk have been matched in a row.
	 */
	private int cheat_top = 0;
	/**
	 * The MIDP key codes for '*' (42) and '#' (35); this twelve-key order unlocks the level
	 * choice.
	 */
	private static final int[] pk = new int[] {
		42,
		35,
		42,
		42,
		35,
		35,
		42,
		42,
		42,
		35,
		35,
		35
	};

	public String[] mainMenuItems;
	public String[] optionsItems;
	public String[] toneMenuItems;
	public String[] soundMenuItems;
	public String[] localeMenuItems;
	public String[] cheatMenuItems;

	/**
	 * 0 main menu, 1 options, 2 sound level, 3 vibration, 4 language, 5 new game or continue.
	 */
	public static int menuID = 0;
	/**
	 * Offset of the checkerboard in drawSharks, advanced once per paint.
	 */
	private int scrollPos;
	private boolean enableCheat = false;
	/**
	 * Set inside createMenu when a sub-menu closes; its shared exit pushes state 6 and clears it.
	 */
	boolean pendingExit = false;

	/**
	 * 0 snaps to the target, 1 halves the distance each update, 2 moves at cameraSpeed per tick.
	 */
	protected int CAMERA_MODE = 0;
	/**
	 * Camera target, recorded by setCameraTargetX/Y and applied in updateCamera.
	 */
	private int pendingX = 1000000;
	private int pendingY = 1000000;
	public int cameraX = 1000000;
	public int cameraY = 1000000;
	protected int activeCount;
	protected int total;
	/**
	 * objects is updated and drawn in order; the two queues hold changes made during a frame until
	 * update applies them at the start of the next.
	 */
	protected Vector objects = new Vector();
	protected Vector addedObjects = new Vector();
	protected Vector removedObjects = new Vector();

	/**
	 * Sets MenuRenderer.isChinese when the current language code starts with "zh".
	 */
	public static void checkJpURL() {
		char[] m;
		MenuRenderer.isChinese=(m=GameConfig.LANGUAGE_CODES[GameConfig.language].toCharArray())[0]=='z'&&m[1]=='h';
	}

	// selects the first known locale that prefixes the device locale
	public static boolean detectSystemLanguage() {
		boolean notFound=true;
		String locale;
		if ((locale=System.getProperty("microedition.locale"))!=null) {
			char[] a=locale.toCharArray();
			// The first entry of GameConfig.LANGUAGE_CODES that is a prefix of the device locale wins.
			// false is returned when the property is missing or nothing matches.
			for (int z=0;z<GameConfig.LANGUAGE_CODES.length;++z) {
				char[] n=GameConfig.LANGUAGE_CODES[z].toCharArray();
				// The length check keeps the comparison inside the device locale; for example
				// "en-US" matches a code "en" after two equal characters.
				if (a.length>=n.length) {
					int m;
					// Stops at the first differing character, so m reaching n.length means the
					// whole code is a prefix.
					for (m=0;m<n.length&&a[m]==n[m];m++) {}
					if (m>=n.length) {
						notFound=false;
						GameConfig.language=(byte)z;
						checkJpURL();
						break;
					}
				}
			}
		}
		return !notFound;
	}

	/**
	 * Creates the game canvas
	 *
	 * @param midlet the application
	 */
	public GameScreen(TwinSpin midlet) {
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);
		setFullScreenMode(true);

		// set GameScreen instance
		GameScreen.controller = this;
		GameScreen.midlet = midlet;

		// screen height and width
		width = getWidth();
		height = getHeight();

		// pauseGame and resumeGame do nothing while app_exit is set.
		setExit(false);

		errorText = null;
		showing_error = false;

		// The viewport starts as the whole canvas, so addx and addy are 0.
		setViewport(width, height);

		// apply default settings if none were loaded
		if (!GameHelper.loadRecord()) {
			// Defaults apply only when no record loaded; languageInvalid makes enterOptions open
			// the language menu first.
			if (!detectSystemLanguage()) {
				// get language preference from user
				GameConfig.languageInvalid = true;
			}
			// set default sound options
			GameConfig.soundLevel = 0;
			GameConfig.vibratorEnabled = true;
		}

		// Run again because loadRecord may have set the language.
		checkJpURL();

		//	Reset key state
		KEY_STATE_LEFT = false;
		KEY_STATE_RIGHT = false;

		// Writes whichever settings were loaded or defaulted.
		GameHelper.saveRecord();
	}

	/**
	 * Centres a w by h viewport; with width 240 and w 200, addx is (240-200)>>1 = 20 and centerX
	 * 20+100 = 120, since the shift binds looser than the minus.
	 */
	public final void setViewport(int w, int h) {
		SCREEN_W=w;
		SCREEN_H=h;
		SCREEN_HALF_W=SCREEN_W>>1;
		SCREEN_HALF_H=SCREEN_H>>1;

		addx=width-SCREEN_W>>1;
		addy=height-SCREEN_H>>1;

		centerX=addx+SCREEN_HALF_W;
		centerY=addy+SCREEN_HALF_H;

		// sync bar dimensions with new width and height
		syncProgressBar();
	}

	/**
	 * The bar spans width-16 centred on centerX, getMessageH pixels above the bottom; width 240
	 * gives a 224 px bar at x = 120-112 = 8.
	 */
	public static void syncProgressBar() {
		syncProgressBar_width = width - 16;
		syncProgressBar_x = centerX - (syncProgressBar_width>>1);
		syncProgressBar_y = height - getMessageH();
	}

	public static int getMessageH() {
		return 15;
	}

	/**
	 * Resets the viewport to the whole new canvas.
	 */
	protected void sizeChanged(int w, int h) {
		width  = w;
		height = h;

		setViewport(w, h);
	}

	public static void resetUndo() {
		// clear key history
		for(int i=0; i < undo_stack.length; ++i) {
			undo_stack[i] = 0;
		}
		undo_n_keys = 0;
		key_input_0 = 0;
	}

	/**
	 * Saves the current state on the stack and makes key current; zero, a state already on the
	 * stack, or a full stack of 8 is not saved. With current 6, keyPush(7) stores 6 and popKey
	 * later restores it.
	 */
	public static void keyPush(byte key) {
		if (key_input_0!=0) {
			boolean poll=false;
			// Scans from the top entry down to index 0 for the current state.
			for (int i=undo_n_keys-1<0?0:undo_n_keys-1;i >= 0; --i) {
				if (undo_stack[i]==key_input_0) {
					poll = true;
					break;
				}
			}
			if (undo_n_keys < 8 && !poll)
				undo_stack[undo_n_keys++] = key_input_0;
		}
		key_input_0 = key;
	}

	/**
	 * pop last keystroke from undo stack
	 */
	public static boolean popKey() {
		if(undo_n_keys > 0) {
			key_input_0 = undo_stack[--undo_n_keys];
			undo_stack[undo_n_keys] = 0;
			return true;
		}
		else if(key_input_0 != 0) {
			key_input_0 = 0;
			return true;
		}
		return false;
	}

	public static void clearSoftKeys() {
		KEY_STATE_LEFT = false;
		KEY_STATE_RIGHT = false;
		softKeyState = 0;
	}

	/**
	 * States 2, 3, 6 and 8 show both arrows, 4 and 5 only the right, 7 only the left; other values
	 * leave the flags as they are, and run calls clearSoftKeys first so both end up off.
	 */
	public static void setState(byte state) {
		switch(state) {
		case 2:
		case 3:
		case 6:
		case 8:
			KEY_STATE_LEFT = true;
			KEY_STATE_RIGHT = true;
			break;
		case 4:
		case 5:
			KEY_STATE_LEFT = false;
			KEY_STATE_RIGHT = true;
			break;
		case 7:
			KEY_STATE_LEFT = true;
			KEY_STATE_RIGHT = false;
			break;
		default:
			break;
		}
		softKeyState = state;
	}

	public static void setExit(boolean exit) {
		app_exit=exit;
	}

	/**
	 * Keeps prev_sound across stopMusic so the resume branch of run can restart the same track,
	 * and pushes state 7 for the pause screen.
	 */
	public final synchronized void pauseGame() {
		if(!app_exit&&!pauseScreen) {
			clearAllKeys();
			paused = true;
			pauseScreen = true;
			int s=prev_sound;
			GameHelper.stopMusic();
			prev_sound=s;
			GameHelper.stopVibrate();
			keyPush((byte) 7);
		}
	}

	/**
	 * Only clears paused; pauseScreen stays set until run sees key 0x10 or 0x20.
	 */
	public final synchronized void resumeGame() {
		if(!app_exit) {
			System.out.println(GameConfig.musicOn);
			System.out.println("resume");
			System.out.println("resume");
			clearAllKeys();
			paused = false;
		}
	}

	/**
	 * Starts a new Thread
	 */
	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Destroy Thread
	 */
	public final void stopThread() {
		// run ends its loop after the current frame and then calls exitGame; paint draws nothing
		// while thread is null.
		thread = null;
	}

	/**
	 * For n = 7 the bar runs from 0 to 6 steps.
	 */
	public static void spinner_set(int n) {
		spinner_en = true;
		spinner_n = 0;
		spinner_m = n - 1;
	}

	/**
	 * Repaints just the bar strip and waits for it, so progress shows while the caller keeps this
	 * thread busy loading.
	 */
	public static void spinner_add() {
		if(spinner_n < spinner_m)
			++spinner_n;
		controller.repaint(syncProgressBar_x, syncProgressBar_y, syncProgressBar_width, 3);
		controller.serviceRepaints();
	}

	public static void hideSpinner() {
		spinner_en = false;
	}

	/**
	 * STATE_INSTRUCTIONS draws nothing.
	 */
	public final synchronized void renderState(Graphics f) {
		switch(screenMode) {
		case STATE_SPLASH_SCREEN:
			renderSplashScreen(f);
			break;

		case STATE_MAIN_MENU:
			renderMenu(f);
			break;

		case STATE_PLAY:
			renderPlay(f);
			break;

		case STATE_INSTRUCTIONS:
			break;

		case STATE_HELP_ABOUT:
			renderHelpAbout(f);
			break;
		}
	}

	/**
	 * Order matters: the error screen replaces everything, then the pause text, the loading text,
	 * the state view when no transition is under way, or the checkerboard during a transition with
	 * a bar, and the arrows last.
	 */
	public void paint(Graphics f) {
		if (thread==null) return;
		f.setClip(0, 0, width, height);
		f.setFont(font);

		if(showing_error) {
			GameConfig.drawBackground(f, 0, 0, 0);
			GameHelper.drawText(f, errorText, 0, 0, 0xFF, 0xFF, 0xFF, 0);
			return;
		}

		if(pauseScreen) {
			String s = GameHelper.pickString(GameConfig.PAUSE_LABELS);
			GameConfig.drawBackground(f, 0, 0, 0);
			GameHelper.drawCenteredText(f, s, centerX, centerY - GameHelper.getFontHeight(f.getFont()) / 2, 0xFF, 0xFF, 0xFF, 0);
		}
		else {
			if(splashic) {
				String s = GameHelper.pickString(GameConfig.PLEASE_WAIT_TEXTS);
				GameConfig.drawBackground(f, 0, 255, 255);
				GameHelper.drawCenteredText(f, s, centerX, centerY - GameHelper.getFontHeight(f.getFont()) / 2, 0x00, 0x00, 0x00, 0);
			}
			else if (transitionState==0&&!pauseScreen)
				renderState(f);
			else if(spinner_en) {
				GameConfig.drawBackground(f, 255, 255, 255);
				drawSharks(f);
			}

			/**
			 * Progress Bar
			 */
			if(spinner_en) {
				GameHelper.setGraphicsColor(f, 0x427A00);
				f.fillRect(syncProgressBar_x, syncProgressBar_y, syncProgressBar_width, 3);
				GameHelper.setGraphicsColor(f, 0xCD1D04);
				// The filled part is spinner_n/spinner_m of the bar minus 2; a 224 px bar at step
				// 3 of 6 fills 3*224/6-2 = 110 px.
				f.fillRect(syncProgressBar_x + 1, syncProgressBar_y + 1, spinner_n * syncProgressBar_width / spinner_m - 2, 1);
			}
		}

		/**
		 * Quick play controls (Left and Right arrow)
		 */
		f.setClip(0, 0, width, height);

		// Image 52 holds both arrows stacked; the bottom-left clip is half its height and the
		// image top sits at the clip top, so the upper half shows.
		if (KEY_STATE_LEFT && !spinner_en) {
			Image qp = GameConfig.images[52];
			int qp_w = qp.getWidth();
			int qp_h = qp.getHeight();
			f.setClip(0, height-(qp_h>>1), qp_w, qp_h>>1);
			f.drawImage(qp, 0, height-(qp_h>>1), 0);
		}

		if(KEY_STATE_RIGHT && !spinner_en) {
			Image qp = GameConfig.images[52];
			int qp_w = qp.getWidth();
			int qp_h = qp.getHeight();
			f.setClip(width-qp_w, height-(qp_h>>1), qp_w, qp_h>>1);
			// Here the image is drawn a full height up, so the same-sized clip shows its lower
			// half.
			f.drawImage(qp, width-qp_w, height-qp_h, 0);
		}
	}

	public void run() {
		while(thread != null) {
			// elapsed ticks since the last frame, 1024 per second
			long t1 = System.currentTimeMillis();
			// 33 ms gives 33*1024/1000 = 33 ticks; 200 ms gives 204 and is clamped to 127.
			delta = (int) ((t1 - lastTime) * 1024L / 1000L);
			if(delta < 1)
				delta = 1;
			else if(delta > 127)
				delta = 127;

			// reset timer
			lastTime = t1;
			// Key 0x10 or 0x20 leaves the error screen by exiting the application.
			if(showing_error) {
				if((KEY_PRESSED & 0x10) != 0 || (KEY_PRESSED & 0x20) != 0)
					midlet.exitGame();
			}
			else if(pauseScreen) {
				// check for input to resume
				if((KEY_PRESSED & 0x10) != 0 || (KEY_PRESSED & 0x20) != 0) {
					// pop instruction state
					popKey();

					// clear key buffer
					clearAllKeys();

					// resume game
					pauseScreen = false;

					// if there is a sound to play
					if(prev_sound != -1) {
						// restart the track
						GameHelper.playMusic(prev_sound, sound_enable);
					}
				}
			}
			else {
				// An exception from any state ends normal updates and shows its text.
				try {
					updateState();
				}
				catch(Exception e) {
					showing_error = true;
					errorText = e.toString();
				}

				elapsed += delta;
			}

			// Cleared after the update so each press counts for one update only.
			KEY_PRESSED = 0;

			// switch soft key state only when no progress bar is shown
			if(softKeyState != key_input_0 && !spinner_en) {
				clearSoftKeys();
				setState(key_input_0);
				softKeyState = key_input_0;
			}

			// request for repainting
			repaint(0, 0, width, height);

			// wait for repaint completion
			serviceRepaints();

			// Yields until at least 20 ms have passed since the frame began.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - t1 < 20L);
		}
		// Reached when stopThread nulls the thread.
		midlet.exitGame();
	}

	protected void hideNotify() {
		pauseGame();
	}

	protected void showNotify() {
		resumeGame();
	}

	/**
	 * The same mask is ORed into all three key fields; unmapped codes give 0 and change nothing.
	 */
	protected void keyPressed(int keyCode) {
		nColor(keyCode);
		int m;
		if((m = getKey(keyCode)) != 0) {
			KEY_DOWN |= m;
			KEY_PRESSED |= m;
			KEY_RELEASED |= m;
		}
	}

	// tracks the cheat key sequence on the splash screen and main menu
	private void nColor(int keyCode) {
		// Every key seen on the splash screen, the main menu or the new-game menu either advances
		// the match or resets it to 0. Completing it sets enableCheat only on the main menu but
		// saves the record in either case; the next key then resets the count.
		if (screenMode==STATE_SPLASH_SCREEN||screenMode==STATE_MAIN_MENU&&menuID==0||screenMode==STATE_MAIN_MENU&&menuID==5) {
			if(cheat_top >= 0&&cheat_top<pk.length&&keyCode == pk[cheat_top]) {
				cheat_top++;
				if(cheat_top == pk.length) {
					if(screenMode == STATE_MAIN_MENU)
						enableCheat = true;
					GameHelper.saveRecord();
				}
			} else
				cheat_top = 0;
		}
	}

	protected void keyReleased(int keyCode) {
		KEY_DOWN &= ~getKey(keyCode);
	}

	/**
	 * Codes -21 and -22 give 0x20 and 0x40 and skip getGameAction; digit, '*' and '#' keys get
	 * their own bits and may also gain a direction or fire bit when the device maps them to a game
	 * action.
	 */
	public final int getKey(int keyCode) {
		int m = 0;
		boolean flag = false;
		switch (keyCode) {
			case -22:
				flag=true;
				m=0x0040;
				break;
			case -21:
				flag=true;
				m=0x0020;
				break;
			case 35:
				m=0x0100;
				break;
			case 42:
				m=0x0080;
				break;
			case 48:
				m=0x0200;
				break;
			case 49:
				m=0x0400;
				break;
			case 50:
				m=0x0800;
				break;
			case 51:
				m=0x1000;
				break;
			case 52:
				m=0x2000;
				break;
			case 53:
				m=0x4000;
				break;
			case 54:
				m=0x8000;
				break;
			case 55:
				m=0x010000;
				break;
			case 56:
				m=0x020000;
				break;
			case 57:
				m=0x040000;
				break;
			default:
				break;
		}
		if(!flag) {
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					m|=0x01;
					break;
				case Canvas.LEFT:
					m|=0x04;
					break;
				case Canvas.RIGHT:
					m|=0x08;
					break;
				case Canvas.DOWN:
					m|=0x02;
					break;
				case Canvas.FIRE:
					m|=0x10;
					break;
			}
		}
		return m;
	}

	public static void clearAllKeys() {
		KEY_RELEASED = 0;
		KEY_DOWN = 0;
		KEY_PRESSED = 0;
	}

	/**
	 * A non-zero next state runs exitState for the old mode, switches screenMode and sets
	 * transitionState; the following call runs enterState for the new mode. Because splashic
	 * starts true, the first call enters the splash state without exiting anything.
	 */
	public final synchronized void updateState() {
		if(!splashic && transitionState == 0) {
			byte next = 0;
			switch(screenMode) {
				case STATE_SPLASH_SCREEN:
					next = defaultTransition();
					break;
				case STATE_MAIN_MENU:
					next = createMenu();
					clearAllKeys();
					break;
				case STATE_PLAY:
					next = updateGame();
					break;
				case STATE_INSTRUCTIONS:
					next = updateInstructions();
					break;
				case STATE_HELP_ABOUT:
					next = updateHelpAbout();
					break;
				default:
					break;
			}
			if(next != 0) {
				transitionState = 1;
				exitState();
				screenMode = next;
			}
			return;
		}
		enterState();
		transitionState = 0;
		splashic = false;
	}

	/**
	 * Keys are cleared so presses made while a state loads are not carried into it.
	 */
	public final void enterState() {
		switch(screenMode) {
			case STATE_SPLASH_SCREEN:
				initMenu();
				break;
			case STATE_MAIN_MENU:
				enterOptions();
				break;
			case STATE_PLAY:
				enterPlayState();
				break;
			case STATE_HELP_ABOUT:
				enterHelpAbout();
				break;
			default:
				break;
		}
		clearAllKeys();
	}

	/**
	 * Asks for a collection after the old state released its resources.
	 */
	public final void exitState() {
		switch(screenMode) {
			case STATE_SPLASH_SCREEN:
				onStart();
				break;
			case STATE_MAIN_MENU:
				exitOptions();
				break;
			case STATE_PLAY:
				exitPlayState();
				break;
			case STATE_HELP_ABOUT:
				exitHelpAbout();
				break;
			default:
				break;
		}
		System.gc();
	}

	/**
	 * Paints the loading text first, then loads image 52, the arrow image paint uses, and sets the
	 * MenuRenderer colours.
	 */
	public void initMenu() {
		repaint(0, 0, width, height);
		// wait for repaint completion
		serviceRepaints();

		// display progress dialog
		spinner_set(7);

		GameHelper.loadImage(52);
		hideSpinner();

		counter = 0;

		GameHelper.resetTextColor(100, 100, 100);

		// set padding
		MenuRenderer.marginX = 5; MenuRenderer.marginY = 5;

		// set color scheme
		MenuRenderer.textRed = 0xFF; MenuRenderer.textGreen = 0xFF; MenuRenderer.textBlue = 0xFF;
		MenuRenderer.borderRed = 0x64; MenuRenderer.borderGreen = 0x64; MenuRenderer.borderBlue = 0x64;
		MenuRenderer.titleRed = 0xFF; MenuRenderer.titleGreen = 0x00; MenuRenderer.titleBlue = 0x00;
		MenuRenderer.selectedRed = 0xFF; MenuRenderer.selectedGreen = 0xFF; MenuRenderer.selectedBlue = 0x00;
	}

	/**
	 * Hook for subclasses; the splash draws nothing here.
	 */
	public void renderSplashScreen(Graphics f) {
	}

	public void onStart() {
	}

	/**
	 * Returning 0 keeps the splash state; a non-zero state makes updateState move to it.
	 */
	public byte defaultTransition() {
		return 0;
	}

	/**
	 * Opens a list in the viewport; style 5 is used for the language list, 0 elsewhere.
	 */
	public static void pushFont(String[] ui, int style) {
		MenuRenderer.listStyle = style;

		MenuRenderer.showList(ui,
				addx,
				addy,
				SCREEN_W,
				SCREEN_H,
				1,
				font,
				0xFF, 0xFF, 0xFF,
				0,
				true
				);
	}

	/**
	 * Opens paged text in the viewport with list style 0.
	 */
	public static void showTextMenu(String[] ui) {
		MenuRenderer.listStyle = 0;

		MenuRenderer.showText(ui,
				addx,
				addy,
				SCREEN_W,
				SCREEN_H,
				7,
				font,
				0xFF, 0xFF, 0xFF,
				0,
				true
				);
	}

	/**
	 * Rebuilds the item arrays so labels follow the current language.
	 */
	public final void reloadMenus() {
		releaseMenus();
		loadMenuItems();
	}

	/**
	 * The order matches the indices handleMenuAction tests, 0 Play to 5 Quit.
	 */
	public String[] createMainMenuItems() {
		final String items[] = {
			GameHelper.pickString(GameConfig.PLAY_LABELS),
			GameHelper.pickString(GameConfig.SCORES_LABELS),
			GameHelper.pickString(GameConfig.OPTIONS_LABELS),
			GameHelper.pickString(GameConfig.HELP_LABELS),
			GameHelper.pickString(GameConfig.CREDITS_LABELS),
			GameHelper.pickString(GameConfig.QUIT_LABELS),
		};

		return items;
	}

	/**
	 * Each list is copied into a fresh array of its own size; cheatMenuItems[0] is later rewritten
	 * with the level number.
	 */
	public void loadMenuItems() {
		// set menu strings
		String[] items = createMainMenuItems();
		mainMenuItems = new String[items.length];
		for(int i=0; i < items.length; ++i)
			mainMenuItems[i] = items[i];

		items = new String[] {
			GameHelper.pickString(GameConfig.SOUND_LABELS),
			GameHelper.pickString(GameConfig.VIBRATOR_LABELS),
			GameHelper.pickString(GameConfig.LANGUAGE_LABELS),
			GameHelper.pickString(GameConfig.RESET_GAME_LABELS),
		};
		optionsItems = new String[items.length];
		for(int i=0; i < items.length; ++i)
			optionsItems[i] = items[i];

		items = new String[] {
			GameHelper.pickString(GameConfig.OFF_LABELS),
			GameHelper.pickString(GameConfig.LOW_LABELS),
			GameHelper.pickString(GameConfig.NORMAL_LABELS),
		};
		toneMenuItems = new String[items.length];
		for(int i=0; i < items.length; ++i)
			toneMenuItems[i] = items[i];

		items = new String[] {
			GameHelper.pickString(GameConfig.OFF_LABELS),
			GameHelper.pickString(GameConfig.ON_LABELS),
		};
		soundMenuItems = new String[items.length];
		for(int i=0; i < items.length; ++i)
			soundMenuItems[i] = items[i];

		items = new String[] {
			GameHelper.pickString(GameConfig.NEW_GAME_LABELS),
			null
		};
		cheatMenuItems = new String[items.length];
		for(int i=0; i < items.length; ++i)
			cheatMenuItems[i] = items[i];
	}

	/**
	 * localeMenuItems is kept here; exitOptions clears it.
	 */
	public final void releaseMenus() {
		mainMenuItems = null;
		optionsItems = null;
		toneMenuItems = null;
		soundMenuItems = null;
		cheatMenuItems = null;

		System.gc();
	}

	/**
	 * Highlights and checks the current language.
	 */
	public final void openLocaleMenu() {
		menuID = 4;
		pushFont(localeMenuItems, 5);
		MenuRenderer.setPage(GameConfig.language);
		MenuRenderer.checkedIndex = GameConfig.language;
	}

	/**
	 * On a first run with no detected language the language list opens with state 7;
	 * languageInvalid stays set, so the main menu is skipped until a language is chosen.
	 */
	public void enterOptions() {
		loadMenuItems();

		menuMode = 0;

		// load language names
		localeMenuItems = new String[GameConfig.LANGUAGE_NAMES.length];
		for(int i=0; i < GameConfig.LANGUAGE_NAMES.length; ++i) {
			localeMenuItems[i] = GameConfig.LANGUAGE_NAMES[i];
		}

		if(GameConfig.languageInvalid) {
			// choose the language
			openLocaleMenu();
			keyPush((byte) 7);
		}

		if(!GameConfig.languageInvalid) {
			// display menu
			pushFont(mainMenuItems, 0);
			menuID = 0;
			keyPush((byte) 6);
		}
	}

	/**
	 * Pops the state pushed on entry and clears the whole stack.
	 */
	public void exitOptions() {
		// pop instruction state
		popKey();

		// reset menu drawing state
		MenuRenderer.stopMenu();

		releaseMenus();

		localeMenuItems = null;

		// stop sound
		GameHelper.stopMusic();

		// clear undo stack
		resetUndo();
	}

	/**
	 * menuMode 1 is the quit prompt, 2 a text page and 3 the reset prompt, all on black; 0 draws
	 * the list over the checkerboard.
	 */
	public void renderMenu(Graphics f) {
		switch(menuMode) {
			case 1:
			case 2:
			case 3:
				GameConfig.drawBackground(f, 0, 0, 0);
				MenuRenderer.drawIcon(f);
				break;

			default:
				GameConfig.drawBackground(f, 255, 255, 255);
				drawSharks(f);
				MenuRenderer.drawMenu(f);
				break;
		}
	}

	// scrolling checkerboard background
	public final void drawSharks(Graphics f) {
		// Tiles are a third of the canvas width; with width 240 they are 80 px, and the 5 by 5
		// grid starts 80 px up and left, shifted by scrollPos, which wraps at 80 so the drift
		// repeats.
		int h = getWidth()/3;
		scrollPos=(scrollPos+1)%h;

		for(int i=0; i<5; ++i)
			for(int j=0; j<5; ++j) {
				if((i+j)%2==0)
					GameHelper.setGraphicsColor(f, 0x80CA28);
				else
					GameHelper.setGraphicsColor(f, 0x58A200);
				f.fillRect(scrollPos-h+i*h, scrollPos-h+j*h, h, h);
			}
	}

	/**
	 * Returning false makes Play start a new game straight away.
	 */
	public boolean hasSavedGame() {
		return false;
	}

	/**
	 * Returns the next state, or -1 to stay in the menu; text pages push their soft key state
	 * here.
	 */
	public final byte handleMenuAction(int selectedItem) {
		byte softKeys;
		switch(selectedItem) {
			case 0:
				if(hasSavedGame()) {
					menuID = 5;
					MenuRenderer.stopMenu();
					pushFont(cheatMenuItems, 0);
					MenuRenderer.setPage(1);
					return -1;
				}
				onNewGame();
				return STATE_PLAY;

			case 1: {
				// high score table, '=' separates lines
				String s = GameHelper.pickString(GameConfig.SCORES_LABELS) + '=' + '=';
				String[] ranks = {
					GameHelper.pickString(GameConfig.FIRST_LABELS),
					GameHelper.pickString(GameConfig.SECOND_LABELS),
					GameHelper.pickString(GameConfig.THIRD_LABELS)
				};
				for(int i=0; i < 3; ++i)
					s = s + "" + ranks[i] + "  " + GameConfig.highScores[i] + '=';
				String[] text = wrap(s, SCREEN_W, font);
				menuMode = 2;
				showTextMenu(text);
				softKeys = 7;
				break;
			}

			case 2:
				menuID = 1;
				MenuRenderer.stopMenu();
				pushFont(optionsItems, 0);
				return -1;

			case 3: {
				String[] text = wrap(GameHelper.pickString(GameConfig.HOW_TO_PLAY_TEXTS), SCREEN_W - 40, font);
				menuMode = 2;
				showTextMenu(text);
				softKeys = 7;
				break;
			}

			case 4:
				return STATE_HELP_ABOUT;

			case 5: {
				String[] text = wrap(GameHelper.pickString(GameConfig.QUIT_CONFIRM_TEXTS), SCREEN_W - 50, font);
				menuMode = 1;
				showTextMenu(text);
				softKeys = 2;
				break;
			}

			default:
				return -1;
		}
		keyPush(softKeys);
		return -1;
	}

	void onNewGame() {
	}

	void onLoadGame() {
	}

	/**
	 * The labelled switch lets inner cases leave with break menu to the shared exit; the plain
	 * breaks in sub-menus 2, 3 and 4 fall through to the code that returns to the options list.
	 */
	public byte createMenu() {
		menu: switch(menuMode) {
			case 1:
				// exit confirmation
				MenuRenderer.updateMenu(KEY_PRESSED, delta);
				// Neither 0x20 nor 0x10 was pressed, so only 0x40 can act, returning to the menu;
				// otherwise the application exits.
				if((KEY_PRESSED & 0x20) == 0 && (KEY_PRESSED & 0x10) == 0) {
					if((KEY_PRESSED & 0x40) != 0) {
						popKey();
						MenuRenderer.resetMenu();
						menuMode = 0;
						keyPush((byte) 6);
					}
					break;
				}
				midlet.exitGame();
				break;

			case 2:
				MenuRenderer.updateMenu(KEY_PRESSED, delta);
				if((KEY_PRESSED & 0x20) == 0 && (KEY_PRESSED & 0x10) == 0) {
					break;
				}
				popKey();
				MenuRenderer.resetMenu();
				menuMode = 0;
				keyPush((byte) 6);
				break;

			case 3:
				// reset confirmation
				MenuRenderer.updateMenu(KEY_PRESSED, delta);
				// 0x40 cancels and 0x10 or 0x20 resets scores and rebuilds the options list; both
				// close the prompt through pendingExit.
				if((KEY_PRESSED & 0x20) == 0 && (KEY_PRESSED & 0x10) == 0) {
					if((KEY_PRESSED & 0x40) != 0) {
						pendingExit = true;
					}
				}
				else {
					GameConfig.resetScores();
					MenuRenderer.stopMenu();
					pendingExit = true;
					reloadMenus();
					pushFont(optionsItems, 0);
				}
				if(pendingExit) {
					popKey();
					MenuRenderer.resetMenu();
					menuMode = 0;
				}
				break;

			default: {
				// Starts menu music when it is on and no player exists.
				if(GameConfig.musicOn && player == null) {
					GameHelper.loadResource(79);
					GameHelper.playMusic(79, true);
				}

				// -1 means nothing was chosen this frame.
				int selectedItem = MenuRenderer.pickItem(KEY_PRESSED, delta);
				int selection;
				switch(menuID) {
					case 0: {
						// On the main menu 0x40 moves the cursor to the last item, Quit, rather
						// than leaving.
						if((KEY_PRESSED & 0x0040)!=0) {
							MenuRenderer.setPage(mainMenuItems.length - 1);
							break menu;
						}
						byte next;
						if((next = handleMenuAction(selectedItem)) >= 0)
							return next;
						break menu;
					}

					case 1: {
						// options menu
						if((KEY_PRESSED & 0x0040)!=0) {
							menuID = 0;
							MenuRenderer.stopMenu();
							pushFont(mainMenuItems, 0);
							MenuRenderer.setPage(2);
							break menu;
						}
						byte softKeys;
						switch(selectedItem) {
							case 0: {
								menuID = 2;
								MenuRenderer.stopMenu();
								pushFont(toneMenuItems, 0);
								// Off is row 0, and each sound level is one row lower; level 1
								// selects row 2.
								int sound_idx = 0;
								if(GameConfig.musicOn)
									sound_idx = GameConfig.soundLevel + 1;
								MenuRenderer.setPage(sound_idx);
								softKeys = 6;
								break;
							}

							case 1: {
								menuID = 3;
								MenuRenderer.stopMenu();
								pushFont(soundMenuItems, 0);
								int vibrateIndex;
								MenuRenderer.setPage(vibrateIndex = GameConfig.vibratorEnabled ? 1 : 0);
								MenuRenderer.checkedIndex = vibrateIndex;
								softKeys = 6;
								break;
							}

							case 2:
								openLocaleMenu();
								softKeys = 6;
								break;

							case 3: {
								String[] text = wrap(GameHelper.pickString(GameConfig.DELETE_SAVES_PROMPTS), SCREEN_W - 40, font);
								menuMode = 3;
								showTextMenu(text);
								softKeys = 2;
								break;
							}

							default:
								break menu;
						}
						keyPush(softKeys);
						break menu;
					}

					case 2:
						// check sound menu selection
						if((KEY_PRESSED & 0x0040)!=0) {
							// cancel menu
							keyPush((byte) 6);
							pendingExit = true;
						}
						else if(selectedItem != -1) {
							// exit with changes
							pendingExit = true;

							// disable sound
							if(selectedItem == 0)
								GameConfig.musicOn = false;

							// enable sound, set tone index
							else {
								GameConfig.musicOn = true;
								// Row 2 gives level 1, row 1 level 0.
								GameConfig.soundLevel = (byte)(selectedItem - 1);
							}

							GameHelper.saveRecord();

							// turn music on or off
							if(GameConfig.musicOn)
								GameHelper.playMusic(79, true);
							else
								GameHelper.stopMusic();
						}

						// selection puts the options cursor back on the Sound row.
						if(pendingExit) {
							// pop instruction state
							popKey();
							MenuRenderer.stopMenu();
							pushFont(optionsItems, 0);
							selection = 0;
							break;
						}
						break menu;

					case 3:
						// check vibrate menu selection
						if((KEY_PRESSED & 0x0040)!=0) {
							// cancel menu
							pendingExit = true;
						}
						else if(selectedItem != -1) {
							// exit with changes
							pendingExit = true;
							GameConfig.vibratorEnabled = (selectedItem != 0);

							GameHelper.saveRecord();
						}

						if(pendingExit) {
							// A 1000 vibration confirms that vibration is on.
							if(GameConfig.vibratorEnabled)
								GameHelper.vibrate(1000);
							else
								GameHelper.stopVibrate();

							// pop instruction state
							popKey();
							MenuRenderer.stopMenu();
							pushFont(optionsItems, 0);
							selection = 1;
							break;
						}
						break menu;

					case 4:
						// check locale menu selection
						if(!GameConfig.languageInvalid && (KEY_PRESSED & 0x0040)!=0) {
							// cancel menu
							pendingExit = true;
						}
						else if(selectedItem != -1) {
							pendingExit = true;
							GameConfig.language = (byte)selectedItem;
							checkJpURL();

							GameHelper.saveRecord();

							// a locale change may have occurred, therefore reload menus
							reloadMenus();
						}

						if(pendingExit) {
							// pop instruction state
							popKey();

							MenuRenderer.stopMenu();

							// After the first-run choice the main menu opens instead of the
							// options list.
							if(!GameConfig.languageInvalid) {
								pushFont(optionsItems, 0);
								selection = 2;
								break;
							}

							// on first run, continue to the main menu
							GameConfig.languageInvalid = false;
							pushFont(mainMenuItems, 0);
							menuID = 0;
							keyPush((byte) 6);
						}
						break menu;

					case 5:
						// new game / continue menu
						if((KEY_PRESSED & 0x0040)!=0) {
							menuID = 0;
							MenuRenderer.stopMenu();
							pushFont(mainMenuItems, 0);
							MenuRenderer.setPage(0);
							break menu;
						}
						// Left and right step the level with wrap-around, and the label shows it
						// one-based; from 0, left gives 23 and the label ends "--24".
						if(enableCheat&&(KEY_PRESSED & 0x0004)!=0) {
							cheat_v--;
							if(cheat_v < 0)
								cheat_v=23;
							cheatMenuItems[0] = GameHelper.pickString(GameConfig.NEW_GAME_LABELS) + "--" + (cheat_v + 1);
							break menu;
						}
						if(enableCheat&&(KEY_PRESSED & 0x0008)!=0) {
							cheat_v++;
							if(cheat_v>23)
								cheat_v=0;
							cheatMenuItems[0] = GameHelper.pickString(GameConfig.NEW_GAME_LABELS) + "--" + (cheat_v + 1);
							break menu;
						}
						// Row 0 starts a new game, any other row loads one; spinner_en makes paint
						// show the bar during the transition.
						if(selectedItem != -1) {
							if(selectedItem == 0) {
								onNewGame();
								spinner_en = true;
								return STATE_PLAY;
							}
							onLoadGame();
							spinner_en = true;
							return STATE_PLAY;
						}
						break menu;

					default:
						break menu;
				}

				// back to the options menu
				MenuRenderer.setPage(selection);
				menuID = 1;
				break;
			}
		}

		// global exit point
		if(pendingExit)
			keyPush((byte) 6);
		pendingExit=false;
		return 0;
	}

	/**
	 * The bar is sized to the sprite frame count while the frames load; state 5 is pushed only
	 * when not resuming from a pause.
	 */
	public void enterPlayState() {
		spinner_set(GameConfig.spriteFrames.length);
		for(int i=0; i < GameConfig.spriteFrames.length; ++i) {
			GameHelper.loadImage(GameConfig.spriteFrames[i]);
		}
		hideSpinner();

		menuMode = 0;
		scenery = new Background();

		if(!paused)
			keyPush(STATE_HELP_ABOUT);

		KEY_RELEASED = 0;
	}

	/**
	 * Pops the state pushed on entry and unloads the same frames enterPlayState loaded.
	 */
	public void exitPlayState() {
		// pop instruction state
		popKey();

		// unload current scene
		for(int i=0; i < GameConfig.spriteFrames.length; ++i) {
			GameHelper.unloadImage(GameConfig.spriteFrames[i]);
		}

		cheat_v = 0;
	}

	/**
	 * menuMode 1 is the quit prompt opened by updateGame.
	 */
	public void renderPlay(Graphics f) {
		if(menuMode == 1) {
			GameConfig.drawBackground(f, 0, 0, 0);
			MenuRenderer.drawIcon(f);
			return;
		}
		drawGame(f);
	}

	public final void drawGame(Graphics f) {
		// The scene is drawn first, then sprites in list order, then the overlay hook.
		scenery.drawScene(f);
		Enumeration e = objects.elements();
		while(e.hasMoreElements()) {
			((Sprite) e.nextElement()).renderAnimation(f, elapsed, delta);
		}
		drawOverlay(f);
	}

	public void drawOverlay(Graphics f) {
	}

	public final byte updateGame() {
		if(menuMode == 1) {
			// quit confirmation
			MenuRenderer.updateMenu(KEY_PRESSED, delta);
			// 0x40 closes the prompt and restores state 5; 0x10 or 0x20 returns to the main menu
			// with menu music.
			if((KEY_PRESSED & 0x20) == 0 && (KEY_PRESSED & 0x10) == 0) {
				if((KEY_PRESSED & 0x40) != 0) {
					popKey();
					MenuRenderer.resetMenu();
					menuMode = 0;
					keyPush((byte) 5);
				}
				return 0;
			}
			popKey();
			MenuRenderer.resetMenu();
			GameHelper.playMusic(79, true);
			resetUndo();
			keyPush((byte) 6);
			return STATE_MAIN_MENU;
		}

		// While GameScreen2.current.state2 is 5, key 0x40 does not open the quit prompt, and 0x20
		// returns to the menu.
		if(GameScreen2.current.state2 != 5 && (KEY_PRESSED & 0x0040)!=0) {
			String[] res = wrap(getStatusString(), SCREEN_W - 56, font);
			menuMode = 1;
			showTextMenu(res);
			keyPush((byte) 2);
		}

		if(GameScreen2.current.state2 == 5 && (KEY_PRESSED & 0x0020)!=0) {
			popKey();
			MenuRenderer.resetMenu();
			GameHelper.playMusic(79, true);
			resetUndo();
			keyPush((byte) 6);
			return STATE_MAIN_MENU;
		}

		return update();
	}

	public String getStatusString() {
		return GameHelper.pickString(GameConfig.BACK_TO_MENU_TEXTS) + " " + GameHelper.pickString(GameConfig.SAVE_CONFIRM_TEXTS);
	}

	/**
	 * Pending adds and removes are applied first so the lists stay fixed while every later step
	 * iterates them.
	 */
	public byte update() {
		addPendingObjects();
		removePendingObjects();
		updateObjects(elapsed, delta);
		checkCollisions(elapsed, delta);
		moveObjects(elapsed, delta);
		updateCamera();
		return 0;
	}

	public static byte updateInstructions() {
		return 0;
	}

	/**
	 * The state 7 pushed here is popped by exitHelpAbout.
	 */
	public static void enterHelpAbout() {
		showTextMenu(wrap(GameHelper.pickString(GameConfig.CREDITS_TEXTS), SCREEN_W, font));
		keyPush((byte) 7);
	}

	public static void exitHelpAbout() {
		popKey();
		MenuRenderer.resetMenu();
	}

	public static void renderHelpAbout(Graphics f) {
		GameConfig.drawBackground(f, 0, 0, 0);
		MenuRenderer.drawIcon(f);
	}

	/**
	 * Key 0x10 or 0x20 returns to the main menu and restarts its music.
	 */
	public static byte updateHelpAbout() {
		MenuRenderer.updateMenu(KEY_PRESSED, delta);
		if((KEY_PRESSED & 0x20) == 0 && (KEY_PRESSED & 0x10) == 0) {
			return 0;
		}
		GameHelper.playMusic(79, true);
		return STATE_MAIN_MENU;
	}

	// conversions between world and screen coordinates
	public final int toScreenX(int x) {
		// GameConfig.baseTimer is in world units per pixel, and the camera sits at the screen centre.
		// With scale 16 and cameraX 1000, world x 1320 maps to width/2 + 20. Division truncates
		// toward zero.
		return getWidth() / 2 + (x - cameraX) / GameConfig.baseTimer;
	}

	public final int toScreenY(int y) {
		return getHeight() / 2 + (y - cameraY) / GameConfig.baseTimer;
	}

	/**
	 * Inverse of toScreenX: with width 240, scale 16 and cameraX 1000, screen x 140 gives
	 * 16*20+1000 = 1320; the remainder dropped by toScreenX is not recovered.
	 */
	public final int toWorldX(int x) {
		return GameConfig.baseTimer * (x - getWidth() / 2) + cameraX;
	}

	public final int toWorldY(int y) {
		return GameConfig.baseTimer * (y - getHeight() / 2) + cameraY;
	}

	public static int toScreenLength(int length) {
		return length / GameConfig.baseTimer;
	}

	public static int toWorldLength(int length) {
		return length * GameConfig.baseTimer;
	}

	/**
	 * Only records the target; updateCamera moves the camera on the next update.
	 */
	public final void setCameraTargetX(Sprite obj) {
		pendingX = obj.getX();
	}

	public final void setCameraTargetY(Sprite obj) {
		pendingY = obj.getY();
	}

	public final void decrementActive() {
		activeCount--;
	}

	public final void incrementActive() {
		activeCount++;
	}

	public final void addToTotal(int amount) {
		total += amount;
	}

	/**
	 * A sprite already active is refused; others wait in the queue until the next update.
	 */
	public final boolean addObject(Sprite obj) {
		if(obj.isActive()) {
			return false;
		}
		addedObjects.addElement(obj);
		return true;
	}

	/**
	 * Queued; a sprite not in objects at that point is dropped without being deactivated.
	 */
	public final void removeObject(Sprite obj) {
		removedObjects.addElement(obj);
	}

	protected final void addPendingObjects() {
		Enumeration e = addedObjects.elements();
		while(e.hasMoreElements()) {
			Sprite obj;
			// layer 0 objects are drawn first
			if((obj = (Sprite) e.nextElement()).getAngle() == 0) {
				objects.insertElementAt(obj, 0);
			} else {
				objects.addElement(obj);
			}
			obj.activate();
		}
		addedObjects.removeAllElements();
	}

	protected final void removePendingObjects() {
		Enumeration e = removedObjects.elements();
		while(e.hasMoreElements()) {
			Sprite obj = (Sprite) e.nextElement();
			if(objects.removeElement(obj)) {
				obj.deactivate();
			}
		}
		removedObjects.removeAllElements();
	}

	/**
	 * Queues and removes every object, then discards pending adds without activating them.
	 */
	protected final void removeAllObjects() {
		Enumeration e = objects.elements();
		while(e.hasMoreElements()) {
			removeObject((Sprite) e.nextElement());
		}
		removePendingObjects();
		addedObjects.removeAllElements();
	}

	/**
	 * Receives elapsed and delta from update.
	 */
	protected final void updateObjects(long time, long step) {
		Enumeration e = objects.elements();
		while(e.hasMoreElements()) {
			((Sprite) e.nextElement()).move(time, step);
		}
	}

	protected void updateCamera() {
		switch(CAMERA_MODE) {
			case 1:
				// Halves the distance each update: target 2000 from 1000 gives 1500, then 1750.
				cameraX = (pendingX + cameraX) / 2;
				cameraY = (pendingY + cameraY) / 2;
				break;
			case 2: {
				int dirX = pendingX - cameraX > 0 ? 1 : -1;
				// With delta 20 and speed 600 the step is 12000 units; an overshoot snaps to the
				// target, which also covers an equal target whose direction comes out as -1.
				cameraX += dirX * (delta * cameraSpeed);
				if((pendingX - cameraX) * dirX < 0) {
					cameraX = pendingX;
				}
				int dirY = pendingY - cameraY > 0 ? 1 : -1;
				cameraY += dirY * (delta * cameraSpeed);
				if((pendingY - cameraY) * dirY < 0) {
					cameraY = pendingY;
				}
				break;
			}
			default:
				cameraX = pendingX;
				cameraY = pendingY;
				break;
		}
	}

	/**
	 * Only sprites reporting isStatic move with the tiles.
	 */
	private void moveObjects(long time, long step) {
		Enumeration e = objects.elements();
		while(e.hasMoreElements()) {
			Sprite obj;
			if((obj = (Sprite) e.nextElement()).isStatic()) {
				obj.moveWithTiles(step);
			}
		}
	}

	/**
	 * Checks each ordered pair whose first sprite isEnemy, so two enemies are visited twice; onHit
	 * runs only when both checkCollision and resolveCollision return true, and only for the
	 * collectable side.
	 */
	private void checkCollisions(long time, long step) {
		Enumeration e = objects.elements();
		while(e.hasMoreElements()) {
			Sprite obj;
			if((obj = (Sprite) e.nextElement()).isEnemy()) {
				Enumeration e1 = objects.elements();
				while(e1.hasMoreElements()) {
					Sprite other;
					if((other = (Sprite) e1.nextElement()) != obj && obj.checkCollision(other) && obj.resolveCollision(other)) {
						if(obj.isCollectable()) {
							obj.onHit(other, time, step);
						}
						if(other.isCollectable()) {
							other.onHit(obj, time, step);
						}
					}
				}
			}
		}
	}

	// value going from min to max and back once per period
	public static int triangleWave(long time, long period, int min, int max) {
		// Period 100, min 0, max 10: time 30 gives 30*10*2/100 = 6, time 70 folds to phase 30 and
		// also gives 6, time 50 gives 10.
		if(period == 0L) {
			return min;
		}
		long phase;
		if((phase = time % period) > period / 2L) {
			phase = period - phase;
		}
		return (int) (phase * (max - min) * 2L / period) + min;
	}

	/**
	 * Keeps three scores in descending order: inserting 400 into 500, 300, 100 gives 500, 400,
	 * 300; a score equal to an entry goes below it.
	 */
	public static void insertHighScore(int score) {
		for(int i = 0; i < 3; i++) {
			if(score > GameConfig.highScores[i]) {
				System.arraycopy(GameConfig.highScores, i, GameConfig.highScores, i + 1, 3 - i - 1);
				GameConfig.highScores[i] = score;
				return;
			}
		}
	}

	/**
	 * Returns the index of the last space at or before s, or -1 when there is none.
	 */
	public static int findSpace(String str, Font font, int s, int peak) {
		for (int z=s;z>=0;--z) {
			char n;
			if ((n=str.charAt(z))==' ')
				return z;
			font.charWidth(n);
		}
		return -1;
	}

	// splits text into lines no wider than w; '=' forces a line break
	public static String[] wrap(String txt, int w, Font font) {
		// p holds line starts and p1 line ends, exclusive, doubled in size when full.
		int[] p = new int[8];
		int[] p1 = new int[8];
		int n = 0, m = 0, a = 0;
		GameHelper.getStringWidth(font, " ");
		int i;
		for(i = 0;i < txt.length();i++) {
			char c = txt.charAt(i);
			int w1 = font.charWidth(c);
			if(c=='=') {
				// A '=' right after another '=' makes an empty line: "A==B" gives "A", "" and "B".
				p[n] = i - 1 >= 0 && txt.charAt(i - 1) != '=' ? a : i;
				p1[n] = i;
				a = i + 1;
				n++;
				m = 0;
			} else {
				int a1;
				// Once the width passes w, the line breaks at the last space after the line start.
				// The width count then starts from the text already on the new line. With no such
				// space the line keeps growing.
				if ((m += w1)>w&&(a1=findSpace(txt,font,i,0))!=-1&&a1>a) {
					p[n] = a;
					p1[n] = a1;
					a = a1 + 1;
					// The width count restarts with the text already moved to the new line.
					m = font.substringWidth(txt, a, i + 1 - a);
					n++;
				}
			}
			// Growing as soon as n reaches the length keeps a slot free for the final line added
			// after the loop.
			if(n >= p.length) {
				int[] p3 = new int[p.length<<1];
				int[] p4 = new int[p.length<<1];
				for(int i1 = 0;i1 < p.length;i1++) {
					p3[i1] = p[i1];
					p4[i1] = p1[i1];
				}
				p = p3;
				p1 = p4;
			}
		}
		if(i == txt.length()) {
			// Text after the last break becomes the last line; text ending in '=' ends with an
			// empty line.
			p[n] = a;
			p1[n] = i;
			n++;
		}
		String[] res = new String[n];
		for(int k = 0;k < n;k++)
			res[k] = p[k] == p1[k]?"":txt.substring(p[k],p1[k]);
		return res;
	}
}
