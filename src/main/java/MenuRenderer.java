import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static list and text box drawn over the game view: the list is every menu and option list, the
 * text box every dialog, help, credits and score text. Both boxes take the area they are given in
 * showList and showText; the int argument is the gap in pixels between lines, r, g, b the colour
 * of the marks (checked item, more text above or below), background the box fill as 0xRRGGBB, and
 * framed draws the border.
 */
public final class MenuRenderer {
   public static int marginX;
   public static int marginY;
   public static int textRed;
   public static int textGreen;
   public static int textBlue;
   public static int borderRed;
   public static int borderGreen;
   public static int borderBlue;
   public static int titleRed;
   public static int titleGreen;
   public static int titleBlue;
   public static int selectedRed;
   public static int selectedGreen;
   public static int selectedBlue;
   /**
    * The most rows the list shows at once, 0 for all; a longer list scrolls with the cursor.
    */
   public static int listStyle;
   public static boolean isChinese;
   public static int cursor;
   public static int checkedIndex = -1;
   private static String[] items;
   private static String[] lines;
   private static int topLine;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int listGap;
   private static int textGap;
   private static Font boxFont;
   private static int markColor;
   private static int fillColor;
   private static boolean frame;

   private static void setBox(int x, int y, int w, int h, Font font, int r, int g, int b, int background, boolean framed) {
      boxX = x;
      boxY = y;
      boxWidth = w;
      boxHeight = h;
      boxFont = font;
      markColor = r << 16 | g << 8 | b;
      fillColor = background;
      frame = framed;
   }

   public static void showList(String[] list, int x, int y, int w, int h, int gap, Font font, int r, int g, int b, int background, boolean framed) {
      setBox(x, y, w, h, font, r, g, b, background, framed);
      items = list;
      listGap = gap;
      cursor = 0;
      while (cursor < items.length - 1 && items[cursor] == null) {
         ++cursor;
      }
   }

   public static void showText(String[] text, int x, int y, int w, int h, int gap, Font font, int r, int g, int b, int background, boolean framed) {
      setBox(x, y, w, h, font, r, g, b, background, framed);
      lines = text;
      textGap = gap;
      topLine = 0;
   }

   public static String[] buildMenu(String text, int width, Font font) {
      return GameScreen.wrap(text, width, font);
   }

   /**
    * Fills and frames the box x, y, w, h in the set colours.
    */
   private static void drawBox(Graphics g, int x, int y, int w, int h) {
      GameHelper.setGraphicsColor(g, fillColor);
      g.fillRect(x, y, w, h);
      if (frame) {
         GameHelper.setGraphicsColorRgb(g, borderRed, borderGreen, borderBlue);
         g.drawRect(x, y, w - 1, h - 1);
      }
   }

   private static int visibleRows() {
      return listStyle > 0 && listStyle < items.length ? listStyle : items.length;
   }

   public static void drawMenu(Graphics g) {
      if (items == null) {
         return;
      }
      g.setFont(boxFont);
      int rowHeight = boxFont.getHeight() + listGap;
      int rows = visibleRows();
      int first = cursor < rows ? 0 : cursor - rows + 1;
      int markWidth = boxFont.stringWidth("* ");
      int width = 0;
      for (int i = 0; i < items.length; ++i) {
         if (items[i] != null && boxFont.stringWidth(items[i]) > width) {
            width = boxFont.stringWidth(items[i]);
         }
      }
      width += (markWidth + marginX) << 1;
      int height = rows * rowHeight + (marginY << 1);
      int x = boxX + (boxWidth - width) / 2;
      int y = boxY + (boxHeight - height) / 2;
      drawBox(g, x, y, width, height);
      y += marginY;
      for (int i = first; i < first + rows; ++i) {
         if (items[i] == null) {
            continue;
         }
         if (i == cursor) {
            GameHelper.setGraphicsColorRgb(g, titleRed, titleGreen, titleBlue);
            g.fillRect(x + marginX, y, width - (marginX << 1), rowHeight);
            GameHelper.drawCenteredText(g, items[i], boxX + boxWidth / 2, y + listGap / 2, selectedRed, selectedGreen, selectedBlue, 0);
         } else {
            GameHelper.drawCenteredText(g, items[i], boxX + boxWidth / 2, y + listGap / 2, textRed, textGreen, textBlue, 0);
         }
         if (i == checkedIndex) {
            GameHelper.drawText(g, "*", x + marginX, y + listGap / 2, markColor >> 16, markColor >> 8 & 0xFF, markColor & 0xFF, 0);
         }
         y += rowHeight;
      }
   }

   private static int linesShown() {
      return (boxHeight - (marginY << 1)) / (boxFont.getHeight() + textGap);
   }

   public static void drawIcon(Graphics g) {
      if (lines == null) {
         return;
      }
      g.setFont(boxFont);
      drawBox(g, boxX, boxY, boxWidth, boxHeight);
      int rowHeight = boxFont.getHeight() + textGap;
      int y = boxY + marginY;
      int end = Math.min(lines.length, topLine + linesShown());
      for (int i = topLine; i < end; ++i) {
         GameHelper.drawCenteredText(g, lines[i], boxX + boxWidth / 2, y, textRed, textGreen, textBlue, 0);
         y += rowHeight;
      }
      GameHelper.setGraphicsColor(g, markColor);
      if (topLine > 0) {
         g.drawString("^", boxX + boxWidth - marginX, boxY + marginY, Graphics.TOP | Graphics.RIGHT);
      }
      if (end < lines.length) {
         g.drawString("v", boxX + boxWidth - marginX, boxY + boxHeight - marginY, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * DOWN (0x2) moves to the next shown item, wrapping to the first; UP (0x1) to the one before,
    * staying on the first. FIRE (0x10) or the left soft key (0x20) returns the cursor, and
    * anything else -1.
    */
   public static int pickItem(int keys, int delta) {
      if ((keys & 0x30) != 0) {
         return cursor;
      }
      if ((keys & 0x2) != 0) {
         do {
            cursor = (cursor + 1) % items.length;
         } while (items[cursor] == null);
      } else if ((keys & 0x1) != 0) {
         int i = cursor - 1;
         while (i >= 0 && items[i] == null) {
            --i;
         }
         if (i >= 0) {
            cursor = i;
         }
      }
      return -1;
   }

   public static void setPage(int index) {
      cursor = index;
   }

   public static void updateMenu(int keys, int delta) {
      if ((keys & 0x2) != 0 && topLine + linesShown() < lines.length) {
         ++topLine;
      } else if ((keys & 0x1) != 0 && topLine > 0) {
         --topLine;
      }
   }

   public static void stopMenu() {
      items = null;
      cursor = 0;
      checkedIndex = -1;
   }

   public static void resetMenu() {
      lines = null;
   }
}
