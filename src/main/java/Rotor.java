/*
 * Moves a linked pair of sprites. The active rotor is positioned directly, and the other is held
 * at a fixed distance from it along an angle that advances every frame, so the inactive rotor
 * orbits the active one. A tap swaps the two roles and reverses the turning direction, and a line
 * joining the pair is drawn each frame. The kick velocity, the turn direction and the per-frame
 * timestamps are static and shared by every Rotor; only the first move or render call for a given
 * time does the frame's shared work. Hits from Dialog sprites can cost a life, kick the pair, and
 * turn the orbiting rotor off an obstacle by the shorter way.
 */
import javax.microedition.lcdui.Graphics;

public final class Rotor extends Sprite {

    // Quarter-turn lookup table, scaled by 1000
    private static final int[] sinTable = {
        1000, 999, 998, 996, 993, 989, 984, 979,
        973, 965, 957, 949, 939, 929, 918, 906,
        893, 880, 866, 851, 835, 819, 802, 784,
        766, 747, 727, 707, 686, 664, 642, 620,
        597, 573, 549, 524, 500, 474, 448, 422,
        396, 369, 342, 314, 286, 258, 230, 202,
        173, 144, 116, 87, 58, 29, 0
    };

    /**
     * The table has 55 entries, so quarterTurn = 54 steps per quarter turn. That gives halfTurn 108,
     * threeQuarterTurn 162 and fullTurn 216.
     */
    private static final int quarterTurn = sinTable.length - 1;
    private static final int halfTurn = quarterTurn << 1;
    private static final int threeQuarterTurn = (quarterTurn * 3);
    private static final int fullTurn = quarterTurn << 2;

    /**
     * Time of the last accepted tap; taps within 100 ms of it are ignored.
     */
    private static long lastToggle;

    /**
     * lastFrame and lastDraw are static, so when both rotors move in the same frame only the first
     * call per time value runs the shared update.
     */
    private static long lastFrame;
    private static long lastDraw;

    private static final int[][][] FRAMES = {{{75}, {71}}, {{51}, {47}}
    };
    private static final int[] DURATIONS = {1000};

    private static final int[][] HAPPY_FRAMES = {{73}, {49}};
    private static final int[] HAPPY_DURATIONS = {400};
    private static final int[][] HIT_FRAMES = {{74}, {50}};
    private static final int[] HIT_DURATIONS = {400};

    /**
     * Turn rate; advance adds speed * delta / 100 to the angle.
     */
    public static int speed = 4347;

    int kind;
    // Inversion flag
    private static boolean flip;
    /**
     * setActive, move and syncPartner dereference this without a null check, so it must be
     * assigned before those run.
     */
    Rotor partner;
    /**
     * Angle in 1/100000 of a turn. advance keeps it between -99999 and 99999, and syncPartner
     * reads the active rotor's value.
     */
    private int _angle;
    /**
     * True for the rotor that is placed directly. After setActive, the partner holds the opposite
     * value.
     */
    boolean active2;
    /**
     * Column of FRAMES: 0 for the active rotor, 1 for the other.
     */
    private int side;
    /**
     * The kick velocity is shared by both rotors. It is set by setKick, decayed in move, and
     * cleared by setPosition.
     */
    private static int dx;
    private static int dy;

    public Rotor(int kind) {

        // Set defaults
        fixed = false;
        resetSize();
        angle = 1;
        this.kind = kind;
    }

    public final void setPosition(int x, int y) {
        super.setPosition(x, y);

        // Moving the active rotor drags its partner to the matching orbit position. In either case
        // the kick is cleared.
        if (active2) {
            if (partner != null) {
                partner.syncPartner();
            }
        }

        dx = 0;
        dy = 0;
    }

    /**
     * Only the inactive rotor moves. It is placed 200000 units from its partner along the
     * partner's angle (the table values are scaled by 1000), and its velocity is zeroed. Called on
     * the active rotor, this does nothing.
     */
    private void syncPartner() {
        if (!active2) {
            posX = partner.getX() + 200000 * getSinFromAngle(partner._angle) / 1000;
            posY = partner.getY() + 200000 * getCosFromAngle(partner._angle) / 1000;
            setVelocity(0, 0);
        }
    }

    private void resetSize() {
        width = 80000;
        height = 80000;
    }

    public final void setActive(boolean on) {
        GameScreen2.current.setFocusActor(on ? this : partner);

        active2 = on;
        partner.active2 = !on;

        side = on ? 0 : 1;
        partner.side = 1 - side;

        resetSize();
        partner.resetSize();

        // Of these two calls, only the one on the inactive rotor moves anything.
        syncPartner();
        partner.syncPartner();

        applyAngleTable();
        partner.applyAngleTable();
    }

    private void applyAngleTable() {
        setFrames(FRAMES[kind][side], DURATIONS);
    }

    public final void move(long time, long delta) {
        Rotor actor = this;
        actor = active2 ? actor : partner;

        if (time != lastFrame) {
            actor.setVelocity(dx, dy);

            int sign = dx < 0 ? -1 : 1;
            // The kick loses delta * 20 / 10000 of itself per frame; for example, dx 1000 with
            // delta 50 loses 100 and becomes 900. If a large delta would push it past zero, it is
            // set to 0.
            dx -= (dx * delta * 20) / 10000L;
            if (dx * sign < 0) {
                dx = 0;
            }
            sign = dy < 0 ? -1 : 1;
            dy -= (dy * delta * 20) / 10000L;
            if (dy * sign < 0) {
                dy = 0;
            }
        }
        super.move(time, delta);

        // If neither rotor is active, this one takes the role.
        if (!(active2 || partner.active2)) {
            setActive(true);
        }
        if (time != lastFrame) {
            if (!GameScreen2.current.isFinished()) {
                // Any tapped key bit other than 0x20 and 0x40 swaps roles, except when state is 3
                // and state2 is not 2. The tap flags are then cleared, so one press swaps only
                // once.
                if ((BaseScreen.keysTapped & ~0x40 & ~0x20) != 0) {
                    if (BaseScreen.instance.state != 3 || GameScreen2.current.state2 == 2) {
                        actor.onTick(time);
                        BaseScreen.keysTapped = 0;
                    }
                }
                // The turn continues while the game runs; after it finishes, it continues only in
                // state 2.
                actor.advance(delta, flip);
            } else if (BaseScreen.instance.state == 2) {
                actor.advance(delta, flip);
            }
            // Re-placing the inactive rotor after the angle change keeps it on its orbit.
            actor.partner.syncPartner();
            lastFrame = time;
        }
    }

    public final void onTick(long time) {
        if ((time - lastToggle) > 100L) {
            lastToggle = time;

            // Rotate by half a turn
            partner._angle = (_angle + 50000) % 100000;

            // The partner sat at this rotor's position plus the offset for _angle, so the
            // half-turn angle puts this rotor back exactly where it already is. The swap therefore
            // causes no jump; from here on this rotor orbits the partner.
            setActive(false);

            // Each swap reverses the turning direction.
            flip = !flip;

            GameScreen2.current.timerStarted = true;
        }
    }

    private void advance(long delta, boolean flip) {
        // Steps the angle by speed * delta / 100; for example, 4347 * 20 / 100 = 869 for a delta
        // of 20, and flip makes the step negative. The remainder keeps Java's sign, so negative
        // angles are left for getSinFromAngle to wrap.
        _angle = (int) (_angle + (flip ? -1 : 1) * speed * delta / 100L);
        _angle %= 100000;
    }

    public final void renderAnimation(Graphics g, long time, long delta) {
        // The connecting line is drawn once per frame time, because lastDraw is shared by both
        // rotors.
        if (time != lastDraw) {
            final int x = BaseScreen.instance.toScreenX(getX());
            final int y = BaseScreen.instance.toScreenY(getY());
            final int toScreenX = BaseScreen.instance.toScreenX(partner.getX());
            final int toScreenY = BaseScreen.instance.toScreenY(partner.getY());

            GameHelper.setGraphicsColor(g, 0);
            g.drawLine(x, y, toScreenX, toScreenY);
            lastDraw = time;
        }

        super.renderAnimation(g, time, delta);
    }

    public final boolean checkCollision(Sprite s) {
        // A Bonus always counts as a hit; a Dialog counts only while its hits value is above zero.
        if (s instanceof Bonus) {
            return true;
        }
        if (s instanceof Dialog) {
            if (((Dialog) s).hits > 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean isEnemy() {
        return true;
    }

    public final boolean isCollectable() {
        return true;
    }

    public final void onHit(Sprite s, long time, long delta) {
        if (s instanceof Dialog) {
            final Dialog ball = (Dialog) s;

            // A pivotOnly Dialog affects only the active rotor.
            if (active2 || !ball.pivotOnly) {
                ball.onHit(this, time, delta);
                if (ball.harmful) {
                    if ((active2 || !ball.pivotOnly)) {
                        if (!GameScreen2.current.isFinished()) {
                            BaseScreen.instance.loseLife();
                            if (GameConfig.vibratorEnabled) {
                                GameHelper.vibrate(300);
                            }
                            startAnimation(HIT_FRAMES[kind], HIT_DURATIONS, true);
                        }
                    }
                }

                if (!ball.pivotOnly) {
                    // Kick along the current velocity direction, scaled to the power
                    final long power = ball.kick * 60;
                    final long absX = Math.abs(deltaX);
                    final long absY = Math.abs(deltaY);
                    final long max = Math.max(absX, absY);
                    // av approximates the vector length. For example, (30, 40) gives (30 + 40 +
                    // 40) / 2 = 55. The kick therefore has roughly the magnitude kick * 60.
                    // Centres that coincide give no direction, and at least 1 makes that no kick.
                    final long av = Math.max((absX + absY + max) / 2, 1);

                    setKick((int) (deltaX * power / av), (int) (deltaY * power / av));
                }

                // When the orbiting rotor is hit by a Dialog that bounces or already has hits, it
                // turns off that Dialog the shorter way.
                if (!active2 && !ball.pivotOnly) {
                    if (ball.bounce || ball.hits > 0) {
                        searchAngle(delta, s);
                    }
                }

                if (active2) {
                    partner.syncPartner();
                }
            }
        }
    }

    public static void setKick(int x, int y) {
        dx = x;
        dy = y;
    }

    public final boolean isStatic() {
        return true;
    }

    public final void adjustPosition(long delta, int overlapX, int overlapY) {
        // The active rotor is pushed back by the overlap and drags its partner. The orbiting rotor
        // instead turns until it is clear of every collision.
        if (active2) {
            setVelocity(0, 0);
            posX -= overlapX;
            posY -= overlapY;
            partner.syncPartner();
        } else {
            searchAngle(delta, null);
        }
    }

    /**
     * Tries both turning directions from the current angle. Each try steps partner._angle until no
     * collision is reported, checking only against hit when one is given and otherwise against the
     * whole game, then records the reached angle and the distance turned. flip is toggled once per
     * try and so is back at its start after the loop. If the first direction turned no further,
     * its angle is applied and flip inverted; otherwise the second try's angle, already in place,
     * is kept. Either way, flip ends as the chosen direction.
     */
    private void searchAngle(long delta, Sprite hit) {
        final int angle1 = partner._angle;
        final int[] count = {0, 0};
        final int[] angle0 = {angle1, angle1};
        for (int i = 0; i < 2; i++) {
            partner._angle = angle1;
            boolean b = true;
            while (b) {
                partner.advance(delta, !flip);
                syncPartner();
                if (hit != null) {
                    b = resolveCollision(hit);
                } else {
                    b = GameScreen2.current.checkCollision(this) >= 0;
                }
            }
            angle0[i] = partner._angle;
            // The turn is taken the short way round, so one across the wrap of the angle range
            // counts as small.
            count[i] = Math.abs(partner._angle - angle1) % 100000;
            // For example, turning from 5000 to 95000 gives 90000, which this reduces to 10000.
            count[i] = Math.min(count[i], 100000 - count[i]);
            flip = !flip;
        }
        if (count[0] <= count[1]) {
            flip = !flip;
            partner._angle = angle0[0];
            syncPartner();
        }
    }

    /**
     * Table lookup for an angle given in 1/100000 of a turn.
     *
     * @param angle angle to look up
     * @return value scaled by 1000
     */
    public static int getSinFromAngle(int angle) {
        // Wraps the angle into 0..99999, then rounds it to one of the steps 0..216. For example,
        // 25000 gives (25000 * 216 + 50000) / 100000 = 54, the quarter-turn step. -10000 becomes
        // 90000, which is step 194.
        angle = angle % 100000;
        while (angle < 0) {
            angle += 100000;
        }
        int idx = (int) (((long) angle * fullTurn + 50000L) / 100000L);
        // The first quarter reads the table directly, the second reads it mirrored and negated,
        // the third negated, and the fourth mirrored, so step 194 reads sinTable[216 - 194 = 22].
        if (idx >= 0 && idx <= quarterTurn) {
            return sinTable[idx];
        }
        if (idx >= quarterTurn && idx <= halfTurn) {
            return -sinTable[halfTurn - idx];
        }
        if (idx >= halfTurn && idx <= threeQuarterTurn) {
            return -sinTable[idx - halfTurn];
        }
        if (idx >= threeQuarterTurn && idx <= fullTurn) {
            return sinTable[fullTurn - idx];
        }

        throw new RuntimeException("Angle = " + idx);
    }

    /**
     * Table lookup for the angle shifted by a quarter turn.
     *
     * @param angle angle to look up
     * @return value scaled by 1000
     */
    public static int getCosFromAngle(int angle) {
        // A quarter turn is 25000 units, so angle 0 reads step 54.
        return getSinFromAngle(25000 - angle);
    }

    protected final void onLoop() {
        // Puts back the resting frames for this kind and side whenever onLoop is called.
        applyAngleTable();
    }

    public final void onStart() {
        startAnimation(HAPPY_FRAMES[kind], HAPPY_DURATIONS, true);
    }
}
