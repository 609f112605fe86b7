/**
 * The level table. Each level is a grid of tiles, one string a row ('#' wall, '1' to '4' the
 * diagonal tiles, '.' floor), and its actors as {type, column, row}; type 51 is where the rotor
 * pair starts.
 */
public final class Level {

    public static byte cols;
    public static byte rows;
    public static short seed;
    public static long totalTime;

    static final String[][] TILES = {
        {
            "#########",
            "#1.....2#",
            "#.......#",
            "#.......#",
            "#.......#",
            "#.......#",
            "#.......#",
            "#4.....3#",
            "#########"
        },
        {
            "###########",
            "#1.......2#",
            "#.........#",
            "#.........#",
            "#...##....#",
            "#.........#",
            "#.........#",
            "#4.......3#",
            "###########"
        },
        {
            "#########",
            "#1.....2#",
            "#.......#",
            "#..#....#",
            "#.......#",
            "#4.....3#",
            "#########"
        }
    };

    static final int[][][] ACTORS = {
        {{51, 4, 4}, {15, 5, 4}, {40, 4, 5}, {22, 3, 4}, {14, 5, 2}, {50, 2, 2}, {11, 6, 6}, {41, 2, 6}},
        {{51, 3, 2}, {17, 4, 2}, {10, 8, 5}, {12, 7, 2}, {16, 6, 6}, {23, 2, 6}, {41, 8, 2}, {52, 5, 3}},
        {{51, 4, 3}, {13, 5, 3}, {12, 4, 4}, {15, 6, 3}, {26, 6, 1}, {53, 2, 4}, {32, 6, 4}}
    };

    public static int getCount() {
        return TILES.length;
    }
}
