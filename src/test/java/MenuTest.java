/*
 * Checks the game's own menus inside GameScreen2 by pressing keys and reading the strings the
 * canvas draws through Phone.screen, with MenuRenderer's static cursor and checkedIndex showing
 * the selection. Each test wipes the record stores, starts the MIDlet and walks the intro to the
 * main menu, so every setting starts from its default. Saved settings are read back from record 1
 * of the "twinspin" record store: bytes 0 to 2 follow the language, sound and vibrator choices,
 * and ints read at offsets 3 and 11 follow the saved level and the top score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's main menu, its options, texts and dialogs, pause and saved settings.
 */
public class MenuTest {

    @Before
    public void start() {
        Phone.wipe();
        Phone.start("TwinSpin.jad");
        Phone.toMainMenu();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    static void waitForScreen(String text) {
        try {
            // Menus redraw within a frame or two, so five seconds replaces the default twenty.
            Phone.waitFor(text, () -> Phone.screen().contains(text), 5000);
        } catch (AssertionError e) {
            // Adds the current screen text to the timeout message so a failure shows what was
            // drawn instead.
            throw new AssertionError(e.getMessage() + " on\n" + Phone.screen());
        }
    }

    static void choose(int index) {
        // DOWN wraps from the last item to the first, as the first test shows, so any index on the
        // menu is reached from any cursor position.
        while (MenuRenderer.cursor != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static byte[] record() throws Exception {
        // Opened without creating it, so the store must already have been written by the game; it
        // is closed after each read.
        RecordStore store = RecordStore.openRecordStore("twinspin", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void eachMainMenuItemDoesItsJob() {
        GameScreen2 game = Phone.game();
        String screen = Phone.screen();
        assertTrue(screen, screen.contains("Play\nScores\nOptions\nHelp\nCreditZ\nQuit\n"));
        // UP from item 0 wraps to item 5, and DOWN from 5 wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, MenuRenderer.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, MenuRenderer.cursor);
        Phone.press(Phone.DOWN);
        // SOFT_RIGHT on the main menu moves the cursor straight to Quit, item 5, without quitting.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, MenuRenderer.cursor);

        choose(1);
        waitForScreen("Scores\n\n1st  0\n2nd  0\n3rd  0\n");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menu", () -> game.menuMode == 0 && Phone.screen().contains("Play\n"));

        choose(2);
        waitForScreen("Sound\nVibrator\nLanguage\nReset game\n");
        // Leaving Options with SOFT_RIGHT puts the cursor back on Options, item 2.
        Phone.press(Phone.SOFT_RIGHT);
        waitForScreen("Play\n");
        assertEquals(2, MenuRenderer.cursor);

        Phone.press(Phone.DOWN);
        // DOWN moves to Help, item 3, which SOFT_LEFT opens as well as FIRE.
        Phone.press(Phone.SOFT_LEFT);
        waitForScreen("Press any key to move.");
        Phone.press(Phone.FIRE);
        waitForScreen("Play\n");

        choose(4);
        Phone.waitFor("the credits", () -> game.state == 5 && Phone.screen().contains("Information and technical support :\n"));
        // Two DOWN presses scroll the credits until the first line is off screen; two UP presses
        // scroll it back.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertFalse(Phone.screen().contains("Information and technical support :\n"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertTrue(Phone.screen().contains("Information and technical support :\n"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> game.state == 2);

        choose(5);
        waitForScreen("Do you want to quit?");
        // SOFT_RIGHT declines the quit question and returns to the menu.
        Phone.press(Phone.SOFT_RIGHT);
        waitForScreen("Play\n");
        choose(0);
        Phone.waitFor("play", () -> game.state == 3 && game.state2 == 1);
    }

    @Test
    public void quitEndsTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        choose(5);
        waitForScreen("Do you want to quit?");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void theOptionListsKeepAndSaveTheirChoices() throws Exception {
        choose(2);
        waitForScreen("Reset game\n");
        choose(0);
        // The sound list opens with the cursor on Off, item 0.
        waitForScreen("Off\nLow\nNormal\n");
        assertEquals(0, MenuRenderer.cursor);
        choose(2);
        waitForScreen("Reset game\n");
        assertTrue(GameConfig.musicOn);
        // Choosing Normal turns music on and stores 1 in byte 1; choosing Low afterwards stores 0.
        assertEquals(1, record()[1]);
        choose(0);
        waitForScreen("Normal\n");
        assertEquals(2, MenuRenderer.cursor);
        choose(1);
        waitForScreen("Reset game\n");
        assertEquals(0, record()[1]);

        choose(1);
        // A "*" line after an entry marks it as checked, so here On, item 1, is the current
        // vibrator choice.
        waitForScreen("Off\nOn\n*\n");
        assertEquals(1, MenuRenderer.checkedIndex);
        choose(0);
        waitForScreen("Reset game\n");
        assertFalse(GameConfig.vibratorEnabled);
        assertEquals(0, record()[2]);
        choose(1);
        waitForScreen("Off\n*\nOn\n");
        assertEquals(0, MenuRenderer.checkedIndex);
        assertEquals(0, MenuRenderer.cursor);
        Phone.press(Phone.SOFT_RIGHT);

        choose(2);
        waitForScreen("English\n*\nFran\u00e7ais\nDeutsch\nItaliano\nEspa\u00f1ol\n");
        assertEquals(0, MenuRenderer.checkedIndex);
        choose(2);
        // Choosing Deutsch redraws the options in German at once and stores 2 in byte 0.
        waitForScreen("Sprache\n");
        assertEquals(2, record()[0]);
        Phone.press(Phone.SOFT_RIGHT);
        waitForScreen("Spielen\n");
    }

    @Test
    public void resetGameClearsTheScoresAndTheSavedGame() throws Exception {
        // Sets a top score and a saved level, writes them to the store and rebuilds the menus from
        // them, so the reset has something to clear.
        GameConfig.highScores[0] = 800;
        BaseScreen.savedLevel = 1;
        GameHelper.saveRecord();
        Phone.game().rebuildMenus();
        choose(2);
        waitForScreen("Reset game\n");
        choose(3);
        waitForScreen("Do you really want");
        Phone.press(Phone.FIRE);
        waitForScreen("Sound\n");
        assertEquals(0, GameConfig.highScores[0]);
        assertEquals(-1, BaseScreen.savedLevel);
        assertEquals(-1, GameConfig.readInt(record(), 3));
        assertEquals(0, GameConfig.readInt(record(), 11));
        Phone.press(Phone.SOFT_RIGHT);
        choose(0);
        // With the saved game cleared, Play starts level 0 directly instead of offering a saved
        // game.
        Phone.waitFor("level 1", () -> Phone.game().state == 3 && Phone.game().level == 0);
    }

    @Test
    public void aHiddenCanvasPausesAndFireResumesWithItsMusic() {
        GameScreen2 game = Phone.game();
        choose(2);
        waitForScreen("Reset game\n");
        // Sound is set to Normal first so that music is playing before the canvas is hidden.
        choose(0);
        waitForScreen("Normal\n");
        choose(2);
        waitForScreen("Reset game\n");
        Phone.press(Phone.SOFT_RIGHT);
        waitForScreen("Play\n");
        // Showing any other Displayable hides the game canvas, which pauses it and drops the
        // player.
        Phone.display().setCurrent(new Form("A call"));
        Phone.waitFor("the pause", () -> BaseScreen.player == null);
        Phone.display().setCurrent(game);
        // Gives the canvas time to repaint after it is shown again.
        Phone.sleep(300);
        assertEquals("Pause\n", Phone.screen());
        // The music id survives the pause, so FIRE can restart the same music.
        assertEquals(79, BaseScreen.musicId);
        Phone.press(Phone.FIRE);
        waitForScreen("Play\n");
        Phone.waitFor("the music again", () -> BaseScreen.player != null && BaseScreen.musicId == 79);
    }

    @Test
    public void settingsLastAcrossStarts() throws Exception {
        choose(2);
        waitForScreen("Reset game\n");
        choose(1);
        waitForScreen("Off\nOn\n*\n");
        choose(0);
        waitForScreen("Reset game\n");
        choose(0);
        waitForScreen("Normal\n");
        choose(2);
        waitForScreen("Reset game\n");
        choose(2);
        waitForScreen("Deutsch\n");
        choose(3);
        waitForScreen("Lingua\n");
        Phone.press(Phone.SOFT_RIGHT);
        // Quitting through the menu with FIRE ends the MIDlet, after the settings above have been
        // stored.
        choose(5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof TwinSpin));

        // Overwriting the static settings with other values means the asserts after the restart
        // pass only if the values are loaded from the record store.
        GameConfig.language = 0;
        GameConfig.soundLevel = 0;
        GameConfig.vibratorEnabled = true;
        Phone.stop();
        Phone.start("TwinSpin.jad");
        Phone.toMainMenu();
        assertEquals(3, GameConfig.language);
        assertEquals(1, GameConfig.soundLevel);
        assertFalse(GameConfig.vibratorEnabled);
        assertTrue(Phone.screen().contains("Gioca\n"));
    }
}
