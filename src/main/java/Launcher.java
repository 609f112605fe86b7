import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The launcher: MenuCanvas's commands, and the form that shows the pages, forms and login of the
 * portal server whose base URL the JAD property PortalURL gives. A page is plain text, one item a
 * line, its fields split by '|' (see README): text|..., link|method|url|label,
 * form|method|action, field|name|label, submit|label, account|user|password|token.
 */
public final class Launcher extends Form implements CommandListener {

    private final TwinSpin midlet;
    private final MenuCanvas menu;
    private final Command back = new Command(Texts.back, Command.BACK, 1);
    private final String baseUrl;
    /** The commands of the page's buttons and links, each with its listener and item. */
    private final Hashtable itemCommands = new Hashtable();

    public Launcher(TwinSpin midlet) {
        super(Texts.menuTitle);
        this.midlet = midlet;
        baseUrl = midlet.getAppProperty("PortalURL");
        setCommandListener(this);
        menu = new MenuCanvas(this, new MenuCommand[] {
            new MenuCommand(Texts.start, "cmd:start"),
            new MenuCommand(Texts.login, "cmd:login"),
            new MenuCommand(Texts.community, "cmd:community"),
            new MenuCommand(Texts.help, "cmd:help"),
            new MenuCommand(Texts.exit, "cmd:exit")});
        Display.getDisplay(midlet).setCurrent(menu);
    }

    public TwinSpin getMidlet() {
        return midlet;
    }

    public void selectCommand(MenuCommand command) {
        final String action = command.getAction();
        if ("cmd:start".equals(action)) {
            final GameScreen2 game = new GameScreen2(midlet);
            Display.getDisplay(midlet).setCurrent(game);
            game.startThread();
        } else if ("cmd:login".equals(action)) {
            deleteAll();
            final FormSubmitListener submit = new FormSubmitListener(this, "post", baseUrl + "login");
            submit.addElement(append(new FormField("user", Texts.user, "", TextField.ANY)));
            submit.addElement(append(new FormField("password", Texts.password, "", TextField.PASSWORD)));
            appendItem(Texts.submit, Item.BUTTON, submit);
            addCommand(back);
            Display.getDisplay(midlet).setCurrent(this);
        } else if ("cmd:community".equals(action)) {
            openUrl(baseUrl + "community");
        } else if ("cmd:help".equals(action)) {
            openUrl(baseUrl + "help");
        } else if ("cmd:exit".equals(action)) {
            midlet.exitGame();
        }
    }

    public void commandAction(final Command c, Displayable d) {
        if (c == back) {
            Display.getDisplay(midlet).setCurrent(menu);
        } else if (itemCommands.containsKey(c)) {
            // The emulator's menu shows the form again as it hands on the command: the listener,
            // which changes the form's commands, runs after that, on the event thread.
            final Object[] target = (Object[]) itemCommands.get(c);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    ((ItemCommandListener) target[0]).commandAction(c, (Item) target[1]);
                }
            });
        }
    }

    /**
     * A new page: the items go, and with them the commands of its buttons and links.
     */
    public void deleteAll() {
        super.deleteAll();
        for (Enumeration e = itemCommands.keys(); e.hasMoreElements();) {
            removeCommand((Command) e.nextElement());
        }
        itemCommands.clear();
    }

    private FormField append(FormField field) {
        append((Item) field);
        return field;
    }

    /**
     * A button or link: its default command for phones that focus it, and the same command on the
     * form, which commandAction hands to the listener, for phones that don't.
     */
    private void appendItem(String label, int appearance, ItemCommandListener listener) {
        final StringItem item = new StringItem(null, label, appearance);
        final Command command = new Command(label, Command.ITEM, 1);
        item.setDefaultCommand(command);
        item.setItemCommandListener(listener);
        append(item);
        addCommand(command);
        itemCommands.put(command, new Object[] {listener, item});
    }

    /**
     * A colour in hex; the default when absent or not readable.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim(), 16);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        if ("true".equals(value)) {
            return true;
        }
        return "false".equals(value) ? false : defaultValue;
    }

    /**
     * Appends name=value, both URL-encoded as UTF-8, with '&' before every pair but the first.
     */
    public static void appendParameter(StringBuffer sb, String name, String value) {
        if (sb.length() > 0) {
            sb.append('&');
        }
        encode(sb, name);
        sb.append('=');
        encode(sb, value);
    }

    private static void encode(StringBuffer sb, String text) {
        final byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < bytes.length; i++) {
            final int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
                sb.append((char) b);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    public void openUrl(String url) {
        load(url, null);
    }

    public void postForm(String action, String body) {
        load(action, body);
    }

    public void openLink(String url, String method) {
        if ("post".equals(method)) {
            postForm(url, "");
        } else {
            openUrl(url);
        }
    }

    /**
     * Loads the page off the event thread: a GET when body is null, else a POST of the body.
     */
    private void load(final String url, final String body) {
        removeCommand(back);
        final BackgroundTask task = new BackgroundTask(this) {
            protected void doWork() {
                final String page;
                try {
                    page = fetch(url.startsWith("http") ? url : baseUrl + url, body);
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage());
                }
                showPage(page);
            }
        };
        task.setListener(new ListenerForwarder(this, new CommandSlotImpl(this, back)));
        new Thread(task).start();
    }

    private static String fetch(String url, String body) throws IOException {
        final HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            if (body != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                final OutputStream out = connection.openOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            final InputStream in = connection.openInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            connection.close();
        }
    }

    /**
     * Appends the page's items after the "Please wait." line, which onTaskFinished removes.
     */
    private void showPage(String page) {
        FormSubmitListener form = null;
        int start = 0;
        while (start < page.length()) {
            int end = page.indexOf('\n', start);
            if (end < 0) {
                end = page.length();
            }
            final String line = page.substring(start, end);
            start = end + 1;
            final String kind = field(line, 0, false);
            if ("text".equals(kind)) {
                append(field(line, 1, true));
            } else if ("link".equals(kind)) {
                appendItem(field(line, 3, true), Item.HYPERLINK, new UrlCommandListener(this, field(line, 2, false), field(line, 1, false)));
            } else if ("form".equals(kind)) {
                form = new FormSubmitListener(this, field(line, 1, false), field(line, 2, true));
            } else if ("field".equals(kind) && form != null) {
                form.addElement(append(new FormField(field(line, 1, false), field(line, 2, true), "", TextField.ANY)));
            } else if ("submit".equals(kind) && form != null) {
                appendItem(field(line, 1, true), Item.BUTTON, form);
                form = null;
            } else if ("account".equals(kind)) {
                try {
                    AccountStore.save(new String[] {field(line, 1, false), field(line, 2, false), field(line, 3, true)});
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        }
    }

    /**
     * The index-th field of a '|'-separated line; the last one asked for takes the rest.
     */
    private static String field(String line, int index, boolean rest) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = line.indexOf('|', start) + 1;
            if (start == 0) {
                return "";
            }
        }
        final int end = line.indexOf('|', start);
        return rest || end < 0 ? line.substring(start) : line.substring(start, end);
    }

    public void onTaskStarted() {
        deleteAll();
        append(Texts.pleaseWait);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void onTaskFinished() {
        delete(0);
    }

    public void handleError(Exception e) {
        showError(e);
    }

    public void showError(Exception e) {
        append(Texts.error + e.getMessage());
        addCommand(back);
    }
}
