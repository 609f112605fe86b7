/**
 * A decoration of the playfield, types 50 to 55; type 51 marks where the rotor pair starts.
 */
public final class Scene extends Sprite {

    private static final int[][] FRAMES = {{61, 62, 63, 64, 65, 66, 67, 68}, {2}, {45}, {0}, {1}, {3, 4}};
    private static final int[][] DURATIONS = {{150, 150, 150, 150, 150, 150, 150, 150}, {1000}, {1000}, {1000}, {1000}, {500, 500}};

    public final void setType(int type) {
        setFrames(FRAMES[(type & 255) - 50], DURATIONS[(type & 255) - 50]);
    }
}
