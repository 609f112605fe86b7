/*
 * Base for moving game objects, holding a centre position, a size, a velocity and an animation
 * timeline, all in large integer units: the default size is 200000 and moveWithTiles uses a tile
 * pitch of 270000. move applies velocity and remembers the previous position, which moveWithTiles
 * then needs to test horizontal and vertical motion against Background separately and pass the
 * overlap to adjustPosition. resolveCollision tests two sprites against each other and writes push
 * values into deltaX and deltaY on both. renderAnimation picks a frame from accumulated time and
 * draws it centred via BaseScreen's coordinate conversion, and subclasses override the empty
 * hooks.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    /**
     * Sum of frameDurations, recomputed by setFrames. renderAnimation takes animationTime modulo
     * this value, so frames must be set with a positive total before the first draw.
     */
    private int totalDuration;
    private int[] frameImages;
    private int[] frameDurations;
    /**
     * Reset only by startAnimation, so calling setFrames alone keeps the current phase of the
     * timeline.
     */
    private long animationTime;
    /**
     * Cleared by setFrames and set from startAnimation's loop argument. When true, renderAnimation
     * calls onLoop once time passes the end of the timeline.
     */
    private boolean notifyOnLoop;
    /**
     * Starts as true. resolveCollision uses its round centre-distance test only when both sprites
     * have this flag set to false.
     */
    protected boolean fixed;
    protected int posX;
    protected int posY;
    /**
     * Positions before the latest move. moveWithTiles uses them to undo one axis and to tell the
     * direction of travel.
     */
    private int previousX;
    private int previousY;
    protected int angle;
    private int velocityX;
    private int velocityY;
    private boolean active;
    protected int width;
    protected int height;
    /**
     * Push values written into both sprites by resolveCollision; the other sprite always receives
     * the negated value.
     */
    long deltaX;
    long deltaY;
    private long distanceSquared;

    public Sprite()
    {
        fixed = true;
        // Default box of 200000 by 200000, centred on posX and posY.
        width = 200000;
        height = 200000;
    }

    public final void setFrames(int[] images, int[] durations)
    {
        frameImages = images;
        frameDurations = durations;
        totalDuration = 0;
        for (int i = 0; i < durations.length; i++)
        {
            totalDuration += durations[i];
        }
        notifyOnLoop = false;
    }

    public final void startAnimation(int[] images, int[] durations, boolean loop)
    {
        animationTime = 0L;
        setFrames(images, durations);
        // Must come after setFrames, because setFrames clears notifyOnLoop.
        notifyOnLoop = loop;
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final int getX()
    {
        return posX;
    }

    public final int getY()
    {
        return posY;
    }

    public final int getAngle()
    {
        return angle;
    }

    public final int getLeft()
    {
        // Integer halving rounds down, so a box with an odd width spans one unit less than width.
        return posX - width / 2;
    }

    public final int getRight()
    {
        return posX + width / 2;
    }

    public final int getTop()
    {
        return posY - height / 2;
    }

    public final int getBottom()
    {
        return posY + height / 2;
    }

    public final void setVelocity(int velocityX, int velocityY)
    {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }

    public final void activate()
    {
        active = true;
    }

    public final void deactivate()
    {
        active = false;
    }

    public final boolean isActive()
    {
        return active;
    }

    public void move(long time, long elapsed)
    {
        previousX = posX;
        previousY = posY;
        // Velocity is per unit of elapsed. The long product is narrowed back to int by the
        // compound assignment.
        posX += velocityX * elapsed;
        posY += velocityY * elapsed;
    }

    public void renderAnimation(Graphics g, long time, long elapsed)
    {
        // Example with GameConfig.frameDurations (total 12700): an animationTime of 13000 wraps to
        // 300 here.
        animationTime %= (long)totalDuration;
        int frame = 0;
        int current = (int)animationTime;
        // Time advances after current is read, so the frame drawn belongs to the time before this
        // call's elapsed.
        animationTime += elapsed;
        if (animationTime > totalDuration && notifyOnLoop)
        {
            onLoop();
        }
        // Walks the running end times until current falls below one. For current 4000, the ends
        // 700 and 3700 are passed and the walk stops at 6700, giving frame 2.
        for (int end = frameDurations[0]; frame < frameDurations.length && current >= end; frame++, end += frameDurations[frame])
        {
        }
        int imageWidth = GameHelper.getImageWidth(frameImages[frame]);
        int imageHeight = GameHelper.getImageHeight(frameImages[frame]);
        // The shift halves the image size so the picture is centred on the sprite's position.
        int x = BaseScreen.instance.toScreenX(posX) - (imageWidth >> 1);
        int y = BaseScreen.instance.toScreenY(posY) - (imageHeight >> 1);
        GameHelper.drawImageTransformed(g, frameImages[frame], x, y, 0);
    }

    protected void onLoop()
    {
    }

    public boolean checkCollision(Sprite other)
    {
        return false;
    }

    public boolean isEnemy()
    {
        return false;
    }

    public boolean isCollectable()
    {
        return false;
    }

    public void onHit(Sprite other, long time, long elapsed)
    {
    }

    public final boolean resolveCollision(Sprite other)
    {
        // Early rejection when the centres are further apart than half the two sizes combined. Two
        // default sprites whose x positions differ by more than 200000 never reach the later
        // tests.
        if (Math.abs(other.posX - posX) > (other.width + width) / 2)
        {
            return false;
        }
        if (Math.abs(other.posY - posY) > (other.height + height) / 2)
        {
            return false;
        }
        if (!fixed && !other.fixed)
        {
            // Both movable: round hit test on the distance between centres
            deltaX = posX - other.posX;
            other.deltaX = -deltaX;
            deltaY = posY - other.posY;
            other.deltaY = -deltaY;
            long radiusX = (other.width + width) / 2;
            long radiusY = (other.height + height) / 2;
            other.distanceSquared = distanceSquared = deltaX * deltaX + deltaY * deltaY;
            // The squared distance is compared with the product of the x and y half-sums. For two
            // default sprites that product is 200000 squared, so a hit needs the centres less than
            // 200000 apart.
            if (distanceSquared < radiusX * radiusY)
            {
                return true;
            }
            return false;
        }
        if (!other.fixed)
        {
            // Swaps roles so the movable sprite is always this in the box test below.
            return other.resolveCollision(this);
        }
        // The range from posX to posX is a single point, so these two tests ask whether this
        // sprite's centre lies inside the other's box.
        boolean overlapX = rangesOverlap(posX, posX, other.posX - other.width / 2, other.posX + other.width / 2);
        boolean overlapY = rangesOverlap(posY, posY, other.posY - other.height / 2, other.posY + other.height / 2);
        deltaX = posX - other.posX;
        other.deltaX = -deltaX;
        deltaY = posY - other.posY;
        other.deltaY = -deltaY;
        // Keep only the push along the axis of smaller penetration
        if ((width + other.width) / 2 - Math.abs(deltaX) > (height + other.height) / 2 - Math.abs(deltaY))
        {
            deltaX = 0L;
            other.deltaX = 0L;
        }
        else
        {
            deltaY = 0L;
            other.deltaY = 0L;
        }
        if (overlapX && overlapY)
        {
            return true;
        }
        return false;
    }

    /**
     * Both ranges are closed, so ranges that only touch at an end still count as overlapping.
     */
    private static boolean rangesOverlap(int start1, int end1, int start2, int end2)
    {
        if (isWithin(start1, start2, end2))
        {
            return true;
        }
        if (isWithin(end1, start2, end2))
        {
            return true;
        }
        if (isWithin(start2, start1, end1))
        {
            return true;
        }
        if (isWithin(end2, start1, end1))
        {
            return true;
        }
        return false;
    }

    private static boolean isWithin(int value, int min, int max)
    {
        if (value >= min && value <= max)
        {
            return true;
        }
        return false;
    }

    public final void moveWithTiles(long time)
    {
        // Horizontal pass: y is put back to its value before the move, so only the x motion can
        // meet a tile.
        int currentY = posY;
        posY = previousY;
        if (Background.getInstance().getCollidingTile(this) >= 0)
        {
            // When x did not change, the direction counts as +1.
            int direction = posX - previousX < 0 ? -1 : 1;
            int edge;
            // Adjust negative coordinates so the division rounds down to the tile index
            int rounded = (edge = posX + direction * (width / 2 + 1)) > 0 ? edge : edge - 270000 + 1;
            // For +1 the reference is the tile's near edge, and for -1 it is the far edge. So dx
            // is how far the leading edge reaches past the tile boundary: 500001 against 270000
            // gives 230001.
            adjustPosition(time, edge - (rounded / 270000 * 270000 + 135000 - direction * 270000 / 2), 0);
        }
        // Vertical pass, using the new y and the x left by the horizontal pass and by
        // adjustPosition.
        posY = currentY;
        if (Background.getInstance().getCollidingTile(this) >= 0)
        {
            int direction = posY - previousY < 0 ? -1 : 1;
            int edge;
            int rounded = (edge = posY + direction * (height / 2 + 1)) > 0 ? edge : edge - 270000 + 1;
            adjustPosition(time, 0, edge - (rounded / 270000 * 270000 + 135000 - direction * 270000 / 2));
        }
    }

    /**
     * Empty here, so tile overlap has no effect unless a subclass overrides this method.
     */
    public void adjustPosition(long time, int dx, int dy)
    {
    }

    public boolean isStatic()
    {
        return false;
    }
}
