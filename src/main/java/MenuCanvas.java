/*
 * Draws a full-screen menu made of a title bar, an optional welcome line, a logo and the command
 * list, and handles keys to move a highlight, scroll, or hand the chosen command to the Launcher.
 * The title and the complete unselected list are each rendered once into off-screen images, which
 * are rebuilt only when the canvas width changes. paint then overlays just the selected row in
 * highlight colors. Colors and two layout flags come from application properties, each with a
 * built-in default. The scroll offset is shared by paint and fitsOnScreen, and both compute the
 * same vertical layout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuCanvas extends Canvas {

    // Items
    private final MenuCommand[] items;
    // Logo
    private final Image logo;
    // Fonts
    private final Font font;
    private final Font smallFont;
    private final int lineHeight;
    // Colors
    private final int bgColor;
    private final int fontColor;
    private final int selectFontColor;
    private final int selectBgColor;
    private final int selectBorderColor;
    private final int titleBorderColor;
    private final int titleBgColor;
    private final int titleFontColor;
    private final boolean showUser;
    private final boolean centerLogo;
    private int selected;
    private int scrollY;
    // Icon
    private Image icon;
    private int iconSize;
    // Images
    private Image titleImage;
    private Image menuImage;
    // Sizes
    private final int itemHeight;
    private final Launcher lp;

    /**
     * Returns null instead of throwing when the resource is missing or unreadable, and callers
     * treat null as nothing to draw.
     */
    private static Image loadImage(String resource) {
        try {
            return Image.createImage(resource);
        } catch (Exception e) {
        }
        return null;
    }

    public MenuCanvas(Launcher lp, MenuCommand[] items) {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setTitle(Texts.menuTitle);
        setFullScreenMode(true);
        MIDlet midlet = lp.getMidlet();
        this.lp = lp;
        this.items = items;

        // Fonts and sizes


        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        lineHeight = font.getHeight();


        // Colors
        titleBgColor = Launcher.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        titleBorderColor = Launcher.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 0x3b3b3b);
        titleFontColor = Launcher.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 0xff9905);
        // Colors
        bgColor = Launcher.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0x000000);
        fontColor = Launcher.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499bd5);
        selectFontColor = Launcher.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 0x499bd5);
        selectBgColor = Launcher.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 0x0e283a);
        selectBorderColor = Launcher.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);
        // Show user
        showUser = Launcher.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        // Center logo
        centerLogo = Launcher.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);
        // Logo
        logo = loadImage("/hovr/hovr.png");
        // Icons
        icon = loadImage("/hovr/icon.png");
        // Without the icon, iconSize stays 0, so rows and the title bar size to the font alone and
        // drawIcon draws nothing.
        if (icon != null) {
            iconSize = icon.getHeight();
        }
        // Each row is the taller of text and icon, plus 2 pixels above and below. For example, a
        // 20-pixel font with a 16-pixel icon gives 24.
        itemHeight = (lineHeight > iconSize ? lineHeight : iconSize) + 2 + 2;
    }

    /**
     * Treats the icon as a strip of square cells iconSize wide and draws cell idx at (x, y). The
     * clip exposes one cell and the image is shifted left by idx cells, so idx 3 with a 16-pixel
     * icon draws the image at x - 48. The caller's clip is restored afterwards so later drawing is
     * not cut off.
     */
    private void drawIcon(Graphics g, int idx, int x, int y) {
        if (icon != null) {
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipW = g.getClipWidth();
            final int clipH = g.getClipHeight();
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(icon, x - idx * iconSize, y, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Build static image.
     *
     * @return static image menu
     */
    private Image buildMenuImage() {
        final int width = getWidth();
        // A width change, such as a rotation, triggers a rebuild. Every row uses the background
        // color as both fill and border, so only the overlay drawn by paint shows a highlight.
        if (menuImage == null || menuImage.getWidth() != width) {
            menuImage = Image.createImage(width, items.length * itemHeight);
            Graphics graphics = menuImage.getGraphics();
            graphics.setFont(font);
            for (int i = 0; i < items.length; i++) {
                drawItem(items[i], graphics, width, i, 0, bgColor, bgColor, fontColor);
            }
        }
        return menuImage;
    }

    /**
     * Draws one row at topY + index * itemHeight with the given colors. Both the cached list and
     * the highlight overlay use this method, so the two land on the same pixels.
     */
    private void drawItem(MenuCommand item, Graphics g, int width, int index, int topY, int bgColor, int border, int fontColor) {
        final int y = topY + itemHeight * index;
        g.setColor(bgColor);
        g.fillRect(0, y, width, itemHeight);
        g.setColor(border);
        g.drawRect(0, y, width, itemHeight);
        // Icon strip index for the command's action
        final String action = item.getAction();
        // Picks the icon cell by action: start uses 1, login 2, help 4, community 5, exit 6 and
        // anything else 3. Cell 0 is drawn in the title bar.
        final int i = "cmd:start".equals(action) ? 1
                : "cmd:login".equals(action) ? 2
                : "cmd:exit".equals(action) ? 6
                : "cmd:help".equals(action) ? 4
                : "cmd:community".equals(action) ? 5 : 3;
        drawIcon(g, i, 5, y + (itemHeight - iconSize) / 2);
        g.setColor(fontColor);
        // Text starts after a 5-pixel margin, the icon and a 5-pixel gap, and is centred
        // vertically in the row.
        g.drawString(item.getLabel(), 5 + 5 + iconSize, y + (itemHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Build title image.
     *
     * @return title image
     */
    private Image buildTitleImage() {
        // With no title there is no bar, and paint starts the content at the top.
        if (getTitle() == null) {
            return null;
        }
        final int width = getWidth();
        if (titleImage == null || titleImage.getWidth() != width) {
            // The bar height is the taller of icon and font plus 3 pixels above and below.
            final int titleHeight = (iconSize > font.getHeight() ? iconSize : font.getHeight()) + 3 + 3;
            titleImage = Image.createImage(width, titleHeight);
            Graphics graphics = titleImage.getGraphics();
            // Background
            graphics.setColor(titleBgColor);
            graphics.fillRect(0, 0, width, titleHeight);
            // Border
            graphics.setColor(titleBorderColor);
            graphics.drawLine(0, titleHeight - 1, width, titleHeight - 1);
            // Draw icon
            drawIcon(graphics, 0, 4, 3);
            // Draw text
            graphics.setFont(font);
            graphics.setColor(titleFontColor);
            graphics.drawString(getTitle(), 4 + 4 + iconSize, (titleHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
        return titleImage;
    }

    protected final void paint(Graphics g) {
        final int width = getWidth();
        final int height = getHeight();

        int topY = 0;

        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw title
        final Image title = buildTitleImage();
        if (title != null) {
            g.drawImage(title, 0, 0, Graphics.LEFT | Graphics.TOP);
            topY += title.getHeight();
            // Clipping below the bar keeps scrolled content from drawing over the title. scrollY
            // is zero or negative, so the translate that follows shifts all later drawing upward.
            g.setClip(0, title.getHeight(),
                    width, getHeight() - title.getHeight());
        }

        // Scroll everything below the title
        g.translate(0, scrollY);

        // Draw user
        if (showUser) {
            // The first account field is shown only when load returns exactly three entries. In
            // every other case, including null, the text reads Unregistered.
            final String[] acc = AccountStore.load();
            final String u = acc == null || acc.length != 3 ? null : acc[0];
            g.setColor(fontColor);
            g.setFont(smallFont);
            String watermark = "Unregistered";
            if (u != null) {
                watermark = "Welcome " + u;
            }
            // Right-aligned with a 5-pixel margin.
            g.drawString(watermark, width - smallFont.stringWidth(watermark) - 5, topY, Graphics.LEFT | Graphics.TOP);
            topY += smallFont.getHeight();
        }

        // Draw logo
        if (logo != null) {
            // Centred when MenuCenterLogo is on, otherwise placed 5 pixels from the left.
            g.drawImage(logo, centerLogo ? ((width - logo.getWidth()) / 2) : 5, topY, Graphics.LEFT | Graphics.TOP);
            topY += logo.getHeight();
        }

        // Draw menu image
        final Image menuImage = buildMenuImage();
        if (menuImage != null) {
            g.drawImage(menuImage, 0, topY, Graphics.LEFT | Graphics.TOP);
            // Draw selected item
            g.setFont(font);
            // Redraws only the selected row, in highlight colors, over the cached list at the same
            // offset.
            drawItem(items[selected], g, width, selected, topY, selectBgColor, selectBorderColor, selectFontColor);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Game actions are tried first, with left and right acting as up and down. The numeric
        // keys 2, 5 and 8 are checked only when the key maps to none of those actions.
        switch (getGameAction(keyCode)) {
            case LEFT:
            case UP:
                moveUp();
                return;
            case FIRE:
                activate();
                return;
            case RIGHT:
            case DOWN:
                moveDown();
                return;
        }
        // Fallback to old style key codes

        switch (keyCode) {

            case KEY_NUM2:
                moveUp();
                return;
            case KEY_NUM5:
                activate();
                return;
            case KEY_NUM8:
                moveDown();
                return;
        }
    }

    /**
     * Activate selected item.
     */
    private final void activate() {
        final MenuCommand i = items[selected];
        if (items != null) {
            lp.selectCommand(i);
        }
    }

    /**
     * Move selection down.
     */
    private final void moveDown() {
        // At the last row nothing happens. Otherwise the highlight moves only if the next row fits
        // on screen; if it does not, the list scrolls up by one row and the selection stays put,
        // so a later press moves it once the row is in view.
        if (selected + 1 < items.length) {
            if (fitsOnScreen(selected + 1)) {
                selected++;
            } else {
                scrollY -= itemHeight;
            }
            repaint();
        }
    }

    /**
     * Move selection up.
     */
    private final void moveUp() {
        // Mirrors moveDown, but scrolling back is clamped at 0. At the first row a press still
        // scrolls back toward 0, which brings the title area and the logo back into view.
        if (selected - 1 >= 0) {
            if (fitsOnScreen(selected - 1)) {
                selected--;
            } else {
                scrollY += itemHeight;
                if (scrollY > 0) {
                    scrollY = 0;
                }
            }
        } else {
            scrollY += itemHeight;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }
        repaint();
    }

    /**
     * Checks if the specified item fits on screen without scrolling.
     *
     * @param itemIndex item index
     * @return true if fits
     */
    private boolean fitsOnScreen(int itemIndex) {
        // Repeats the layout that paint uses (scroll offset, one small-font line, title bar, logo,
        // then index rows) to get the row's top on screen.
        int y = scrollY + smallFont.getHeight();

        Image i = buildTitleImage();

        if (i != null) {
            y += i.getHeight();
        }
        i = logo;
        if (i != null) {
            y += i.getHeight();
        }
        y += itemIndex * itemHeight;

        // A row needs at least one row height above it and two below. For example, with itemHeight
        // 24 on a 320-pixel screen, a row at y 280 fails because 280 + 48 > 320.
        if (y < itemHeight) {
            return false;
        }
        if (y + (itemHeight << 1) > getHeight()) {
            return false;
        }
        return true;
    }

    protected final void showNotify() {
        // Full-screen mode is set again each time the canvas is shown.
        setFullScreenMode(true);
    }
}
