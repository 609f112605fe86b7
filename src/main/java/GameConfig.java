/*
 * Holds the game's shared static data: text tables in five languages indexed by the language byte,
 * the list of resource names with the image and raw-data arrays sized to match it, animation frame
 * tables, and the settings kept between runs. loadSettings and saveSettings convert those settings
 * to and from one 23-byte layout using the big-endian readInt and writeInt helpers. Along with the
 * fields here, they also read and write BaseScreen.savedLevel and BaseScreen.savedScore.
 * resetScores changes values in memory only, and drawBackground fills the whole BaseScreen area
 * with one colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final class with only static members, so all state here is global and shared by every screen
 * that reads it.
 */
public final class GameConfig
{
    /**
     * Every text table below has five entries in this same order, so entry i of any table is the
     * text for language code i. Adding a language means adding an entry at the same index in every
     * table, or lookups with the new index will run past the end of the shorter arrays.
     */
    public static final String[] LANGUAGE_CODES = {"en", "fr", "de", "it", "es"};
    /**
     * Display names in LANGUAGE_CODES order. Its length is the bound that loadSettings checks the
     * stored language byte against, so it must stay equal to the length of the other tables.
     */
    public static final String[] LANGUAGE_NAMES = {"English", "Français", "Deutsch", "Italiano", "Español"};
    public static final String[] PLAY_LABELS = {"Play", "Jouer", "Spielen", "Gioca", "Jugar"};
    public static final String[] SCORES_LABELS = {"Scores", "Scores", "Punktestand", "Punteggi", "Resultados"};
    /**
     * Private and not final, so only code inside this class can read or reassign it.
     */
    private static String[] REMOVE_LABELS = {"Remove", "Effacer", "Remove", "Remove", "Remove"};
    public static final String[] HELP_LABELS = {"Help", "Aide", "Hilfe", "Aiuto", "Ayuda"};
    public static final String[] LANGUAGE_LABELS = {"Language", "Langue", "Sprache", "Lingua", "Idioma"};
    public static final String[] SOUND_LABELS = {"Sound", "Son", "Sound", "Audio", "Sonido"};
    public static final String[] VIBRATOR_LABELS = {"Vibrator", "Vibreur", "Vibration", "Vibratore", "Vibrador"};
    public static final String[] CREDITS_LABELS = {"CreditZ", "CreditZ", "CreditZ", "CreditZ", "CreditZ"};
    public static final String[] QUIT_LABELS = {"Quit", "Quitter", "Beenden", "Esci", "Abandonar"};
    /**
     * Private like REMOVE_LABELS, so other classes cannot reach these button labels directly.
     */
    private static String[] OK_LABELS = {"OK", "OK", "OK", "OK", "Aceptar"};
    private static String[] CANCEL_LABELS = {"Cancel", "Annuler", "Abbrechen", "Annulla", "Cancelar"};
    private static String[] BACK_LABELS = {"Back", "Retour", "Zurück", "Indietro", "Atrás"};
    private static String[] YES_LABELS = {"Yes", "Oui", "Ja", "Sì", "Sí"};
    private static String[] NO_LABELS = {"No", "Non", "Nein", "No", "No"};
    public static final String[] PLEASE_WAIT_TEXTS = {"Please wait\u2026", "Veuillez patienter\u2026", "Bitte warten...", "Attendi\u2026", "Espera, por favor ..."};
    public static final String[] LOW_LABELS = {"Low", "Bas", "Leise", "Basso", "Bajo"};
    public static final String[] NORMAL_LABELS = {"Normal", "Normal", "Normal", "Normale", "Normal"};
    public static final String[] ON_LABELS = {"On", "Activé", "Ein", "Attivato", "Activado"};
    public static final String[] OFF_LABELS = {"Off", "Désactivé", "Aus", "Disattivato", "Desactivado"};
    public static final String[] RESET_GAME_LABELS = {"Reset game", "Réinitialiser la partie", "Spielstand löschen", "Ripristina il gioco", "Restablecer juego"};
    public static final String[] DELETE_SAVES_PROMPTS = {"Do you really want to delete all your saves?", "Faut-il réellement effacer toutes les sauvegardes ?", "Möchtest du wirklich alle gespeicherten Spiele löschen?", "Eliminare tutti i dati salvati?", "¿Estás seguro que quieres borrar todos los datos?"};
    /**
     * Ordinal labels from first to third, one table per rank. That is three tables, the same count
     * as the slots in highScores.
     */
    public static final String[] FIRST_LABELS = {"1st", "1er", "1.", "1°", "1º"};
    public static final String[] SECOND_LABELS = {"2nd", "2ème", "2.", "2°", "2º"};
    public static final String[] THIRD_LABELS = {"3rd", "3ème", "3.", "3°", "3º"};
    public static final String[] FREE_MEMORY_MESSAGES = {"Free some memory!", "Libère de la mémoire!", "Sorge für mehr Speicherplatz!", "Libera un pò di memoria!", "\u00A1Libera algo de memoria!"};
    /**
     * Long sentences like these are wider than a phone screen, so whatever draws them has to wrap
     * them. The German entry is the longest.
     */
    public static final String[] HOW_TO_PLAY_TEXTS = {"Press any key to move. You must hit all the balloons of each level in a limited time.", "Appuie sur n'importe quelle touche pour te déplacer. Il faut faire éclater les ballons de chaque niveau en temps limité.", "Drück zum Fortbewegen eine beliebige Taste. Du mußt alle Ballons auf jedem Level in einem bestimmten Zeitraum treffen.", "Premi un tasto qualsiasi per spostarti. Devi colpire tutti i palloni di ogni livello in un tempo limitato.", "Pulsa cualquier tecla para moverte. Tienes que darles a todos los globos de cada nivel en un tiempo determinado."};
    public static final String[] NEW_GAME_LABELS = {"New game", "Nouvelle partie", "Neues Spiel", "Nuovo gioco", "Juego nuevo"};
    public static final String[] SAVED_GAME_LABELS = {"Saved game", "Partie en cours", "Gespeichertes Spiel", "Gioco salvato", "Juego almacenado"};
    public static final String[] LEVEL_LABELS = {"Level", "Niveau", "Level", "Livello", "Nivel"};
    public static final String[] OPTIONS_LABELS = {"Options", "Options", "Optionen", "Opzioni", "Opciones"};
    private static String[] EASY_LABELS = {"Easy", "facile", "Einfach", "Facile", "Fácil"};
    private static String[] MEDIUM_LABELS = {"Medium", "moyen", "Mittel", "Medio", "Medio"};
    private static String[] DIFFICULT_LABELS = {"Difficult", "difficile", "Schwer", "Difficile", "Difícil"};
    /**
     * Lose and win messages follow the same five-language order; the Spanish entries begin with
     * the inverted exclamation mark.
     */
    public static final String[] LOSE_MESSAGES = {"You lose!", "Perdu", "Verloren!", "Hai perso!", "\u00A1Has perdido!"};
    public static final String[] WIN_MESSAGES = {"You win!", "Gagné", "Gewonnen!", "Hai vinto!", "\u00A1Has ganado!"};
    public static final String[] QUIT_CONFIRM_TEXTS = {"Do you want to quit?", "Veux-tu quitter ?", "Möchtest du das Spiel beenden?", "Uscire?", "\u00BFQuieres abandonar?"};
    public static final String[] PAUSE_LABELS = {"Pause", "Pause", "Pause", "Pausa", "Pausa"};
    public static final String[] BACK_TO_MENU_TEXTS = {"Do you want to go back to the menu?", "Veux-tu revenir au menu ?", "Möchtest Du zurück ins Menü?", "Desideri tornare al menu?", "\u00BFQuieres volver al menú?"};
    public static final String[] SAVE_CONFIRM_TEXTS = {"Your current game  and score will be saved.", "Ta partie en cours et ton score seront sauvegardés.", "Dein aktuelles Spiel und Dein Punktestand werden gespeichert.", "Il gioco e il punteggio correnti verranno salvati.", "Tu partida y tu puntuación actual serán almacenadas."};
    /**
     * The 100-point figure exists only inside these strings; nothing in this class deducts points,
     * so changing the penalty elsewhere also means editing all five texts by hand.
     */
    public static final String[] QUIT_PENALTY_TEXTS = {"You haven't finished this level, quitting will cost you 100 points.", "Tu n'as pas fini ce niveau, quitter te coûtera 100 points.", "Du hast diesen Level noch nicht beendet. Wenn Du jetzt beendest, verlierst Du 100 Punkte.", "Non hai terminato questo livello, se esci perderai 100 punti.", "No has terminado este nivel, si lo dejas ahora perderás 100 puntos."};
    public static final String[] SCORE_LABELS = {"Score", "Score", "Punktestand", "Punteggio", "Puntuación"};
    /**
     * All five entries are the same single concatenated string, so the language index does not
     * change this text. Its pieces are marked off by '=' characters, some doubled as '==', rather
     * than by newline characters.
     */
    public static final String[] CREDITS_TEXTS = {
                                                  "Information and technical support :" +
                                                                                         "=info=" +
                                                                                                   "@alphastudio.example" +
                                                  "==Twin Spin=" +
                                                                         "©Alpha Studio/Beta Games 2005" +
                                                  "==DEVELOPED BY=" +
                                                                      "Alpha Studio" +
                                                  "==DESIGNED BY=" +
                                                                     "Beta Games" +
                                                  "==Alpha Studio==" +
                                                  "PROJECT MANAGER=" +
                                                     "Claire Dupont" +
                                                  "==ART DIRECTOR=" +
                                                   "Louis Martin" +
                                                  "==GAME DESIGNER=" +
                                                  "Hugo Bernard" +
                                                  "==PROGRAMMERS=" +
                                                    "Eric Lambert" +
                                                  "=Yves Moreau" +
                                                  "==GRAPHIC ARTIST=" +
                                                  "Sophie Girard" +
                                                  "==SOUND ARTIST=" +
                                                "Julien Roux" +
                                                  "==TESTER=" +
                                                               "Nicolas Faure" +
                                                  "==Beta Games==" +
                                                  "PROJECT MANAGER & GAME NAME DESIGNER=" +
                                                                                           "Pierre Blanc" +
                                                  "==ART DIRECTOR, GAME & LEVEL DESIGNER=" +
                                                  "Marie Lefevre",
                                                  "Information and technical support :" +
                                                                                         "=info=" +
                                                                                                   "@alphastudio.example" +
                                                  "==Twin Spin=" +
                                                                         "©Alpha Studio/Beta Games 2005" +
                                                  "==DEVELOPED BY=" +
                                                                      "Alpha Studio" +
                                                  "==DESIGNED BY=" +
                                                                     "Beta Games" +
                                                  "==Alpha Studio==" +
                                                  "PROJECT MANAGER=" +
                                                     "Claire Dupont" +
                                                  "==ART DIRECTOR=" +
                                                   "Louis Martin" +
                                                  "==GAME DESIGNER=" +
                                                  "Hugo Bernard" +
                                                  "==PROGRAMMERS=" +
                                                    "Eric Lambert" +
                                                  "=Yves Moreau" +
                                                  "==GRAPHIC ARTIST=" +
                                                  "Sophie Girard" +
                                                  "==SOUND ARTIST=" +
                                                "Julien Roux" +
                                                  "==TESTER=" +
                                                               "Nicolas Faure" +
                                                  "==Beta Games==" +
                                                  "PROJECT MANAGER & GAME NAME DESIGNER=" +
                                                                                           "Pierre Blanc" +
                                                  "==ART DIRECTOR, GAME & LEVEL DESIGNER=" +
                                                  "Marie Lefevre",
                                                  "Information and technical support :" +
                                                                                         "=info=" +
                                                                                                   "@alphastudio.example" +
                                                  "==Twin Spin=" +
                                                                         "©Alpha Studio/Beta Games 2005" +
                                                  "==DEVELOPED BY=" +
                                                                      "Alpha Studio" +
                                                  "==DESIGNED BY=" +
                                                                     "Beta Games" +
                                                  "==Alpha Studio==" +
                                                  "PROJECT MANAGER=" +
                                                     "Claire Dupont" +
                                                  "==ART DIRECTOR=" +
                                                   "Louis Martin" +
                                                  "==GAME DESIGNER=" +
                                                  "Hugo Bernard" +
                                                  "==PROGRAMMERS=" +
                                                    "Eric Lambert" +
                                                  "=Yves Moreau" +
                                                  "==GRAPHIC ARTIST=" +
                                                  "Sophie Girard" +
                                                  "==SOUND ARTIST=" +
                                                "Julien Roux" +
                                                  "==TESTER=" +
                                                               "Nicolas Faure" +
                                                  "==Beta Games==" +
                                                  "PROJECT MANAGER & GAME NAME DESIGNER=" +
                                                                                           "Pierre Blanc" +
                                                  "==ART DIRECTOR, GAME & LEVEL DESIGNER=" +
                                                  "Marie Lefevre",
                                                  "Information and technical support :" +
                                                                                         "=info=" +
                                                                                                   "@alphastudio.example" +
                                                  "==Twin Spin=" +
                                                                         "©Alpha Studio/Beta Games 2005" +
                                                  "==DEVELOPED BY=" +
                                                                      "Alpha Studio" +
                                                  "==DESIGNED BY=" +
                                                                     "Beta Games" +
                                                  "==Alpha Studio==" +
                                                  "PROJECT MANAGER=" +
                                                     "Claire Dupont" +
                                                  "==ART DIRECTOR=" +
                                                   "Louis Martin" +
                                                  "==GAME DESIGNER=" +
                                                  "Hugo Bernard" +
                                                  "==PROGRAMMERS=" +
                                                    "Eric Lambert" +
                                                  "=Yves Moreau" +
                                                  "==GRAPHIC ARTIST=" +
                                                  "Sophie Girard" +
                                                  "==SOUND ARTIST=" +
                                                "Julien Roux" +
                                                  "==TESTER=" +
                                                               "Nicolas Faure" +
                                                  "==Beta Games==" +
                                                  "PROJECT MANAGER & GAME NAME DESIGNER=" +
                                                                                           "Pierre Blanc" +
                                                  "==ART DIRECTOR, GAME & LEVEL DESIGNER=" +
                                                  "Marie Lefevre",
                                                  "Information and technical support :" +
                                                                                         "=info=" +
                                                                                                   "@alphastudio.example" +
                                                  "==Twin Spin=" +
                                                                         "©Alpha Studio/Beta Games 2005" +
                                                  "==DEVELOPED BY=" +
                                                                      "Alpha Studio" +
                                                  "==DESIGNED BY=" +
                                                                     "Beta Games" +
                                                  "==Alpha Studio==" +
                                                  "PROJECT MANAGER=" +
                                                     "Claire Dupont" +
                                                  "==ART DIRECTOR=" +
                                                   "Louis Martin" +
                                                  "==GAME DESIGNER=" +
                                                  "Hugo Bernard" +
                                                  "==PROGRAMMERS=" +
                                                    "Eric Lambert" +
                                                  "=Yves Moreau" +
                                                  "==GRAPHIC ARTIST=" +
                                                  "Sophie Girard" +
                                                  "==SOUND ARTIST=" +
                                                "Julien Roux" +
                                                  "==TESTER=" +
                                                               "Nicolas Faure" +
                                                  "==Beta Games==" +
                                                  "PROJECT MANAGER & GAME NAME DESIGNER=" +
                                                                                           "Pierre Blanc" +
                                                  "==ART DIRECTOR, GAME & LEVEL DESIGNER=" +
                                                  "Marie Lefevre"
    };
    /**
     * Same word in all five slots, so indexing by language gives the same result for every
     * language.
     */
    private static String[] EXCLUSIVITY_LABELS = {"exclusivity", "exclusivity", "exclusivity", "exclusivity", "exclusivity"};
    /**
     * Identical in every language, like the two tables around it.
     */
    public static final String[] COPYRIGHT_LABELS = {"© Alpha Studio 2005", "© Alpha Studio 2005", "© Alpha Studio 2005", "© Alpha Studio 2005", "© Alpha Studio 2005"};
    public static final String[] PARTNERSHIP_LABELS = {"in partnership with", "in partnership with", "in partnership with", "in partnership with", "in partnership with"};
    /**
     * Resource names in slot order. Slots 0 to 75 are the 76 PNG images and slots 76 to 79 are the
     * four sound files. The sizes of images and resourceData and the sound ids the game plays
     * depend on this count and order, so a name inserted before the sounds shifts all of them.
     */
    public static final String[] RESOURCE_FILE_NAMES =
    {
    "arrow_down_left.png", "arrow_down_right.png", "arrow_right.png", "arrow_up_left.png",
    "arrow_up_right.png", "bad_gray_ball.png", "big_bad_gray_ball.png", "big_black_circle.png",
    "big_blue.png", "black_circle.png", "black_explosion.png", "black_tile.png", "blue_circle.png",
    "bumper.png", "bumper_big.png", "diagonal_tile_1.png", "diagonal_tile_2.png",
    "diagonal_tile_3.png", "diagonal_tile_4.png", "explosion.png", "explosion1.png",
    "explosion2.png", "explosion3.png", "explosion4.png", "globz_logo.png", "gray_circle.png",
    "green_ball_1.png", "green_ball_2.png", "green_ball_3.png", "green_ball_4.png", "green_ball_5.png",
    "green_tile.png", "infra.png", "infra_logo.png", "left_balls_icon.png", "left_life_icon.png",
    "life.png", "light_green_tile.png", "little2_bad_gray_ball.png", "little_bad_gray_ball.png",
    "little_blue_circle.png", "little_red_circle.png", "little_yellow_circle.png",
    "logo_alcatel.png", "pasta.png", "pyramid.png", "red_ball.png", "red_big.png", "red_circle.png",
    "red_happy.png", "red_hit.png", "red_small.png", "skeys.png", "small_blue.png", "timer.png",
    "twinspin.png", "very_big_black_circle.png", "white_ball_1.png", "white_ball_2.png",
    "white_ball_3.png", "white_ball_4.png", "white_star_1.png", "white_star_2.png",
    "white_star_3.png", "white_star_4.png", "white_star_5.png", "white_star_6.png",
    "white_star_7.png", "white_star_8.png", "worlds.png", "yellow_ball.png", "yellow_big.png",
    "yellow_circle.png", "yellow_happy.png", "yellow_hit.png", "yellow_small.png",
    "fin.snd", "gagne.snd", "perdu.snd", "theme.snd"};
    /**
     * Allocated with 76 slots in the static block, one per image name. Index i therefore pairs
     * with RESOURCE_FILE_NAMES[i] for i from 0 to 75. Every slot stays null until something
     * assigns it.
     */
    public static Image[] images;
    /**
     * Allocated with 80 rows in the static block, one per resource name including the four sounds.
     * Each row starts as null until it is assigned.
     */
    public static byte[][] resourceData;
    /**
     * Each value is a slot in images and RESOURCE_FILE_NAMES. All the values lie between 0 and 75,
     * so every entry names a PNG and never a sound slot. For example, 13 is bumper.png and 47 is
     * red_big.png. Value 13 appears twice, at positions 0 and 22, so the same picture can be
     * shared by two frame sequences.
     */
    public static final int[] spriteFrames = {13, 47, 51, 49, 50, 75, 71, 74, 73, 20, 21, 22, 23, 10, 8, 53, 39, 5, 38, 6, 70, 46, 13, 14, 57, 58, 59, 60, 26, 27, 28, 29, 30, 40, 12, 25, 41, 48, 42, 72, 9, 7, 56, 2, 4, 1, 3, 0, 61, 62, 63, 64, 65, 66, 67, 68, 36, 31, 37, 15, 16, 17, 18, 11, 45, 34, 35, 54};
    /**
     * Initialized to 10000 here and assigned the same value again in the static block.
     */
    public static int baseTimer = 10000;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Six durations that sum to 12700. With Sprite.renderAnimation, the running ends are 700,
     * 3700, 6700, 9700, 12700 and 12700. The wrapped time always stays below 12700, so the frame
     * chosen with this table is at most the fifth, and the zero-length sixth entry is never drawn.
     */
    public static final int[] frameDurations = {700, 3000, 3000, 3000, 3000, 0};

    /**
     * Index into every text table. It is persisted as byte 0 of the settings record and so limited
     * to a single byte.
     */
    public static byte language;

    /**
     * Set only by loadSettings, and only on the out-of-range path. Nothing in this class ever sets
     * it back to false.
     */
    public static boolean languageInvalid;

    /**
     * Not part of the layout that loadSettings and saveSettings handle, so those two methods
     * neither restore it nor store it.
     */
    public static boolean musicOn;

    /**
     * Persisted as byte 1 of the settings record.
     */
    public static byte soundLevel;

    /**
     * Persisted as byte 2. saveSettings writes it as 1 or 0, and loadSettings reads any nonzero
     * byte as true.
     */
    public static boolean vibratorEnabled;

    /**
     * Three slots, persisted at record offsets 11, 15 and 19. resetScores sets all three to 0.
     */
    public static int[] highScores = new int[3];

    static
    {
        // 76 matches the number of .png names at the start of RESOURCE_FILE_NAMES.
        images = new Image[76];
        // 80 matches the full length of RESOURCE_FILE_NAMES, images and sounds together.
        resourceData = new byte[80][];
        // Repeats the value already given by the field initializer, so baseTimer is 10000 once
        // class setup ends.
        baseTimer = 10000;
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    // Writes a big-endian 32-bit value.
    private static void writeInt(int value, byte[] buffer, int offset)
    {
        // The most significant byte comes first. For example, 0x01020304 becomes bytes 1, 2, 3 and
        // 4 from offset upward. The buffer needs four free bytes starting at offset.
        buffer[offset] = (byte)(value >> 24);
        buffer[offset + 1] = (byte)(value >> 16 & 0xFF);
        buffer[offset + 2] = (byte)(value >> 8 & 0xFF);
        buffer[offset + 3] = (byte)value;
    }

    /**
     * Reads a value back from the big-endian layout that writeInt produces.
     */
    public static int readInt(byte[] buffer, int offset)
    {
        // Each byte is masked with 0xFF before shifting, so a stored 0xFF adds 255 rather than
        // sign-extending to -1 and overwriting the higher bits. This way -1, which writeInt stores
        // as FF FF FF FF, reads back as -1.
        return buffer[offset + 3] & 0xFF | (buffer[offset + 2] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24;
    }

    /**
     * Record layout shared with saveSettings: byte 0 language, byte 1 soundLevel, byte 2 vibrator
     * flag, bytes 3 to 6 BaseScreen.savedLevel, bytes 7 to 10 BaseScreen.savedScore, bytes 11 to
     * 22 the three high scores. The array must hold at least 23 bytes, and both methods must keep
     * the same order.
     */
    public static void loadSettings(byte[] data)
    {
        // Stored as a raw byte with no range check at this point.
        language = data[0];
        // BaseScreen.detectLocale is called only when the stored index is at or past the end of
        // LANGUAGE_NAMES, thanks to the short-circuit &&. languageInvalid is set only if that call
        // returns false. With an index of 5 and five languages, the call is made; with index 2 it
        // is skipped.
        if (language >= LANGUAGE_NAMES.length && !BaseScreen.detectLocale())
        {
            languageInvalid = true;
        }
        soundLevel = data[1];
        // Any nonzero byte counts as enabled, which matches the 1 or 0 that saveSettings writes.
        vibratorEnabled = data[2] != 0;
        // Bytes 3 to 6 hold the level and bytes 7 to 10 hold the score, both big-endian.
        BaseScreen.savedLevel = readInt(data, 3);
        BaseScreen.savedScore = readInt(data, 7);
        for (int i = 0; i < 3; i++)
        {
            // i << 2 is i * 4, so the three scores come from offsets 11, 15 and 19. The last one
            // ends at byte 22.
            highScores[i] = readInt(data, 11 + (i << 2));
        }
    }

    /**
     * Writes the same 23-byte layout that loadSettings reads, into an array supplied by the
     * caller. The method only fills the bytes; storing the array is left to the caller.
     */
    public static void saveSettings(byte[] data)
    {
        data[0] = language;
        data[1] = soundLevel;
        // Stored as exactly 1 or 0 so loadSettings' nonzero test restores the flag.
        data[2] = (byte)(vibratorEnabled ? 1 : 0);
        writeInt(BaseScreen.savedLevel, data, 3);
        writeInt(BaseScreen.savedScore, data, 7);
        for (int i = 0; i < 3; i++)
        {
            // Same offsets as loadSettings: 11, 15 and 19, four bytes each.
            writeInt(highScores[i], data, 11 + (i << 2));
        }
    }

    /**
     * Changes memory only. Nothing here writes the record, so saveSettings must run afterwards for
     * the reset to last. Language, soundLevel and the vibrator flag keep their values.
     */
    public static void resetScores()
    {
        // Both fields are set to -1, which writeInt stores as four 0xFF bytes and readInt brings
        // back as -1 after a save and load.
        BaseScreen.savedLevel = -1;
        BaseScreen.savedScore = -1;
        for (int i = 0; i < 3; i++)
        {
            // Each high-score slot goes back to 0. This is in memory only, until saveSettings
            // writes it.
            highScores[i] = 0;
        }
    }

    public static void drawBackground(Graphics g, int red, int green, int blue)
    {
        // Colour is given as separate red, green and blue components and set on g through
        // GameHelper before the fill.
        GameHelper.setGraphicsColorRgb(g, red, green, blue);
        // Covers the whole BaseScreen area from the origin, so anything drawn earlier in the frame
        // is hidden.
        g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }
}
