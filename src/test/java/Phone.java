import java.awt.Graphics2D;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator without a window, as README's start command does, with the
 * record stores in files under user.home so that they last across starts; presses keys through
 * the emulator's display and waits for what the screen shows.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Clears the record stores, as on a new phone. */
    static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    static void start(String jad) {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad, "TwinSpin"});
        waitFor("the launcher", () -> current() instanceof MenuCanvas);
    }

    /** Ends a game thread still running from the last test. */
    static void stop() {
        if (BaseScreen.instance != null) {
            BaseScreen.instance.stopThread();
            BaseScreen.instance = null;
        }
        sleep(200);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static GameScreen2 game() {
        return GameScreen2.current;
    }

    /**
     * Presses and releases a key, then leaves the game loop a few frames to read it. It waits a
     * little first: a press in the instant after a frame's update, where a screen read ends, is
     * cleared with that frame's keys.
     */
    static void press(int key) {
        sleep(30);
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
        sleep(80);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + (BaseScreen.hasError ? ": " + BaseScreen.errorMessage : ""));
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Start on the launcher, the intro skipped key by key, music off: the game's main menu. */
    static void toMainMenu() {
        press(FIRE);
        waitFor("the game", () -> current() instanceof GameScreen2);
        waitFor("the sound prompt", () -> {
            if (game().state == 1 && game().lastKey < 5) {
                press('1');
            }
            return game().lastKey == 5;
        });
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> game().state == 2 && MenuRenderer.cursor == 0 && BaseScreen.keysPressed == 0);
        sleep(100);
    }

    /** A private field of the game, read as the screen shows it. */
    static long field(Object object, String name) {
        try {
            Class<?> type = object.getClass();
            while (true) {
                try {
                    java.lang.reflect.Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(object);
                    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The text the current canvas draws, a line a string, painted between two frames of the game,
     * so that a key pressed after it is read by the next frame.
     */
    static String screen() {
        Recorder g = new Recorder();
        Displayable current = current();
        if (current instanceof BaseScreen) {
            synchronized (current) {
                ((BaseScreen) current).paint(g);
            }
        } else {
            ((MenuCanvas) current).paint(g);
        }
        return g.text.toString();
    }

    /** The emulator's own Graphics on a screen-sized image, keeping the strings drawn on it. */
    private static final class Recorder extends J2SEDisplayGraphics {
        final StringBuffer text = new StringBuffer();

        Recorder() {
            this(new J2SEMutableImage(176, 220));
        }

        private Recorder(J2SEMutableImage image) {
            super(clipped(image), image);
        }

        private static Graphics2D clipped(J2SEMutableImage image) {
            Graphics2D g = (Graphics2D) image.getImage().getGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            return g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
            super.drawString(s, x, y, anchor);
        }
    }
}
