/*
 * Collects name and value pairs from the FormField entries stored in this Vector when the item
 * command fires. It then replaces the Launcher's screen with a wait text and sends the pairs
 * either as a POST body or as a query appended to the action URL.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitListener extends Vector implements ItemCommandListener {

    private final String action, method;
    private final Launcher lp;

    public FormSubmitListener(Launcher lp, String method, String action) {
        this.lp = lp;
        this.method = method;
        this.action = action;
    }

    public final void commandAction(Command c, Item item) {
        final StringBuffer sb = new StringBuffer();

        // Elements that are not FormField are skipped.
        for (int i = 0; i < size(); i++) {
            final Object v = elementAt(i);

            if (v instanceof FormField) {
                final FormField g = (FormField) v;
                Launcher.appendParameter(sb, g.getName(), g.getValue());
            }
        }

        lp.deleteAll();
        lp.append(Texts.pleaseWait);

        // The method match ignores case. A null method, or any method other than post, falls back
        // to the query form.
        if (method != null && method.toLowerCase().equals("post")) {
            lp.postForm(action, sb.toString());
        } else {
            lp.openUrl(action + "?" + sb.toString());
        }
    }
}
