public final class Bonus extends Sprite {

    private static final int[][] SIZES = {{120000, 120000}, {150000, 150000}};
    private static final int[][] FRAMES = {{36}, {54}};
    private static final int[][] DURATIONS = {{1000}, {1000}};
    private int type;
    private int row;

    /**
     * Types start at 40: type 40 uses row 0 and type 41 uses row 1. Higher types throw the
     * explicit exception. Lower types give a negative index and fail on the array access.
     */
    public final void setType(int type) {
        this.type = type;
        row = type - 40;
        if (row >= SIZES.length) {
            throw new RuntimeException("SIZES array in Bonus class too small : " + row + "/" + SIZES.length);
        }
        width = SIZES[row][0];
        height = SIZES[row][1];
        setFrames(FRAMES[row], DURATIONS[row]);
        angle = 0;
        fixed = false;
    }

    public final boolean isCollectable() {
        return true;
    }

    /**
     * Only rotors collect the bonus. Type 40 adds a life, type 41 adds time, and any
     * rotor hit removes the bonus.
     */
    public final void onHit(Sprite s, long time, long timeWithRotorBoost) {
        if (s instanceof Rotor) {
            switch (type) {
                case 40:
                    GameScreen2.current.addLife();
                    break;

                case 41: // Add time
                    GameScreen2.current.addTime();
                    break;
            }
            GameScreen2.current.removeObject(this);
        }
    }
}
