import javax.microedition.lcdui.Graphics;

/**
 * The playfield of the current level: its tiles, 270000 world units square, and the actors it
 * places at their tiles' centres.
 */
public final class Background {

    private static final int TILE = 270000;
    private static Background instance;
    private String[] tiles;

    public Background() {
        instance = this;
    }

    public static Background getInstance() {
        return instance;
    }

    /**
     * The rotor pair starts on the type 51 marker: the marker's rotor is the focus actor that
     * createActor sets.
     */
    public final void loadLevel(int level) {
        tiles = Level.TILES[level];
        final int[][] actors = Level.ACTORS[level];
        for (int i = 0; i < actors.length; i++) {
            final int x = actors[i][1] * TILE + TILE / 2;
            final int y = actors[i][2] * TILE + TILE / 2;
            GameScreen2.current.createActor(actors[i][0]).setPosition(x, y);
            if (actors[i][0] == 51) {
                GameScreen2.current.getFocusActor().setPosition(x, y);
            }
        }
    }

    /**
     * Walls are image 11, the diagonal tiles '1' to '4' images 15 to 18, and the floor alternates
     * images 31 and 37.
     */
    public final void drawScene(Graphics g) {
        final BaseScreen screen = BaseScreen.instance;
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length(); col++) {
                final char c = tiles[row].charAt(col);
                final int image = c == '#' ? 11 : c >= '1' && c <= '4' ? 15 + c - '1' : (row + col) % 2 == 0 ? 31 : 37;
                GameHelper.drawImageTransformed(g, image, screen.toScreenX(col * TILE), screen.toScreenY(row * TILE), 0);
            }
        }
    }

    private boolean isSolid(int col, int row) {
        return row < 0 || row >= tiles.length || col < 0 || col >= tiles[row].length() || tiles[row].charAt(col) != '.';
    }

    /**
     * Returns the index of the first solid tile that the sprite's box overlaps, row by row, or -1.
     * A tile outside the grid gives the index one past the last tile.
     */
    public final int getCollidingTile(Sprite sprite) {
        final int left = floorTile(sprite.getLeft());
        final int right = floorTile(sprite.getRight());
        final int top = floorTile(sprite.getTop());
        final int bottom = floorTile(sprite.getBottom());
        final int cols = tiles[0].length();
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                if (isSolid(col, row)) {
                    return row < 0 || row >= tiles.length || col < 0 || col >= cols ? cols * tiles.length : row * cols + col;
                }
            }
        }
        return -1;
    }

    private static int floorTile(int position) {
        return position >= 0 ? position / TILE : (position + 1) / TILE - 1;
    }
}
