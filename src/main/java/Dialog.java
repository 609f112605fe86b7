/**
 * A ball, circle or bumper of the playfield, types 10 to 38. Each type has a row of TYPES: its
 * first image and frame count (from the images GameConfig.spriteFrames loads), its size in world
 * units, its hits and its flags; bumpers and obstacles also kick the rotor pair.
 */
public final class Dialog extends Sprite {

    private static final int HARMFUL = 1, PIVOT_ONLY = 2, BOUNCE = 4, SOLID = 8, COUNTED = 16;

    /**
     * One row a type from 10: first image, frames, size, hits, flags, kick.
     */
    private static final int[][] TYPES = {
        {26, 5, 160000, 1, COUNTED, 0},         // 10 green ball
        {13, 1, 160000, 1, BOUNCE | SOLID, 20}, // 11 bumper
        {57, 4, 160000, 1, COUNTED, 0},         // 12 white ball
        {46, 1, 160000, 1, COUNTED, 0},         // 13 red ball
        {70, 1, 160000, 1, COUNTED, 0},         // 14 yellow ball
        {8, 1, 200000, 2, COUNTED, 0},          // 15 big blue, two hits
        {14, 1, 220000, 1, BOUNCE | SOLID, 30}, // 16 big bumper
        {12, 1, 160000, 1, COUNTED | PIVOT_ONLY, 0}, // 17 blue circle
        {48, 1, 160000, 1, COUNTED | PIVOT_ONLY, 0}, // 18 red circle
        {72, 1, 160000, 1, COUNTED | PIVOT_ONLY, 0}, // 19 yellow circle
        {25, 1, 160000, 1, COUNTED | PIVOT_ONLY, 0}, // 20 gray circle
        {53, 1, 100000, 1, COUNTED, 0},          // 21 small blue
        {5, 1, 160000, 1, HARMFUL, 0},          // 22 bad gray ball
        {6, 1, 200000, 1, HARMFUL, 0},          // 23 big bad gray ball
        {39, 1, 100000, 1, HARMFUL, 0},          // 24 little bad gray ball
        {38, 1, 100000, 1, HARMFUL, 0},          // 25 little bad gray ball 2
        {7, 1, 200000, 1, BOUNCE | SOLID, 10},  // 26 big black circle
        {56, 1, 260000, 1, BOUNCE | SOLID, 10}, // 27 very big black circle
        {9, 1, 160000, 1, BOUNCE | SOLID, 10},  // 28 black circle
        {40, 1, 100000, 1, PIVOT_ONLY, 0},       // 29 little blue circle
        {42, 1, 100000, 1, COUNTED, 0},          // 30 little yellow circle
        {41, 1, 100000, 1, PIVOT_ONLY, 0},       // 31 little red circle
        {46, 1, 100000, 1, 0, 0},                // 32 red ball, small
        {70, 1, 100000, 1, 0, 0},                // 33 yellow ball, small
        {26, 5, 100000, 1, 0, 0},                // 34 green ball, small
        {57, 4, 100000, 1, 0, 0},                // 35 white ball, small
        {5, 1, 160000, 1, HARMFUL | PIVOT_ONLY, 0}, // 36 bad gray ball, pivot only
        {13, 1, 120000, 1, BOUNCE | SOLID, 15},  // 37 small bumper
        {9, 1, 100000, 1, BOUNCE | SOLID, 5}     // 38 little black circle
    };
    private static final int[] POP_FRAMES = {20, 21, 22, 23};
    private static final int[] POP_DURATIONS = {100, 100, 100, 105};
    private static final int[] HARMFUL_POP_FRAMES = {10};
    private static final int[] HARMFUL_POP_DURATIONS = {305};

    public static int flags;
    public static int width;
    public static int height;
    public static byte kind;
    public static boolean bouncing;
    public static int bounceForce;
    public static byte timer;
    public static boolean loop;
    public static boolean finish;
    public static boolean stop;
    public static byte maxHp;
    public static byte curHp;
    public static int killScore;
    public static int shotScore;
    public static int curSpeed;
    public static int maxSpeed;
    public static int accel;
    public static int decel;

    /** Hits left; a rotor collides with this only while above 0. */
    int hits;
    /** Harmful: a rotor that hits it loses a life. */
    boolean harmful;
    /** Only the pivot reacts to it; the swinging rotor passes through. */
    boolean pivotOnly;
    /** The strength of the kick a rotor gets; Rotor.onHit multiplies it by 60. */
    int kick;
    /** The swinging rotor bounces off it. */
    boolean bounce;
    private int[] row;
    private boolean popping;

    public final void setType(int type) {
        row = TYPES[(type & 255) - 10];
        final int[] frames = new int[row[1]];
        final int[] durations = new int[row[1]];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = row[0] + i;
            durations[i] = 200;
        }
        setFrames(frames, durations);
        super.width = row[2];
        super.height = row[2];
        hits = row[3];
        harmful = (row[4] & HARMFUL) != 0;
        pivotOnly = (row[4] & PIVOT_ONLY) != 0;
        bounce = (row[4] & BOUNCE) != 0;
        kick = row[5];
    }

    /**
     * Takes one hit unless solid. At no hits left it pops: the explosion plays and onLoop removes
     * it when the frames end.
     */
    public final void onHit(Sprite s, long time, long elapsed) {
        if ((row[4] & SOLID) == 0 && hits > 0 && --hits == 0) {
            popping = true;
            if (harmful) {
                startAnimation(HARMFUL_POP_FRAMES, HARMFUL_POP_DURATIONS, true);
            } else {
                startAnimation(POP_FRAMES, POP_DURATIONS, true);
            }
            if ((row[4] & COUNTED) != 0) {
                GameScreen2.current.onDialogClosed(this);
            }
        }
    }

    protected final void onLoop() {
        popping = false;
        GameScreen2.current.removeObject(this);
    }

    public final boolean isBusy() {
        return popping;
    }
}
