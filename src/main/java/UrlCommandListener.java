import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class UrlCommandListener implements ItemCommandListener {

    private final String url, method;
    private final Launcher lp;

    public UrlCommandListener(Launcher lp, String url, String method) {
        this.lp = lp;
        this.url = url;
        this.method = method;
    }

    /**
     * The command and item are ignored. Every activation opens the same stored url with the stored
     * method.
     */
    public final void commandAction(Command c, Item item) {
        lp.openLink(url, method);
    }
}
