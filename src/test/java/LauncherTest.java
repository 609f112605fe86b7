/*
 * Drives the MIDlet's launcher forms in the emulator against a portal server run as a separate
 * Java process from stubs/PortalServer.java on a free local port, whose URL is written into a copy
 * of TwinSpin.jad. Each test wipes the record stores and starts the MIDlet on that jad. The
 * helpers pick launcher menu entries with key presses, fill FormField items found by their text or
 * label, and fire form commands through the display's commandAction. They then poll until the
 * Launcher form shows the expected page with its Back command. The server is started once for the
 * class and destroyed after the last test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The launcher in front of the game, against the portal stand-in started by its README command.
 */
public class LauncherTest {
    private static Process server;
    private static String jad;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; it is read and then released so the server process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server's source file directly with the same Java as the tests, passing the port
        // as its only argument; stderr is merged into stdout so one reader sees all output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalServer.java", "" + port).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, taken as the sign that it is up; the
        // line's content is not checked.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        jad = writeJad("target/portal.jad", "PortalURL: http://localhost:" + port + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static String writeJad(String path, String lines) throws Exception {
        // The regex's dot stops at a line end, so only the rest of each PortalURL line is
        // replaced, and the replacement may itself hold several lines joined by \n; without a
        // PortalURL line the jad is copied unchanged.
        String text = new String(Files.readAllBytes(Paths.get("TwinSpin.jad")), "UTF-8").replaceAll("PortalURL: .*", lines);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
        return path;
    }

    @Before
    public void start() {
        // Wiping first means no account or message stored by an earlier test is loaded by this
        // start.
        Phone.wipe();
        Phone.start(jad);
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /**
     * The cast fails with ClassCastException while another screen is current; text and find catch
     * that.
     */
    private static Launcher form() {
        return (Launcher) Phone.current();
    }

    /** The form's items, a line each; empty while a page is being built. */
    private static String text() {
        StringBuffer sb = new StringBuffer();
        try {
            Form form = form();
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                // StringItems contribute their text, every other item its label, so a FormField
                // shows up by its label.
                sb.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel()).append('\n');
            }
        } catch (RuntimeException e) {
            // Any RuntimeException, such as the cast failing or an index going out of range while
            // the form is rebuilt, gives empty text, so callers simply poll again.
            return "";
        }
        return sb.toString();
    }

    private static Item item(String text) {
        // Polls up to the default 20 seconds, then looks the item up once more for the return
        // value.
        Phone.waitFor(text, () -> Phone.current() instanceof Launcher && find(text) != null);
        return find(text);
    }

    private static Item find(String text) {
        try {
            Form form = form();
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                // && binds tighter than ||, so this matches a StringItem by its text or any item
                // by its label.
                if (item instanceof StringItem && text.equals(((StringItem) item).getText()) || text.equals(item.getLabel())) {
                    return item;
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Counts presses from the first entry, so with the launcher order Start, Login, Community,
     * Help, Exit, index 1 opens Login and 4 Exit.
     */
    private static void choose(int index) {
        for (int i = 0; i < index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static void waitForPage(String what) {
        // Requiring the Back command as well as the text means a page counts as shown only once
        // its commands are attached.
        Phone.waitFor(what, () -> Phone.current() instanceof Launcher && text().contains(what) && hasBack());
    }

    private static Vector commands() {
        try {
            // Displayable keeps its commands behind a non-public getCommands, so the Vector is
            // read by reflection; any reflection failure is rethrown unchecked.
            Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            return (Vector) commands.invoke(Phone.current());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Command command(String label) {
        Object[] commands = commands().toArray();
        for (int i = 0; i < commands.length; i++) {
            if (label.equals(((Command) commands[i]).getLabel())) {
                return (Command) commands[i];
            }
        }
        return null;
    }

    private static boolean hasBack() {
        return command(Texts.back) != null;
    }

    /** A command the form shows, chosen as in the window: the emulator hands it to the screen's listener. */
    private static void choose(String label) {
        // Waits for the command first, since a page's commands appear only after it is built.
        Phone.waitFor(label, () -> command(label) != null);
        Phone.display().commandAction(command(label), Phone.current());
    }

    private static void back() {
        choose(Texts.back);
        // Back returns to the launcher's MenuCanvas, where choose(int) and FIRE work again.
        Phone.waitFor("the launcher menu", () -> Phone.current() instanceof MenuCanvas);
    }

    @Test
    public void loginStoresTheAccountAndTheMenuGreetsTheUser() throws Exception {
        choose(1);
        ((FormField) item("User")).setString("alice");
        // Submitting with only a user filled in must be refused and store nothing.
        choose("Submit");
        waitForPage("Login refused: user and password must not be empty.");
        assertNull(AccountStore.load());
        back();
        assertTrue(Phone.screen().contains("Unregistered"));
        // FIRE reopens Login, the entry the launcher cursor was left on.
        Phone.press(Phone.FIRE);
        ((FormField) item("User")).setString("alice");
        ((FormField) item("Password")).setString("s3cret");
        choose("Submit");
        waitForPage("Logged in as alice.");
        String[] account = AccountStore.load();
        assertEquals("alice", account[0]);
        assertEquals("s3cret", account[1]);
        // The third stored field is the hex hashCode of "user:password", e.g. of "alice:s3cret".
        assertEquals(Integer.toHexString("alice:s3cret".hashCode()), account[2]);
        back();
        assertTrue(Phone.screen().contains("Welcome alice"));
    }

    @Test
    public void communityShowsItsPageFollowsItsLinkAndPostsAndFiltersMessages() throws Exception {
        choose(2);
        waitForPage("0 messages");
        choose("Latest message");
        waitForPage("No messages yet.");
        back();

        // FIRE reopens Community, still under the cursor after back().
        Phone.press(Phone.FIRE);
        waitForPage("0 messages");
        ((FormField) item("Name")).setString("bob");
        ((FormField) item("Message")).setString("50% off & more = fun \u00fcber");
        choose("Send");
        waitForPage("bob: 50% off & more = fun \u00fcber");
        ((FormField) item("Name")).setString("carol");
        ((FormField) item("Message")).setString("hi");
        choose("Send");
        waitForPage("2 messages");

        ((FormField) item("Author")).setString("carol");
        // Filtering by author keeps carol's message only, so the count drops from 2 to 1.
        choose("Filter");
        waitForPage("1 message");
        assertTrue(text().contains("carol: hi"));
        assertFalse(text().contains("bob:"));
        choose("Latest message");
        waitForPage("Latest: carol: hi");
    }

    @Test
    public void helpLoadsItsPage() {
        choose(3);
        waitForPage("Help");
        assertTrue(text().contains("pop every balloon"));
        back();
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndBackReturns() throws Exception {
        // Stops the MIDlet started by start() and starts it again on a jad naming a port freed
        // above, where nothing listens.
        Phone.stop();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Phone.start(writeJad("target/closed.jad", "PortalURL: http://localhost:" + port + "/"));
        choose(3);
        waitForPage("Error: ");
        // The error must replace the waiting text rather than be appended to it.
        assertFalse(text().contains("Please wait."));
        back();
    }

    @Test
    public void exitEndsTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        choose(4);
        // Exit counts as done once the emulator's current MIDlet is no longer the one captured
        // before choosing it.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TwinSpin);
    }
}
