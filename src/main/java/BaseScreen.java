/*
 * Runs a full-screen game canvas as a five-state machine driven by one background thread: run
 * measures the frame time, calls updateState, repaints and then waits until 20 ms have passed.
 * updateState works in two phases. It calls a state's entry method once after a change, and
 * afterwards its per-frame update, whose nonzero byte result triggers exitState and the switch to
 * that state. Key events are folded into static bit masks, and the pressed mask is cleared after
 * each update, while a small input-mode stack chooses which soft-key marks paint draws. Play-state
 * sprites live in one Vector that changes only through add and remove queues flushed at the start
 * of updateGameObjects.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class BaseScreen extends GameCanvas implements Runnable, PlayerListener {

    /**
     * When true, playerUpdate restarts the player at end of media instead of releasing it.
     */
    public static boolean loopMusic;
    /**
     * Passed as the loop flag when run replays musicId after a pause ends.
     */
    public static boolean resumeLoop;
    /**
     * Track to replay after a pause; -1 means none, and playerUpdate sets -1 when a non-looping
     * track ends.
     */
    public static int musicId;
    public static Player player;
    public static TwinSpin game;
    /**
     * Last constructed screen, used by static code such as tickProgress to reach repaint.
     */
    public static BaseScreen instance;
    /**
     * Loop flag for run: stopThread sets it to null, which ends the loop after the current frame,
     * and paint draws nothing while it is null.
     */
    private Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Offset of the play view inside the screen; layoutScreen centres a viewWidth by viewHeight
     * view, and since both callers pass the full screen size these come out as 0.
     */
    public static int gameX;
    public static int gameY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Set by pause and cleared by resume; enterPlay skips pushing its input mode while it is set.
     */
    private boolean pauseRequested;
    /**
     * Set by pause and cleared only in run when fire or bit 0x20 is pressed, so showNotify alone
     * does not leave the pause screen.
     */
    private boolean isPaused;
    private static long lastTimeMillis;
    /**
     * Length of the last frame in 1/1024 s, kept within 1 to 127 by run.
     */
    public static int frameDelta;
    /**
     * Sum of frameDelta over unpaused frames; passed to sprites as their time base.
     */
    public static int elapsedTime;
    public static int tickCounter;
    /**
     * When set, run only waits for fire or 0x20 to exit, and paint shows errorMessage instead of
     * the game.
     */
    public static boolean hasError;
    public static String errorMessage;
    /**
     * pause and resume do nothing while this is true; the constructor sets it false.
     */
    private static boolean initialized;
    /**
     * Current state: 1 runs initGameScreen, 2 the menus, 3 play, 4 nothing, 5 the credits text.
     */
    public byte state;
    /**
     * Nonzero between a state change and the next updateState, which then runs the new state's
     * entry method; paint skips paintState meanwhile.
     */
    private byte subState;
    /**
     * True until the first updateState runs state 1's entry method; until then paint shows the
     * wait text.
     */
    private boolean firstRun;
    public int level;
    public static boolean progressVisible;
    /**
     * Counts from 0 up to progressMax, which startProgress sets one below the step count so the
     * bar is full at the last step.
     */
    private static int progressValue;
    private static int progressMax;
    private static int barX;
    private static int barY;
    private static int barWidth;
    public Background scene;
    public static int scrollSpeed;
    private static boolean showLeftMark, showRightMark;
    /**
     * Keys currently down; keyReleased clears each key's bit.
     */
    private static int keysHeld;
    /**
     * Keys pressed since the previous frame; run zeroes it after each update, so each press acts
     * once.
     */
    public static int keysPressed;
    /**
     * Keys pressed since the last clearKeys; run does not reset it each frame.
     */
    public static int keysTapped;
    public int lastKey;
    /**
     * Overlay over the current state: 0 none, 1 a quit or leave-game prompt, 2 a text page, 3 the
     * reset prompt.
     */
    public byte menuMode;
    /**
     * Saved input modes for pushInput; once 8 are stored, a further push loses the mode it
     * replaces.
     */
    private static byte[] inputStack;
    private static int inputStackTop;
    /**
     * Active input mode; 0 means none and is never stored on the stack.
     */
    private static byte currentInput;
    /**
     * Mode the soft-key marks were last set for; run recomputes the marks when it differs from
     * currentInput.
     */
    private static byte lastInput;
    public static int savedLevel;
    public static int savedScore;
    public static final Font font;
    private String[] mainItems;
    private String[] menuItems;
    private String[] sizeItems;
    private String[] toggleItems;
    public String[] levelItems;
    public String[] quitItems;
    /**
     * List shown while menuMode is 0: 0 main, 1 options, 2 sound, 3 vibration, 4 language, 5 the
     * quitItems list.
     */
    private static int menuPage;
    private int animOffset;
    /**
     * Set when a menu page or overlay closes inside updateMenu; the end of updateMenu then pushes
     * input mode 6 and clears it.
     */
    private boolean sceneDone;
    /**
     * Camera rule in updateCamera: 1 halves the gap each frame, 2 moves at a fixed speed, any
     * other value snaps.
     */
    protected int moveMode;
    private int targetX;
    private int targetY;
    /**
     * Camera position in world units; toScreenX places it at the screen centre.
     */
    private int cameraX;
    private int cameraY;
    protected int lives;
    protected int score;
    /**
     * Live sprites in update and draw order; index 0 is drawn first, so it lies under later ones.
     */
    protected Vector objects;
    /**
     * Sprites waiting to enter or leave objects; they take effect only at the next flush in
     * updateGameObjects, not while the frame's loops walk the Vector.
     */
    private Vector addQueue;
    private Vector removeQueue;

    static {
        // musicId -1 means nothing to resume; the 8-slot stack bounds pushInput.
        musicId = -1;
        scrollSpeed = 600;
        inputStack = new byte[8];
        savedLevel = -1;
        font = GameConfig.smallFont;
        menuPage = 0;
    }

    /**
     * Sets MenuRenderer.isChinese when the current language code starts with 'z' then 'h'; each
     * code needs at least two characters for this read.
     */
    private static void checkChineseLocale() {
        final char[] cs = GameConfig.LANGUAGE_CODES[GameConfig.language].toCharArray();
        MenuRenderer.isChinese = (cs[0] == 'z' && cs[1] == 'h');
    }

    /**
     * Tests each GameConfig.LANGUAGE_CODES entry, in array order, as a prefix of the device locale
     * and takes the first hit as the language. A locale "zh-TW" would match a code "zh" or "zh-TW"
     * but not "zh-CN". Returns true only on a match; a null locale property or no match leaves the
     * language unchanged and returns false.
     */
    public static boolean detectLocale() {
        boolean bl = true;
        String string;
        if ((string = System.getProperty("microedition.locale")) != null) {
            final char[] cs = string.toCharArray();
            for (int i = 0; i < GameConfig.LANGUAGE_CODES.length; ++i) {
                final char[] cs2 = GameConfig.LANGUAGE_CODES[i].toCharArray();
                // A code longer than the locale cannot be its prefix, so it is skipped.
                if (cs.length >= cs2.length) {
                    int n;
                    // n advances while characters agree; n reaching the code length means the
                    // whole code matched.
                    for (n = 0; n < cs2.length && cs[n] == cs2[n]; ++n) {
                    }
                    if (n >= cs2.length) {
                        bl = false;
                        GameConfig.language = (byte) i;
                        checkChineseLocale();
                        break;
                    }
                }
            }
        }
        if (!bl) {
            return true;
        }
        return false;
    }

    @Override
    public void playerUpdate(final Player player, final String s, final Object o) {
        try {
            if (BaseScreen.player != null && s.equals("endOfMedia")) {
                if (BaseScreen.loopMusic) {
                    player.start();
                } else {
                    BaseScreen.musicId = -1;
                    player.stop();
                    player.deallocate();
                }
            }
        } catch (Exception ex) {
        }
    }

    public BaseScreen(final TwinSpin midlet) {
        super(false);
        // Starting in state 1 with firstRun set makes the first updateState run initGameScreen.
        this.state = 1;
        this.sceneDone = false;
        this.moveMode = 0;
        // Target and camera start at the same value, so updateCamera has nothing to move until a
        // target is set.
        this.targetX = 1000000;
        this.targetY = 1000000;
        this.cameraX = 1000000;
        this.cameraY = 1000000;
        this.objects = new Vector();
        this.addQueue = new Vector();
        this.removeQueue = new Vector();
        this.firstRun = true;
        this.setFullScreenMode(true);
        BaseScreen.instance = this;
        BaseScreen.game = midlet;
        BaseScreen.screenWidth = this.getWidth();
        BaseScreen.screenHeight = this.getHeight();
        BaseScreen.initialized = false;
        BaseScreen.errorMessage = null;
        BaseScreen.hasError = false;
        layoutScreen(screenWidth, screenHeight);
        // With no saved record, the language comes from the device locale; if that fails,
        // languageInvalid makes the menu open on the language list. Sound level 0 and vibration on
        // become defaults, and saveRecord below stores these settings.
        if (!GameHelper.loadRecord()) {
            if (!detectLocale()) {
                GameConfig.languageInvalid = true;
            }
            GameConfig.soundLevel = 0;
            GameConfig.vibratorEnabled = true;
        }
        checkChineseLocale();
        BaseScreen.showLeftMark = false;
        BaseScreen.showRightMark = false;
        GameHelper.saveRecord();
    }

    /**
     * Stores the view size and derives the offsets. The shifts apply after the subtraction, as
     * (screenWidth - viewWidth) >> 1. Example for a 240x320 screen: half sizes 120 and 160, centre
     * (120, 160), bar 224 wide at x 8 and y 302.
     */
    private static void layoutScreen(final int viewWidth, final int viewHeight) {
        BaseScreen.viewWidth = viewWidth;
        BaseScreen.viewHeight = viewHeight;
        halfWidth = BaseScreen.viewWidth >> 1;
        halfHeight = BaseScreen.viewHeight >> 1;
        BaseScreen.gameX = screenWidth - BaseScreen.viewWidth >> 1;
        BaseScreen.gameY = screenHeight - BaseScreen.viewHeight >> 1;
        BaseScreen.centerX = BaseScreen.gameX + halfWidth;
        BaseScreen.centerY = BaseScreen.gameY + halfHeight;
        BaseScreen.barWidth = screenWidth - 16;
        BaseScreen.barX = BaseScreen.centerX - (BaseScreen.barWidth >> 1);
        BaseScreen.barY = screenHeight - 18;
    }

    @Override
    protected void sizeChanged(final int w, final int h) {
        BaseScreen.screenWidth = w;
        BaseScreen.screenHeight = h;
        layoutScreen(w, h);
    }

    // Saves the current input mode on a small stack before switching to a new one.
    public static void pushInput(final byte b) {
        // Mode 0 is never saved, and when 8 modes are already stored the replaced mode is dropped
        // rather than stacked.
        if (currentInput != 0 && inputStackTop < 8) {
            inputStack[inputStackTop++] = currentInput;
        }
        currentInput = b;
    }

    /**
     * Restores the last saved mode, or falls back to 0 when the stack is empty. Returns false only
     * when already at 0 with nothing stored, so extra pops change nothing.
     */
    public static boolean popInput() {
        if (BaseScreen.inputStackTop > 0) {
            BaseScreen.currentInput = BaseScreen.inputStack[--BaseScreen.inputStackTop];
            return true;
        }
        if (BaseScreen.currentInput != 0) {
            BaseScreen.currentInput = 0;
            return true;
        }
        return false;
    }

    /**
     * Reached through hideNotify. Clears keys so a key held at hiding does not stay set, stops
     * vibration and pushes input mode 7 for the pause screen; the isPaused guard stops a second
     * hide from pushing it again.
     */
    public final synchronized void pause() {
        if (!BaseScreen.initialized && !this.isPaused) {
            BaseScreen.clearKeys();
            this.pauseRequested = true;
            this.isPaused = true;
            // The id is read before stopMusic and written back after it, so whatever stopMusic
            // does to it, run's unpause branch sees the track that was playing.
            final int musicId = BaseScreen.musicId;
            GameHelper.stopMusic();
            BaseScreen.musicId = musicId;
            GameHelper.stopVibrate();
            pushInput((byte) 7);
        }
    }

    /**
     * Only clears keys and pauseRequested; the pause screen stays until run sees fire or 0x20.
     */
    public final synchronized void resume() {
        if (!BaseScreen.initialized) {
            BaseScreen.clearKeys();
            this.pauseRequested = false;
        }
    }

    /**
     * Each call creates a new thread running run; the loop lasts while this field is non-null.
     */
    public final void startThread() {
        (this.thread = new Thread(this)).start();
    }

    /**
     * run checks the field each frame, so the loop ends after the current frame and then calls
     * exitGame.
     */
    public final void stopThread() {
        this.thread = null;
    }

    /**
     * Example: startProgress(7) sets progressMax to 6, so six tickProgress calls fill the bar and
     * later ticks keep it full.
     */
    private static void startProgress(final int progressMax) {
        BaseScreen.progressVisible = true;
        BaseScreen.progressValue = 0;
        BaseScreen.progressMax = progressMax - 1;
    }

    /**
     * Steps the bar and forces an immediate repaint of its 3-pixel strip through instance, so
     * progress shows even while the caller is still busy loading.
     */
    public static void tickProgress() {
        if (BaseScreen.progressValue < BaseScreen.progressMax) {
            ++BaseScreen.progressValue;
        }
        BaseScreen.instance.repaint(BaseScreen.barX, BaseScreen.barY, BaseScreen.barWidth, 3);
        BaseScreen.instance.serviceRepaints();
    }

    /**
     * State 1 calls drawScene and falls through to the default return; state 4 draws nothing;
     * state 5 shows the credits overlay on black.
     */
    private synchronized void paintState(final Graphics graphics) {
        switch (this.state) {
            case 1:
                this.drawScene(graphics);

            default:
                return;
            case 2:
                this.drawMenu(graphics);
                break;
            case 3:
                this.drawPlay(graphics);
                break;
            case 4:
                break;
            case 5:
                GameConfig.drawBackground(graphics, 0, 0, 0);
                MenuRenderer.drawIcon(graphics);
                break;
        }
    }

    @Override
    public void paint(final Graphics g) {
        // Nothing is drawn until startThread has set the thread.
        if (this.thread != null) {
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            g.setFont(BaseScreen.font);
            // The error screen replaces everything and returns early, skipping the soft-key marks.
            if (BaseScreen.hasError) {
                GameConfig.drawBackground(g, 0, 0, 0);
                GameHelper.drawText(g, BaseScreen.errorMessage, 0, 0, 255, 255, 255, 0);
                return;
            } else {
                if (this.isPaused) {
                    final String pickString = GameHelper.pickString(GameConfig.PAUSE_LABELS);
                    GameConfig.drawBackground(g, 0, 0, 0);
                    GameHelper.drawCenteredText(g, pickString, BaseScreen.centerX, BaseScreen.centerY - GameHelper.getFontHeight(g.getFont()) / 2, 255, 255, 255, 0);
                } else {
                    // The wait text shows until the first updateState; paintState runs only while
                    // no state change is pending.
                    if (this.firstRun) {
                        final String pickString2 = GameHelper.pickString(GameConfig.PLEASE_WAIT_TEXTS);
                        GameConfig.drawBackground(g, 0, 255, 255);
                        GameHelper.drawCenteredText(g, pickString2, BaseScreen.centerX, BaseScreen.centerY - GameHelper.getFontHeight(g.getFont()) / 2, 0, 0, 0, 0);
                    } else if (this.subState == 0 && !this.isPaused) {
                        this.paintState(g);
                    }
                    if (BaseScreen.progressVisible) {
                        GameHelper.setGraphicsColor(g, 4356608);
                        g.fillRect(BaseScreen.barX, BaseScreen.barY, BaseScreen.barWidth, 3);
                        GameHelper.setGraphicsColor(g, 13442308);
                        // Inner fill grows with progressValue: with barWidth 224 and progressMax
                        // 6, three steps give 3 * 224 / 6 - 2 = 110 pixels inside the one-pixel
                        // border.
                        g.fillRect(BaseScreen.barX + 1, BaseScreen.barY + 1, BaseScreen.progressValue * BaseScreen.barWidth / BaseScreen.progressMax - 2, 1);
                    }
                }


            }
            // Resets the clip so the marks are not cut by clips left from state drawing.
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            // One image holds both marks stacked: the left mark clips to the top half drawn at the
            // bottom-left corner, and the right mark draws the image a full height up so its clip
            // shows the bottom half at the bottom-right corner.
            if (BaseScreen.showLeftMark) {
                final Image image = GameConfig.images[52];
                final int width = image.getWidth();
                final int n2 = image.getHeight() >> 1;
                g.setClip(0, BaseScreen.screenHeight - n2, width, n2);
                g.drawImage(image, 0, BaseScreen.screenHeight - n2, 0);
            }
            if (BaseScreen.showRightMark) {
                final Image image2 = GameConfig.images[52];
                final int width2 = image2.getWidth();
                final int height = image2.getHeight();
                g.setClip(BaseScreen.screenWidth - width2, BaseScreen.screenHeight - (height >> 1), width2, height >> 1);
                g.drawImage(image2, BaseScreen.screenWidth - width2, BaseScreen.screenHeight - height, 0);
            }
        }
    }

    @Override
    public void run() {
        // Each pass is one frame. For frameDelta, 20 ms gives (20 << 10) / 1000 = 20 and 50 ms
        // gives 51; the first frame, measured from lastTimeMillis 0, is clamped to 127.
        while (this.thread != null) {
            final long currentTime = System.currentTimeMillis();
            // frame time in 1/1024 s units, clamped to 1..127
            BaseScreen.frameDelta = (int) ((currentTime - BaseScreen.lastTimeMillis << 10) / 1000L);
            if (BaseScreen.frameDelta < 1) {
                BaseScreen.frameDelta = 1;
            } else if (BaseScreen.frameDelta > 127) {
                BaseScreen.frameDelta = 127;
            }
            BaseScreen.lastTimeMillis = currentTime;
            // After an error the only action left is exit on fire or 0x20.
            if (BaseScreen.hasError) {
                if ((BaseScreen.keysPressed & 0x10) != 0x0 || (BaseScreen.keysPressed & 0x20) != 0x0) {
                    BaseScreen.game.exitGame();
                }
            } else if (this.isPaused) {
                // Unpausing pops mode 7 pushed by pause, restarts the menu music in state 2, then
                // replays the saved musicId if any; elapsedTime does not advance while paused.
                if ((BaseScreen.keysPressed & 0x10) != 0x0 || (BaseScreen.keysPressed & 0x20) != 0x0) {
                    popInput();
                    if (this.state == 2) {
                        GameHelper.playMusic(79, true);
                    }
                    clearKeys();
                    this.isPaused = false;
                    if (BaseScreen.musicId != -1) {
                        GameHelper.playMusic(BaseScreen.musicId, BaseScreen.resumeLoop);
                    }
                }
            } else {
                // An exception from state code stops further updates and shows its text through
                // hasError instead of ending the thread.
                try {
                    this.updateState();
                } catch (Exception ex) {
                    BaseScreen.hasError = true;
                    BaseScreen.errorMessage = ex.toString();
                }
                BaseScreen.elapsedTime += BaseScreen.frameDelta;
            }
            // Presses arriving during the wait below set keysPressed again and are seen by the
            // next update.
            BaseScreen.keysPressed = 0;
            // Marks are recomputed only on a mode change with no loading bar; during loading
            // lastInput keeps its old value, so the check repeats once loading ends.
            if (BaseScreen.lastInput != BaseScreen.currentInput && !BaseScreen.progressVisible) {
                BaseScreen.showLeftMark = false;
                BaseScreen.showRightMark = false;
                BaseScreen.lastInput = 0;
                // soft key marks depend on the active input mode
                switch (BaseScreen.currentInput) {
                    case 2:
                    case 3:
                    case 6:
                    case 8:
                        BaseScreen.showLeftMark = true;
                        BaseScreen.showRightMark = true;
                        break;
                    case 4:
                    case 5:
                        BaseScreen.showLeftMark = false;
                        BaseScreen.showRightMark = true;
                        break;
                    case 7:
                        BaseScreen.showLeftMark = true;
                        BaseScreen.showRightMark = false;
                        break;
                    default:
                        break;
                }
                BaseScreen.lastInput = BaseScreen.currentInput;
            }
            // Frame pacing: after repainting, the thread yields until 20 ms have passed since the
            // frame began, which caps the rate near 50 frames per second; longer frames are not
            // shortened.
            this.repaint(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            this.serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - currentTime < 20L);
        }
        // Reached once stopThread has nulled the thread.
        BaseScreen.game.exitGame();
    }

    @Override
    protected void hideNotify() {
        this.pause();
    }

    @Override
    protected void showNotify() {
        this.resume();
    }

    @Override
    protected void keyPressed(final int n) {
        final int keyMask;
        if ((keyMask = this.keyMask(n)) != 0) {
            BaseScreen.keysHeld |= keyMask;
            BaseScreen.keysPressed |= keyMask;
            BaseScreen.keysTapped |= keyMask;
        }


    }

    @Override
    protected void keyReleased(final int n) {
        BaseScreen.keysHeld &= ~this.keyMask(n);
    }

    /**
     * Maps a key code to one bit: digits, star and hash by code; -7 to 0x40 and -6 to 0x20; other
     * codes through getGameAction to 0x1 up, 0x2 down, 0x4 left, 0x8 right and 0x10 fire. Codes -6
     * and -7 skip getGameAction, so they never also yield a direction or fire bit. Unmapped keys
     * give 0.
     */
    private int keyMask(final int n) {
        int n2 = 0;
        boolean b = false;
        switch (n) {
            case -7:
                b = true;
                n2 |= 0x40;
                break;
            case -6:
                b = true;
                n2 |= 0x20;
                break;
            case 35: // #
                n2 |= 0x100;
                break;
            case 42: // *
                n2 |= 0x80;
                break;
            case 48: // 0
                n2 |= 0x200;
                break;
            case 49: // 1
                n2 |= 0x400;
                break;
            case 50: // 2
                n2 |= 0x800;
                break;
            case 51: // 3
                n2 |= 0x1000;
                break;
            case 52: // 4
                n2 |= 0x2000;
                break;
            case 53: // 5
                n2 |= 0x4000;
                break;
            case 54: // 6
                n2 |= 0x8000;
                break;
            case 55: // 7
                n2 |= 0x10000;
                break;
            case 56: // 8
                n2 |= 0x20000;
                break;
            case 57: // 9
                n2 |= 0x40000;
                break;
        }
        if (!b) {
            switch (this.getGameAction(n)) {
                case UP:
                    n2 |= 0x1;
                    break;
                case DOWN:
                    n2 |= 0x2;
                    break;
                case LEFT:
                    n2 |= 0x4;
                    break;
                case RIGHT:
                    n2 |= 0x8;
                    break;
                case FIRE:
                    n2 |= 0x10;
                    break;
            }
        }
        return n2;
    }

    /**
     * Used at state changes and pause so earlier presses do not act in the new context.
     */
    public static void clearKeys() {
        BaseScreen.keysTapped = (BaseScreen.keysHeld = (BaseScreen.keysPressed = 0));
    }

    private synchronized void updateState() {
        // Entry phase, run once after a state change or on the first frame; state 5's entry shows
        // the credits text with input mode 7. Keys are cleared so the press that caused the change
        // is not reused by the new state.
        if (this.firstRun || this.subState != 0) {
            switch (this.state) {
                case 1: {
                    this.initGameScreen();
                    break;
                }
                case 2: {
                    this.enterLevelSelect();
                    break;
                }
                case 3: {
                    this.enterPlay();
                    break;
                }
                case 5: {
                    showMessage(MenuRenderer.buildMenu(GameHelper.pickString(GameConfig.CREDITS_TEXTS), BaseScreen.viewWidth, BaseScreen.font));
                    pushInput((byte) 7);
                    break;
                }
            }
            clearKeys();
            this.subState = 0;
            this.firstRun = false;
            return;
        }
        // Update phase: b receives the next state, with 0 meaning stay.
        byte b = 0;
        switch (this.state) {
            case 1: {
                b = this.nextStateIndex();
                break;
            }
            case 2: {
                b = this.updateMenu();
                clearKeys();
                break;
            }
            case 3: {
                // In-game prompt: fire or 0x20 leaves for menu state 2 with menu music and input
                // mode 6, while 0x40 closes it and returns to play mode 5. Sprites do not update
                // while the prompt shows.
                if (this.menuMode == 1) {
                    MenuRenderer.updateMenu(BaseScreen.keysPressed, BaseScreen.frameDelta);

                    if ((BaseScreen.keysPressed & 0x20) == 0x0 && (BaseScreen.keysPressed & 0x10) == 0x0) {
                        if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                            popInput();
                            MenuRenderer.resetMenu();
                            this.menuMode = 0;
                            pushInput((byte) 5);
                        }
                    } else {
                        popInput();
                        MenuRenderer.resetMenu();
                        GameHelper.playMusic(79, true);
                        pushInput((byte) 6);
                        b = 2;
                    }

                    break;
                }
                // 0x40 during play opens the prompt; sprites still update for this one frame.
                if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                    final String[] buildMenu = MenuRenderer.buildMenu(this.getLevelTitle(), BaseScreen.viewWidth, BaseScreen.font);
                    this.menuMode = 1;
                    showMessage(buildMenu);
                    pushInput((byte) 2);
                }
                b = this.updateGameObjects();
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                // Credits: fire or 0x20 returns to the menus, and exitState pops the mode 7 pushed
                // at entry.
                MenuRenderer.updateMenu(BaseScreen.keysPressed, BaseScreen.frameDelta);

                if (!((BaseScreen.keysPressed & 0x20) == 0x0 && (BaseScreen.keysPressed & 0x10) == 0x0)) {
                    GameHelper.playMusic(79, true);
                    b = 2;
                    break;
                }

                break;
            }
        }
        // subState is set first and exitState runs while state still holds the old value; the next
        // frame runs the entry method of state b.
        if (b != 0) {
            this.subState = 1;
            this.exitState();
            this.state = b;
        }


    }

    /**
     * Calls the exit step of the state being left, then requests garbage collection; state 1's
     * exit calls onEnterState.
     */
    public final void exitState() {
        switch (this.state) {
            case 1: {
                this.onEnterState();
                break;
            }
            case 2: {
                this.exitLevelSelect();
                break;
            }
            case 3: {
                this.exitPlay();
                break;
            }
            case 5: {
                popInput();
                MenuRenderer.resetMenu();
                break;
            }
        }
        System.gc();
    }

    /**
     * State 1 entry: paints once, loads image 52, which paint later uses for the soft-key marks,
     * under a progress bar that is hidden again right after, then sets the colours MenuRenderer
     * draws with.
     */
    public void initGameScreen() {
        this.repaint(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        this.serviceRepaints();
        startProgress(7);
        GameHelper.loadImage(52);
        BaseScreen.progressVisible = false;
        BaseScreen.tickCounter = 0;
        GameHelper.resetTextColor(100, 100, 100);

        MenuRenderer.marginY = 5;
        MenuRenderer.marginX = 5;
        MenuRenderer.textRed = (MenuRenderer.textGreen = (MenuRenderer.textBlue = 255));
        MenuRenderer.borderRed = (MenuRenderer.borderGreen = (MenuRenderer.borderBlue = 100));
        MenuRenderer.titleRed = 255;
        MenuRenderer.titleGreen = 0;
        MenuRenderer.titleBlue = 0;
        MenuRenderer.selectedRed = 255;
        MenuRenderer.selectedGreen = 255;
        MenuRenderer.selectedBlue = 0;
    }


    /**
     * Hooks for state 1: drawScene draws nothing here and nextStateIndex returns 0, so this class
     * stays in state 1 unless a subclass overrides them.
     */
    public void drawScene(final Graphics graphics) {
    }

    public void onEnterState() {
    }

    public byte nextStateIndex() {
        return 0;
    }

    /**
     * Shows a selectable list in the given listStyle; showMessage below shows a text page with
     * listStyle 0. Both cover the view area.
     */
    private static void showMessageAt(final String[] array, final int style) {
        MenuRenderer.listStyle = style;
        MenuRenderer.showList(array, BaseScreen.gameX, BaseScreen.gameY, BaseScreen.viewWidth, BaseScreen.viewHeight, 1, BaseScreen.font, 255, 255, 255, 0, true);
    }

    public static void showMessage(final String[] array) {
        MenuRenderer.listStyle = 0;
        MenuRenderer.showText(array, BaseScreen.gameX, BaseScreen.gameY, BaseScreen.viewWidth, BaseScreen.viewHeight, 7, BaseScreen.font, 255, 255, 255, 0, true);
    }

    /**
     * Clearing and rebuilding picks up labels in a newly chosen language.
     */
    private void reloadMenus() {
        clearMenus();
        this.rebuildMenus();
    }

    /**
     * Order matches the indices handled on menu page 0: 0 play, 1 scores, 2 options, 3 help, 4
     * credits, 5 quit.
     */
    public String[] buildMainItems() {
        return new String[]{GameHelper.pickString(GameConfig.PLAY_LABELS), GameHelper.pickString(GameConfig.SCORES_LABELS), GameHelper.pickString(GameConfig.OPTIONS_LABELS), GameHelper.pickString(GameConfig.HELP_LABELS), GameHelper.pickString(GameConfig.CREDITS_LABELS), GameHelper.pickString(GameConfig.QUIT_LABELS)};
    }

    /**
     * Builds each label array by copying: options are 0 sound, 1 vibrator, 2 language, 3 reset,
     * matching page 1; sizeItems are off, low and normal for the sound page; toggleItems are off
     * and on.
     */
    public void rebuildMenus() {
        final String[] pf = this.buildMainItems();
        this.mainItems = new String[pf.length];
        for (int i = 0; i < pf.length; ++i) {
            this.mainItems[i] = pf[i];
        }
        final String[] qf = {GameHelper.pickString(GameConfig.SOUND_LABELS),
                GameHelper.pickString(GameConfig.VIBRATOR_LABELS),
                GameHelper.pickString(GameConfig.LANGUAGE_LABELS),
                GameHelper.pickString(GameConfig.RESET_GAME_LABELS)};
        this.menuItems = new String[qf.length];
        for (int j = 0; j < qf.length; ++j) {
            this.menuItems[j] = qf[j];
        }
        final String[] rf = {GameHelper.pickString(GameConfig.OFF_LABELS),
                GameHelper.pickString(GameConfig.LOW_LABELS),
                GameHelper.pickString(GameConfig.NORMAL_LABELS)};
        this.sizeItems = new String[rf.length];
        for (int k = 0; k < rf.length; ++k) {
            this.sizeItems[k] = rf[k];
        }
        final String[] sf = {GameHelper.pickString(GameConfig.OFF_LABELS),
                GameHelper.pickString(GameConfig.ON_LABELS)};
        this.toggleItems = new String[sf.length];
        for (int l = 0; l < sf.length; ++l) {
            this.toggleItems[l] = sf[l];
        }
        final String[] tf = {GameHelper.pickString(GameConfig.NEW_GAME_LABELS), null};
        this.quitItems = new String[tf.length];
        for (int n = 0; n < tf.length; ++n) {
            this.quitItems[n] = tf[n];
        }
    }

    private void clearMenus() {
        this.mainItems = null;
        this.menuItems = null;
        this.sizeItems = null;
        this.toggleItems = null;
        this.quitItems = null;
        System.gc();
    }

    /**
     * Opens the language list as menuPage 4 in style 5, selecting and checking the current
     * language index.
     */
    private void resetLevelMenu() {
        menuPage = 4;
        showMessageAt(this.levelItems, 5);
        MenuRenderer.setPage(GameConfig.language);
        MenuRenderer.checkedIndex = GameConfig.language;
    }

    /**
     * State 2 entry. levelItems lists the language names. On a start where languageInvalid is set,
     * the language picker opens with input mode 7; otherwise the main menu opens with mode 6.
     */
    public void enterLevelSelect() {
        this.rebuildMenus();
        this.menuMode = 0;
        this.levelItems = new String[GameConfig.LANGUAGE_NAMES.length];
        for (int i = 0; i < GameConfig.LANGUAGE_NAMES.length; ++i) {
            this.levelItems[i] = GameConfig.LANGUAGE_NAMES[i];
        }
        if (GameConfig.languageInvalid) {
            this.resetLevelMenu();
            pushInput((byte) 7);
        }
        if (!GameConfig.languageInvalid) {
            showMessageAt(this.mainItems, 0);
            BaseScreen.menuPage = 0;
            pushInput((byte) 6);
        }
    }

    /**
     * State 2 exit: pops the menu mode, stops the menu, drops the label arrays and stops the
     * music.
     */
    public void exitLevelSelect() {
        popInput();
        MenuRenderer.stopMenu();
        this.clearMenus();
        this.levelItems = null;
        GameHelper.stopMusic();
    }

    /**
     * With no overlay the animated checkerboard sits behind the menu; overlay modes draw on black.
     */
    public void drawMenu(final Graphics graphics) {
        switch (this.menuMode) {
            default: {
                GameConfig.drawBackground(graphics, 255, 255, 255);
                this.drawBackground(graphics);
                MenuRenderer.drawMenu(graphics);
                break;
            }
            case 1:
            case 2:
            case 3: {
                GameConfig.drawBackground(graphics, 0, 0, 0);
                MenuRenderer.drawIcon(graphics);
                break;
            }
        }
    }

    /**
     * Draws 5x5 squares, a third of the width wide, in two alternating colours, shifted diagonally
     * by animOffset, which grows by 1 per call and wraps at the square size. Example: a 240-wide
     * screen gives 80-pixel squares starting at -80 + offset and spanning 400 pixels, so the top
     * and left edges stay covered.
     */
    public final void drawBackground(final Graphics graphics) {
        final int n = this.getWidth() / 3;
        animOffset = (animOffset + 1) % n;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                int n2;
                if ((i + j) % 2 == 0) {
                    n2 = 8440360;
                } else {
                    n2 = 5808640;
                }
                GameHelper.setGraphicsColor(graphics, n2);
                graphics.fillRect(-n + animOffset + i * n, -n + animOffset + j * n, n, n);
            }
        }
    }

    /**
     * Hook: false here, so picking Play calls onBack and starts play directly; true routes Play
     * through the quitItems list.
     */
    public boolean canGoBack() {
        return false;
    }

    /**
     * Hooks called just before updateMenu returns state 3 to start play.
     */
    void onBack() {
    }

    void onConfirm() {
    }

    /**
     * Returns the next state: 0 stays in the menus, 3 starts play, 5 shows credits. An open
     * overlay takes the keys first; otherwise the current menuPage handles them.
     */
    public byte updateMenu() {
        menu:
        switch (this.menuMode) {
            // Quit prompt: fire or 0x20 exits the application, 0x40 cancels back to the main menu.
            case 1: {
                MenuRenderer.updateMenu(BaseScreen.keysPressed, BaseScreen.frameDelta);
                if ((BaseScreen.keysPressed & 0x20) == 0x0 && (BaseScreen.keysPressed & 0x10) == 0x0) {
                    if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                        popInput();
                        MenuRenderer.resetMenu();
                        this.menuMode = 0;
                        pushInput((byte) 6);
                    }
                    break;
                }
                BaseScreen.game.exitGame();
                break;
            }
            case 2: {
                // Text page, used for scores and help, closes on fire or 0x20.
                MenuRenderer.updateMenu(BaseScreen.keysPressed, BaseScreen.frameDelta);
                if ((BaseScreen.keysPressed & 0x20) == 0x0 && (BaseScreen.keysPressed & 0x10) == 0x0) {
                    break;
                }
                popInput();
                MenuRenderer.resetMenu();
                this.menuMode = 0;
                pushInput((byte) 6);
                break;
            }
            case 3: {
                // Reset prompt: both answers close it through sceneDone; confirming clears the
                // high scores, saves, rebuilds the labels and shows the options list.
                MenuRenderer.updateMenu(BaseScreen.keysPressed, BaseScreen.frameDelta);
                if ((BaseScreen.keysPressed & 0x20) == 0x0 && (BaseScreen.keysPressed & 0x10) == 0x0) {
                    if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                        this.sceneDone = true;
                    }
                } else {
                    GameConfig.resetScores();
                    GameHelper.saveRecord();
                    MenuRenderer.stopMenu();
                    this.sceneDone = true;
                    this.reloadMenus();
                    showMessageAt(this.menuItems, 0);
                }
                if (this.sceneDone) {
                    popInput();
                    MenuRenderer.resetMenu();
                    this.menuMode = 0;
                }
                break;
            }
            default: {
                // Up on the first main entry wraps to the last one and consumes the press so
                // pickItem does not also act on it.
                if (BaseScreen.menuPage == 0 && (BaseScreen.keysPressed & 0x1) != 0x0 && MenuRenderer.cursor == 0) {
                    MenuRenderer.setPage(this.mainItems.length - 1);
                    BaseScreen.keysPressed = 0;
                }
                // Same wrap on the language list, to the fixed index 4.
                if (BaseScreen.menuPage == 4 && (BaseScreen.keysPressed & 0x1) != 0x0 && MenuRenderer.cursor == 0) {
                    MenuRenderer.setPage(4);
                    BaseScreen.keysPressed = 0;
                }
                // The pages below treat -1 from pickItem as no choice.
                final int pickItem = MenuRenderer.pickItem(BaseScreen.keysPressed, BaseScreen.frameDelta);
                switch (BaseScreen.menuPage) {
                    case 0:
                        // 0x40 on the main menu selects the last entry instead of leaving.
                        if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                            MenuRenderer.setPage(this.mainItems.length - 1);
                            break menu;
                        }
                        int quitPage = -1;
                        switch (pickItem) {
                            case 1:
                                // Builds the scores text: the title, two '=' characters, then for
                                // each rank its label, two spaces, the score and one '='. Ranks
                                // follow GameConfig.highScores order.
                                String s = new StringBuffer().append(GameHelper.pickString(GameConfig.SCORES_LABELS)).append('=').append('=').toString();
                                final String[] array = {GameHelper.pickString(GameConfig.FIRST_LABELS), GameHelper.pickString(GameConfig.SECOND_LABELS), GameHelper.pickString(GameConfig.THIRD_LABELS)};
                                for (int n2 = 0; n2 < 3; ++n2) {
                                    s = new StringBuffer().append(s).append("").append(array[n2]).append("  ").append(GameConfig.highScores[n2]).append('=').toString();
                                }
                                final String[] buildMenu2 = MenuRenderer.buildMenu(s, BaseScreen.viewWidth, BaseScreen.font);
                                this.menuMode = 2;
                                showMessage(buildMenu2);
                                pushInput((byte) 7);
                                break;
                            case 0:
                                if (this.canGoBack()) {
                                    BaseScreen.menuPage = 5;
                                    MenuRenderer.stopMenu();
                                    showMessageAt(this.quitItems, 0);
                                    MenuRenderer.setPage(1);
                                    break;
                                }
                                this.onBack();
                                quitPage = 3;
                                break;
                            case 2:
                                BaseScreen.menuPage = 1;
                                MenuRenderer.stopMenu();
                                showMessageAt(this.menuItems, 0);
                                break;
                            case 3:
                                final String[] buildMenu3 = MenuRenderer.buildMenu(GameHelper.pickString(GameConfig.HOW_TO_PLAY_TEXTS), BaseScreen.viewWidth, BaseScreen.font);
                                this.menuMode = 2;
                                showMessage(buildMenu3);
                                pushInput((byte) 7);
                                break;
                            case 4:
                                quitPage = 5;
                                break;
                            case 5:
                                final String[] buildMenu4 = MenuRenderer.buildMenu(GameHelper.pickString(GameConfig.QUIT_CONFIRM_TEXTS), BaseScreen.viewWidth, BaseScreen.font);
                                this.menuMode = 1;
                                showMessage(buildMenu4);
                                pushInput((byte) 2);
                                break;
                        }
                        // Only Play, when canGoBack is false, and Credits leave the menu state
                        // from this page.
                        if (quitPage >= 0) {
                            return (byte) quitPage;
                        }
                        break menu;
                    case 1:
                        // 0x40 returns to the main menu with the Options entry selected.
                        if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                            BaseScreen.menuPage = 0;
                            MenuRenderer.stopMenu();
                            showMessageAt(this.mainItems, 0);
                            MenuRenderer.setPage(2);
                        } else {
                            // b is the input mode for the page being opened; -1 pushes none.
                            byte b = -1;
                            switch (pickItem) {
                                case 0:
                                    BaseScreen.menuPage = 2;
                                    MenuRenderer.stopMenu();
                                    showMessageAt(this.sizeItems, 0);
                                    // Index 0 clears GameConfig.musicOn. Index k above 0 sets
                                    // it with soundLevel k - 1, so pick 2 gives soundLevel 1.
                                    // Reopening selects the matching index.
                                    MenuRenderer.setPage(GameConfig.musicOn ? (GameConfig.soundLevel + 1) : 0);
                                    b = 3;
                                    break;
                                case 1:
                                    BaseScreen.menuPage = 3;
                                    MenuRenderer.stopMenu();
                                    showMessageAt(this.toggleItems, 0);
                                    // The vibration list selects and checks 1 when vibration is
                                    // on, 0 when off.
                                    final int toggle = GameConfig.vibratorEnabled ? 1 : 0;
                                    MenuRenderer.setPage(toggle);
                                    MenuRenderer.checkedIndex = toggle;
                                    b = 3;
                                    break;
                                case 2:
                                    this.resetLevelMenu();
                                    b = 3;
                                    break;
                                case 3:
                                    final String[] buildMenu5 = MenuRenderer.buildMenu(GameHelper.pickString(GameConfig.DELETE_SAVES_PROMPTS), BaseScreen.viewWidth, BaseScreen.font);
                                    this.menuMode = 3;
                                    showMessage(buildMenu5);
                                    b = 2;
                                    break;
                            }
                            if (b >= 0) {
                                pushInput(b);
                            }
                        }
                        break menu;
                    case 2:
                        // Sound page: either back or a choice closes it; a choice saves and starts
                        // or stops the menu music at once.
                        if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                            this.sceneDone = true;
                        } else if (pickItem != -1) {
                            this.sceneDone = true;
                            if (pickItem == 0) {
                                GameConfig.musicOn = false;
                            } else {
                                GameConfig.musicOn = true;
                                GameConfig.soundLevel = (byte) (pickItem - 1);
                            }
                            GameHelper.saveRecord();
                            if (GameConfig.musicOn) {
                                GameHelper.playMusic(79, true);
                            } else {
                                GameHelper.stopMusic();
                            }
                        }
                        if (this.sceneDone) {
                            popInput();
                            MenuRenderer.stopMenu();
                            showMessageAt(this.menuItems, 0);
                            MenuRenderer.setPage(0);
                            BaseScreen.menuPage = 1;
                        }
                        break menu;
                    case 3:
                        // Vibration page: on closing, even by back, it vibrates once as feedback
                        // when enabled and stops vibration otherwise.
                        if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                            this.sceneDone = true;
                        } else if (pickItem != -1) {
                            this.sceneDone = true;
                            GameConfig.vibratorEnabled = (pickItem != 0);
                            GameHelper.saveRecord();
                        }
                        if (this.sceneDone) {
                            if (GameConfig.vibratorEnabled) {
                                GameHelper.vibrate(1000);
                            } else {
                                GameHelper.stopVibrate();
                            }
                            popInput();
                            MenuRenderer.stopMenu();
                            showMessageAt(this.menuItems, 0);
                            MenuRenderer.setPage(1);
                            BaseScreen.menuPage = 1;
                        }
                        break menu;
                    case 4:
                        // While languageInvalid is set, back is ignored, so the first choice must
                        // be a language; picking saves and rebuilds every label in the new
                        // language.
                        if (!GameConfig.languageInvalid && (BaseScreen.keysPressed & 0x40) != 0x0) {
                            this.sceneDone = true;
                        } else if (pickItem != -1) {
                            this.sceneDone = true;
                            GameConfig.language = (byte) pickItem;
                            checkChineseLocale();
                            GameHelper.saveRecord();
                            this.reloadMenus();
                        }
                        if (this.sceneDone) {
                            popInput();
                            MenuRenderer.stopMenu();
                            // On a first start the flag is cleared and the main menu opens;
                            // otherwise the options list returns with the language entry selected.
                            if (!GameConfig.languageInvalid) {
                                showMessageAt(this.menuItems, 0);
                                MenuRenderer.setPage(2);
                                BaseScreen.menuPage = 1;
                                break menu;
                            }
                            GameConfig.languageInvalid = false;
                            showMessageAt(this.mainItems, 0);
                            BaseScreen.menuPage = 0;
                            pushInput((byte) 6);
                        }
                        break menu;
                    case 5:
                        // quitItems list: back returns to the main menu; choice 0 calls onBack,
                        // any other calls onConfirm, and both start play.
                        if ((BaseScreen.keysPressed & 0x40) != 0x0) {
                            BaseScreen.menuPage = 0;
                            MenuRenderer.stopMenu();
                            showMessageAt(this.mainItems, 0);
                            MenuRenderer.setPage(0);
                            break menu;
                        }
                        if (pickItem != -1) {
                            if (pickItem == 0) {
                                this.onBack();
                                return 3;
                            }
                            this.onConfirm();
                            return 3;
                        }
                        break menu;
                    default:
                        break menu;
                }
            }
        }
        // Closing any page or overlay returns to main-menu input mode 6; sceneDone is cleared on
        // every call.
        if (this.sceneDone) {
            pushInput((byte) 6);
        }
        this.sceneDone = false;
        return 0;
    }

    /**
     * State 3 entry: loads every sprite frame under a progress bar, makes a new Background, pushes
     * play mode 4 unless a pause is pending, and drops old taps.
     */
    public void enterPlay() {
        startProgress(GameConfig.spriteFrames.length);
        for (int i = 0; i < GameConfig.spriteFrames.length; ++i) {
            GameHelper.loadImage(GameConfig.spriteFrames[i]);
        }
        BaseScreen.progressVisible = false;

        this.menuMode = 0;
        this.scene = new Background();
        if (!this.pauseRequested) {
            pushInput((byte) 4);
        }
        BaseScreen.keysTapped = 0;
    }

    /**
     * State 3 exit: pops the play mode, unloads the sprite frames and resets level; objects is
     * left as it is.
     */
    public void exitPlay() {
        popInput();
        for (int i = 0; i < GameConfig.spriteFrames.length; ++i) {
            GameHelper.unloadImage(GameConfig.spriteFrames[i]);
        }
        level = 0;
    }

    /**
     * With the prompt open only it is drawn; otherwise the background, then sprites in Vector
     * order, then the overlay hook on top.
     */
    public void drawPlay(final Graphics graphics) {
        if (this.menuMode == 1) {
            GameConfig.drawBackground(graphics, 0, 0, 0);
            MenuRenderer.drawIcon(graphics);
        } else {
            this.scene.drawScene(graphics);
            for (Enumeration en = this.objects.elements(); en.hasMoreElements(); ) {
                ((Sprite) en.nextElement()).renderAnimation(graphics, elapsedTime, frameDelta);
            }

            this.drawOverlay(graphics);
        }

    }

    public void drawOverlay(final Graphics graphics) {
    }

    /**
     * Text of the in-game prompt opened by 0x40 during play.
     */
    public String getLevelTitle() {
        return new StringBuffer().append(GameHelper.pickString(GameConfig.BACK_TO_MENU_TEXTS)).append(" ").append(GameHelper.pickString(GameConfig.SAVE_CONFIRM_TEXTS)).toString();
    }

    /**
     * Per-frame play update: flush queues, move all sprites, resolve collisions, move static
     * sprites, then the camera. Always returns 0, so play in this class never ends on its own.
     */
    public byte updateGameObjects() {
        // Additions are flushed before removals, so a sprite both added and removed in one frame
        // ends up out.
        this.flushAdded();
        this.flushRemoved();
        updateObjects(BaseScreen.elapsedTime, BaseScreen.frameDelta);

        long elapsedTime = BaseScreen.elapsedTime;
        long frameDelta = BaseScreen.frameDelta;

        // Each enemy is tested against every other sprite, so a pair of enemies is checked twice,
        // once per direction. onHit needs both checkCollision and resolveCollision to be true, and
        // only the collectable side receives it.
        for (Enumeration en = this.objects.elements(); en.hasMoreElements(); ) {
            Sprite sprite1;
            if ((sprite1 = (Sprite) en.nextElement()).isEnemy()) {
                for (Enumeration en1 = this.objects.elements(); en1.hasMoreElements(); ) {
                    Sprite sprite2;
                    if ((sprite2 = (Sprite) en1.nextElement()) != sprite1 && sprite1.checkCollision(sprite2) && sprite1.resolveCollision(sprite2)) {
                        if (sprite1.isCollectable()) {
                            sprite1.onHit(sprite2, elapsedTime, frameDelta);
                        }
                        if (sprite2.isCollectable()) {
                            sprite2.onHit(sprite1, elapsedTime, frameDelta);
                        }
                    }
                }
            }
        }

        long stepDelta = BaseScreen.frameDelta;
        for (Enumeration en = this.objects.elements(); en.hasMoreElements(); ) {

            Sprite sprite;
            if ((sprite = (Sprite) en.nextElement()).isStatic()) {
                sprite.moveWithTiles(stepDelta);
            }
        }
        this.updateCamera();
        return 0;
    }

    /**
     * World to screen: the camera sits at the centre and offsets shrink by baseTimer with integer
     * division toward zero. With a divisor of 100, a point 500 units right of the camera lands 5
     * pixels right of centre; toWorldX reverses this up to that truncation.
     */
    public final int toScreenX(final int n) {
        return this.getWidth() / 2 + (n - this.cameraX) / GameConfig.baseTimer;
    }

    public final int toScreenY(final int n) {
        return this.getHeight() / 2 + (n - this.cameraY) / GameConfig.baseTimer;
    }

    public final int toWorldX(final int n) {
        return GameConfig.baseTimer * (n - this.getWidth() / 2) + this.cameraX;
    }

    public final int toWorldY(final int n) {
        return GameConfig.baseTimer * (n - this.getHeight() / 2) + this.cameraY;
    }

    /**
     * Divides by baseTimer, the same direction as toScreenX; scaleToScreen multiplies, as toWorldX
     * does.
     */
    public static int scaleToWorld(final int n) {
        return n / GameConfig.baseTimer;
    }

    public static int scaleToScreen(final int n) {
        return n * GameConfig.baseTimer;
    }

    /**
     * The target is read by updateCamera at the end of the next play update.
     */
    public final void setTargetXFrom(final Sprite sprite) {
        this.targetX = sprite.getX();
    }

    public final void setTargetYFrom(final Sprite sprite) {
        this.targetY = sprite.getY();
    }

    /**
     * Raises lives by one; loseLife lowers it.
     */
    public final void addLife() {
        ++this.lives;
    }

    public final void loseLife() {
        --this.lives;
    }

    /**
     * Returns false for a sprite that is already active, so a live sprite is not queued again; an
     * accepted sprite joins objects at the next flushAdded.
     */
    public final boolean addObject(final Sprite sprite) {
        if (sprite.isActive()) {
            return false;
        }
        this.addQueue.addElement(sprite);
        return true;
    }

    /**
     * Queues without checks; flushRemoved deactivates only sprites actually in objects, so
     * duplicate or stray requests have no effect.
     */
    public final void removeObject(final Sprite sprite) {
        this.removeQueue.addElement(sprite);
    }

    /**
     * Sprites with angle 0 go to the front, updated and drawn first and so lying underneath;
     * others are appended. Each is activated as it enters.
     */
    protected final void flushAdded() {
        final Enumeration elements = this.addQueue.elements();
        while (elements.hasMoreElements()) {
            final Sprite sprite;
            if ((sprite = (Sprite) elements.nextElement()).getAngle() == 0) {
                this.objects.insertElementAt(sprite, 0);
            } else {
                this.objects.addElement(sprite);
            }
            sprite.activate();
        }
        this.addQueue.removeAllElements();
    }

    private void flushRemoved() {
        final Enumeration elements = this.removeQueue.elements();
        while (elements.hasMoreElements()) {
            final Sprite sprite = (Sprite) elements.nextElement();
            if (this.objects.removeElement(sprite)) {
                sprite.deactivate();
            }
        }
        this.removeQueue.removeAllElements();
    }

    /**
     * Queues every live sprite, flushes at once and discards pending additions, so objects is
     * empty afterwards.
     */
    protected final void removeAllObjects() {
        final Enumeration elements = this.objects.elements();
        while (elements.hasMoreElements()) {
            this.removeObject((Sprite) elements.nextElement());
        }
        this.flushRemoved();
        this.addQueue.removeAllElements();
    }

    /**
     * Calls move on each sprite with the elapsed time and the frame delta, in Vector order.
     */
    protected final void updateObjects(final long n, final long n2) {
        final Enumeration elements = this.objects.elements();
        while (elements.hasMoreElements()) {
            ((Sprite) elements.nextElement()).move(n, n2);
        }
    }

    /**
     * Mode 1 example: target 100, camera 0 gives 50, 75, 87. Mode 2 steps frameDelta * scrollSpeed
     * per axis, 12000 units for frameDelta 20 at the default 600, and snaps to the target on
     * overshoot; a camera already on target steps away and snaps straight back.
     */
    protected void updateCamera() {
        switch (this.moveMode) {
            case 1: {
                this.cameraX = (this.targetX + this.cameraX) / 2;
                this.cameraY = (this.targetY + this.cameraY) / 2;
                break;
            }
            default: {
                this.cameraX = this.targetX;
                this.cameraY = this.targetY;
                break;
            }
            case 2: {
                final int n = (this.targetX - this.cameraX > 0) ? 1 : -1;
                this.cameraX += n * (BaseScreen.frameDelta * BaseScreen.scrollSpeed);
                if ((this.targetX - this.cameraX) * n < 0) {
                    this.cameraX = this.targetX;
                }
                final int n2 = (this.targetY - this.cameraY > 0) ? 1 : -1;
                this.cameraY += n2 * (BaseScreen.frameDelta * BaseScreen.scrollSpeed);
                if ((this.targetY - this.cameraY) * n2 < 0) {
                    this.cameraY = this.targetY;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Triangle wave over period n2 from -25000 to 25000: the phase is folded to its distance from
     * the period start, 0 to n2 / 2, then scaled linearly. For n2 = 1000, n = 0 gives -25000, 250
     * gives 0, 500 gives 25000 and 750 gives 0.
     */
    public static int computeWave(final long n, final long n2, final int n3, final int n4) {
        long pos;
        if ((pos = n % n2) > n2 / 2L) {
            pos = n2 - pos;
        }
        return (int) ((pos * (25000 - -25000) << 1) / n2) - 25000;
    }

    /**
     * Inserts above the first lower score and shifts the rest down, dropping the last. Example:
     * [500, 300, 100] with 400 becomes [500, 400, 300]. A score equal to or below every entry is
     * not stored.
     */
    public static void insertScore(final int n) {
        for (int i = 0; i < 3; ++i) {
            if (n > GameConfig.highScores[i]) {
                System.arraycopy(GameConfig.highScores, i, GameConfig.highScores, i + 1, 3 - i - 1);
                GameConfig.highScores[i] = n;
                return;
            }
        }
    }
}
