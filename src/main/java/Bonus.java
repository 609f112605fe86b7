public final class Bonus extends Sprite {

    private static final int[][] XX = {{120000, 120000}, {150000, 150000}};
    private static final int[][] YY = {{36}, {54}};
    private static final int[][] SPEEDS = {{1000}, {1000}};
    private int level;
    private int value;

    /**
     * Levels start at 40: level 40 uses row 0 and level 41 uses row 1. Higher levels throw the
     * explicit exception. Lower levels give a negative index and fail on the array access.
     */
    public final void setLevel(int level) {
        this.level = level;
        value = level - 40;
        if (value >= XX.length) {
            throw new RuntimeException("SIZES array in Bonus class too small : " + value + "/" + XX.length);
        }
        width = XX[value][0];
        height = XX[value][1];
        setFrames(YY[value], SPEEDS[value]);
        angle = 0;
        fixed = false;
    }

    public final boolean isCollectable() {
        return true;
    }

    /**
     * Only rotors collect the bonus. Level 40 raises the busy count, level 41 adds time, and any
     * rotor hit removes the bonus.
     */
    public final void onHit(Sprite s, long time, long timeWithRotorBoost) {
        if (s instanceof Rotor) {
            switch (level) {
                case 40:
                    ((BaseScreen) GameScreen2.current).incBusy();
                    break;

                case 41: // Add time
                    GameScreen2.current.addTime();
                    break;
            }
            ((BaseScreen) GameScreen2.current).removeObject(this);
        }
    }
}
