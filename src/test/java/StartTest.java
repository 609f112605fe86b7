/*
 * Checks the MIDlet's start in the emulator: the launcher MenuCanvas with its entries, keypad
 * navigation and jad-driven look, then the game's intro through the language list and the sound
 * prompt to the main menu. Each test wipes the record stores first and starts the MIDlet itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The MIDlet's start: the launcher menu, and the game's intro up to its main menu.
 */
public class StartTest {

    @Before
    public void wipe() {
        Phone.wipe();
    }

    @After
    public void stop() {
        Phone.stop();
        // Restores the locale that the intro test changes, so later starts in this JVM use
        // English.
        System.setProperty("microedition.locale", "en");
    }

    private static int selected() throws Exception {
        // The launcher's selected entry is private, so it is read by reflection from the current
        // screen.
        Field field = MenuCanvas.class.getDeclaredField("selected");
        field.setAccessible(true);
        return field.getInt(Phone.current());
    }

    @Test
    public void theMidletStartsOnTheLauncherMenu() throws Exception {
        Phone.start("TwinSpin.jad");
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertEquals(Texts.menuTitle, menu.getTitle());
        Field field = MenuCanvas.class.getDeclaredField("items");
        field.setAccessible(true);
        MenuCommand[] items = (MenuCommand[]) field.get(menu);
        String[] labels = {"Start", "Login", "Community", "Help", "Exit"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], items[i].getLabel());
        }
        assertTrue(Phone.screen().contains("Unregistered\nStart\n"));
        Phone.press(Phone.DOWN);
        // '8' moves down like DOWN, so DOWN and then 8 go from entry 0 to Community, entry 2.
        Phone.press('8');
        assertEquals(2, selected());
        assertTrue(Phone.screen().contains("Community\n"));
        Phone.press(Phone.UP);
        // '2' moves up like UP; together with UP, two presses return to Start, and '5' then starts
        // it like FIRE.
        Phone.press('2');
        Phone.press('2');
        assertEquals(0, selected());
        Phone.press('5');
        Phone.waitFor("the game", () -> Phone.current() instanceof GameScreen2);
    }

    @Test
    public void theJadSetsTheMenuColoursTheUserLineAndTheLogoPlace() throws Exception {
        Phone.start(LauncherTest.writeJad("target/colours.jad", "MenuBackgroundColor: 102030\nMenuShowUser: false\nMenuCenterLogo: false"));
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertFalse(Phone.screen().contains("Unregistered"));
        Image image = Image.createImage(menu.getWidth(), menu.getHeight());
        menu.paint(image.getGraphics());
        int[] pixel = new int[1];
        // The bottom-right pixel shows the background colour set in the jad; the mask drops the
        // alpha byte.
        image.getRGB(pixel, 0, 1, menu.getWidth() - 1, menu.getHeight() - 1, 1, 1);
        assertEquals(0x102030, pixel[0] & 0xFFFFFF);
        int logoTop = Image.createImage("/hovr/icon.png").getHeight() + 6;
        // Samples a pixel at x 6, one row below the logo icon's height plus 6, where a logo that
        // is not centred is drawn.
        image.getRGB(pixel, 0, 1, 6, logoTop + 1, 1, 1);
        assertEquals(0x007878, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void startRunsTheIntroTheLanguageListAndTheSoundPromptToTheMenu() {
        // A locale the game does not recognise makes the intro show the language list.
        System.setProperty("microedition.locale", "xx");
        Phone.start("TwinSpin.jad");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> Phone.current() instanceof GameScreen2);
        GameScreen2 game = Phone.game();
        Phone.waitFor("the title", () -> game.lastKey == 0 && Phone.screen().contains("in partnership with"));
        Phone.waitFor("the rotors", () -> game.lastKey == 1);
        Phone.waitFor("the copyright", () -> game.lastKey == 4 && Phone.screen().contains("\u00a9 Alpha Studio 2005"));
        Phone.waitFor("the language list", () -> game.lastKey == 5 && Phone.screen().contains("Fran\u00e7ais\n"));
        // DOWN selects Français, language 1, and the sound prompt then appears in French.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound prompt", () -> Phone.screen().contains("Son\n"));
        assertEquals(1, GameConfig.language);
        // FIRE on the sound prompt turns music on and starts music 79.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.state == 2 && Phone.screen().contains("Jouer\n"));
        assertTrue(GameConfig.musicOn);
        assertEquals(79, BaseScreen.musicId);
        assertEquals(2, game.objects.size());
    }
}
