import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: its first start opens the launcher, whose Start command runs the game.
 */
public class TwinSpin extends MIDlet {

    private Launcher launcher;

    protected void startApp() {
        if (launcher == null) {
            launcher = new Launcher(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
