/*
 * Plays rounds of GameScreen2 with key taps timed against the two rotors' positions, reading the
 * round's private counters by reflection through Phone.field. game.state 3 is play, and
 * game.state2 steps through a round: 1 at the level's start, 2 while playing, 3 on the tally after
 * a win, 4 on a lost round and 5 on the final win panel. Saved games are written to the record
 * store before the menu is reached, so the menu then offers New game and Saved game. Position
 * checks take the game's lock so they see a state between two frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rounds of the game: winning, losing, the lives, the walls, and the saved game.
 */
public class PlayTest {

    @Before
    public void start() {
        Phone.wipe();
        Phone.start("TwinSpin.jad");
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /** A game saved earlier, as the game saves it, before the game starts. */
    private static void savedGame(int level, int score) {
        // Sets the static saved values and writes them with the game's own save routine.
        BaseScreen.savedLevel = level;
        BaseScreen.savedScore = score;
        GameHelper.saveRecord();
    }

    private static GameScreen2 playSavedGame() {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        MenuTest.waitForScreen("New game\nSaved game\n");
        // With a saved game, the choice list opens with the cursor on Saved game, item 1.
        assertEquals(1, MenuRenderer.cursor);
        Phone.press(Phone.FIRE);
        GameScreen2 game = Phone.game();
        Phone.waitFor("the level", () -> game.state == 3 && game.state2 == 1);
        return game;
    }

    private static Rotor rotor(GameScreen2 game, boolean pivot) {
        for (Enumeration e = game.objects.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            // Of the two rotors in game.objects, the one with active2 set is the pivot and the
            // other one swings.
            if (o instanceof Rotor && ((Rotor) o).active2 == pivot) {
                return (Rotor) o;
            }
        }
        throw new AssertionError("no rotor");
    }

    /** Whether the round is in the state, between two frames of the game. */
    private static boolean at(GameScreen2 game, int state) {
        // Takes the game's lock, the same one Phone.screen takes around paint.
        synchronized (game) {
            return game.state2 == state;
        }
    }

    /** Taps a key while the swinging rotor is left of the pivot, so the pair steps left. */
    private static void tapWhenSwingingLeft(GameScreen2 game) {
        Phone.waitFor("the swing on the left", () -> {
            synchronized (game) {
                // Holds once the swinging rotor's x is more than 150000 left of the pivot's.
                return rotor(game, false).getX() < rotor(game, true).getX() - 150000;
            }
        });
        Phone.press('1');
    }

    /** Taps a key while the swinging rotor points at the tile out of its reach, so that the pair steps towards it. */
    private static void steer(GameScreen2 game, int col, int row) {
        boolean towards;
        synchronized (game) {
            Rotor pivot = rotor(game, true), swinging = rotor(game, false);
            // dx and dy run from the pivot to the centre of the target tile; for col 5 and row 2
            // the target is (1485000, 675000).
            long dx = col * 270000 + 135000 - pivot.getX(), dy = row * 270000 + 135000 - pivot.getY();
            double distance = Math.sqrt(dx * dx + dy * dy);
            // Taps only while playing, only if the tile is farther than 280000 from the pivot, and
            // only when the swing's projection onto the pivot-to-target direction exceeds 190000;
            // a swing of length 200000 pointing straight at the target gives 200000 * distance,
            // which passes.
            towards = game.state2 == 2 && distance > 280000 && (swinging.getX() - pivot.getX()) * dx + (swinging.getY() - pivot.getY()) * dy > 190000 * distance;
        }
        if (towards) {
            Phone.press('1');
        }
    }

    @Test
    public void levelOneIsWonTargetByTargetAndPaysTimeAndLives() {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        GameScreen2 game = Phone.game();
        Phone.waitFor("level 1", () -> game.state == 3 && game.state2 == 1);
        assertTrue(Phone.screen().contains("Level 1\n"));
        StringBuffer targets = new StringBuffer();
        boolean lifeWon = false, lifeLost = false;
        long lives = 3;
        while (game.state2 != 3) {
            // Counts of targets left are appended only when they change, so one digit is recorded
            // per count; "210" means 2, 1, then 0.
            long left = Phone.field(game, "pendingActors");
            if (targets.length() == 0 || targets.charAt(targets.length() - 1) != (char) ('0' + left)) {
                targets.append(left);
            }
            // A rise or a fall of one life between polls records the bonus and the harmful ball;
            // steering towards the last target starts only after both.
            lifeWon |= game.lives == lives + 1;
            lifeLost |= game.lives == lives - 1;
            lives = game.lives;
            if (lifeWon && lifeLost) {
                steer(game, 5, 2);
            }
            Phone.sleep(2);
        }
        assertEquals("210", targets.toString());
        assertTrue("the life bonus adds a life", lifeWon);
        assertTrue("the harmful ball takes one", lifeLost);
        assertEquals(3, game.lives);
        // The tally counts time and lives down to 0 into roundCoins and roundBonus.
        Phone.waitFor("the tally", () -> at(game, 3) && Phone.field(game, "timeLeft") == 0 && game.lives == 0);
        long coins = Phone.field(game, "roundCoins");
        assertTrue("time bonus " + coins, coins > 200 && coins < 300);
        // The three lives remaining at the win pay 300.
        assertEquals(300, Phone.field(game, "roundBonus"));
        assertEquals(coins + 300, game.score);
        Phone.waitFor("level 2", () -> at(game, 1) && game.level == 1);
    }

    @Test
    public void theLastLevelEndsOnTheWinPanelAndTheScoreEntersTheTopThree() throws Exception {
        // Starts at level index 2 with 1000 points, where one round ends the game.
        savedGame(2, 1000);
        GameScreen2 game = playSavedGame();
        assertEquals(2, game.level);
        assertEquals(1000, game.score);
        long closest = Long.MAX_VALUE;
        while (game.state2 < 3) {
            synchronized (game) {
                Rotor swinging = rotor(game, false);
                // A negative result means the swinging rotor overlaps no wall tile.
                assertTrue("the rotor is in a wall", Background.getInstance().getCollidingTile(swinging) < 0);
                // gap is the largest of three distances to the wall; closest keeps its smallest
                // value, so it must end between 0 and 30000: near the wall but never into it.
                long gap = Math.max(swinging.getLeft() - 1080000, Math.max(810000 - swinging.getBottom(), swinging.getTop() - 1080000));
                closest = Math.min(closest, gap);
            }
            // Steering starts only once one target is left.
            if (Phone.field(game, "pendingActors") == 1) {
                steer(game, 6, 3);
            }
            Phone.sleep(2);
        }
        assertTrue("the rotor reached the wall: " + closest, closest >= 0 && closest < 30000);
        Phone.waitFor("the win panel", () -> at(game, 5), 30000);
        int score = game.score;
        // The round's earnings on top of 1000 land between 1500 and 1600.
        assertTrue("the timer ran: " + score, score > 1500 && score < 1600);
        MenuTest.waitForScreen("You win!\nScore\n" + score + "\n");
        Phone.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> game.state == 2);
        assertEquals(score, GameConfig.highScores[0]);
        byte[] record = MenuTest.record();
        // Winning the last level clears the saved level to -1 and stores the score as the top
        // score.
        assertEquals(-1, GameConfig.readInt(record, 3));
        assertEquals(score, GameConfig.readInt(record, 11));
        MenuTest.choose(1);
        MenuTest.waitForScreen("1st  " + score + "\n");
    }

    @Test
    public void aRoundLostByTimeCostsThreeHundredAndRestartsTheLevel() {
        savedGame(1, 500);
        GameScreen2 game = playSavedGame();
        Phone.waitFor("play", () -> game.state2 == 2);
        Phone.sleep(500);
        // The timer has not moved before the first tap.
        assertEquals(GameScreen2.roundTimeMs, Phone.field(game, "timeLeft"));
        tapWhenSwingingLeft(game);
        Phone.waitFor("the timer", () -> Phone.field(game, "timeLeft") < GameScreen2.roundTimeMs);
        Phone.waitFor("the lost round", () -> at(game, 4), 40000);
        // Losing by time takes 300, so 500 becomes 200.
        assertEquals(200, game.score);
        MenuTest.waitForScreen("You lose!\n200\n-300\n");
        Phone.waitFor("the same level", () -> at(game, 1));
        assertEquals(1, game.level);
    }

    @Test
    public void backToTheMenuSavesTheGameAndSavedGameResumesIt() throws Exception {
        savedGame(1, 500);
        GameScreen2 game = playSavedGame();
        assertEquals(1, game.level);
        assertEquals(500, game.score);
        Phone.waitFor("play", () -> game.state2 == 2);
        Phone.press(Phone.SOFT_RIGHT);
        MenuTest.waitForScreen("Do you want to go back to");
        // Before the timer runs, the back question mentions no 300-point loss.
        assertFalse(Phone.screen().contains("300"));
        // Every line of the wrapped level title must fit the view width in the game's font.
        String[] lines = MenuRenderer.buildMenu(game.getLevelTitle(), BaseScreen.viewWidth, BaseScreen.font);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], BaseScreen.font.stringWidth(lines[i]) <= BaseScreen.viewWidth);
        }
        // A second SOFT_RIGHT declines and returns to play.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("play again", () -> game.menuMode == 0);
        tapWhenSwingingLeft(game);
        // Once the timer has started, leaving costs 300 points, as the question now says.
        Phone.press(Phone.SOFT_RIGHT);
        MenuTest.waitForScreen("300 points.");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> game.state == 2);
        byte[] record = MenuTest.record();
        assertEquals(1, GameConfig.readInt(record, 3));
        // Confirming saves level 1 at offset 3 and the reduced score, 200, at offset 7.
        assertEquals(200, GameConfig.readInt(record, 7));

        Phone.press(Phone.FIRE);
        MenuTest.waitForScreen("New game\nSaved game\n");
        // UP moves from Saved game to New game, which starts level 0 with a score of 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 1", () -> game.state == 3 && game.state2 == 1);
        assertEquals(0, game.level);
        assertEquals(0, game.score);
    }
}
