/*
 * Static helpers shared by the game screens. They save and load the 23-byte settings record in the
 * record store named twinspin, and they load and cache images and length-prefixed resource files.
 * They also draw text and images under the current clip and drive MIDI music and vibration through
 * BaseScreen's player and display. Loaded data lives in GameConfig.images and
 * GameConfig.resourceData, indexed by the same slot numbers as GameConfig.RESOURCE_FILE_NAMES. One
 * shared resourceStream serves both loadResource and the openResource, read and closeResource
 * sequence, so the two must not overlap.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameHelper {
   private static RecordStore recordStore;
   /**
    * Secondary colour for the offset copies that drawText paints behind text; it stays zero until
    * resetTextColor runs.
    */
   private static int textRed;
   private static int textGreen;
   private static int textBlue;
   /**
    * Shared by loadResource and by the openResource, read and closeResource calls; closeResource
    * sets it back to null.
    */
   private static InputStream resourceStream;
   private static int bytesRead;
   private static int resourceLength;
   /**
    * Seeded from the clock, so the sequence differs between runs.
    */
   private static Random random = new Random(System.currentTimeMillis());

   // The arguments are ignored; the secondary text colour is always reset to 100, 100, 100.
   public static void resetTextColor(int red, int green, int blue) {
      textRed = 100;
      textGreen = 100;
      textBlue = 100;
   }

   /**
    * Loops because one read may return fewer bytes than asked. It stops once length bytes have
    * arrived or a read returns zero or less, and an IOException ends it silently with the buffer
    * partly filled.
    */
   private static void readFully(InputStream stream, byte[] buffer, int offset, int length) {
      try {
         int totalRead = 0;
         int bytesRead;
         do {
            bytesRead = stream.read(buffer, totalRead + offset, length - totalRead);
            totalRead += bytesRead;
         } while(bytesRead > 0 && totalRead < length);

      } catch (IOException e) {
      }
   }

   /**
    * Returns true only when record 1 of the twinspin store exists and holds at least 23 bytes,
    * which GameConfig.loadSettings decodes; any other outcome resets the scores and returns false.
    * The store is opened without creating it, so a first run lands in the catch.
    */
   public static boolean loadRecord() {
      boolean failed = false;

      try {
         recordStore = RecordStore.openRecordStore("twinspin", false);
         byte[] data = recordStore.getRecord(1);
         recordStore.closeRecordStore();
         if (data.length >= 23) {
            GameConfig.loadSettings(data);
         } else {
            failed = true;
         }
      } catch (RecordStoreException e) {
         failed = true;
         // A store opened before getRecord threw is closed, so saveRecord can delete it.
         try {
            recordStore.closeRecordStore();
         } catch (Exception ex) {
         }
      }

      if (failed) {
         GameConfig.resetScores();
      }

      return !failed;
   }

   /**
    * Deletes the whole store first, so the reopened store is normally empty and the data is added
    * as record 1, the id loadRecord reads; setRecord covers a store that still has records.
    */
   public static boolean saveRecord() {
      deleteRecordStore();
      byte[] data = new byte[23];
      GameConfig.saveSettings(data);

      try {
         recordStore = RecordStore.openRecordStore("twinspin", true);
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(1, data, 0, data.length);
         }

         recordStore.closeRecordStore();
         return true;
      } catch (RecordStoreFullException e) {
         // A full store raises BaseScreen's error flag with the free-memory message in the current
         // language; other store errors only return false.
         BaseScreen.hasError = true;
         BaseScreen.errorMessage = GameConfig.FREE_MEMORY_MESSAGES[GameConfig.language];
         return false;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   private static boolean deleteRecordStore() {
      try {
         RecordStore.deleteRecordStore("twinspin");
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   public static int nextRandom() {
      // The mask keeps the low 28 bits, so the result is never negative and lies in 0 to
      // 268435455, and callers can take a modulus without a sign check.
      return random.nextInt() & 268435455;
   }

   public static String pickString(String[] array) {
      // The array needs one entry for every language index.
      return array[GameConfig.language];
   }

   public static int getStringWidth(Font font, String text) {
      return font.stringWidth(text);
   }

   public static int getFontHeight(Font font) {
      return font.getHeight();
   }

   /**
    * Flag bit 0 paints copies in the secondary colour first. With bit 1 as well, it paints four
    * copies offset one pixel left, up, right and down; otherwise it paints one copy one pixel up
    * and left. Bit 1 alone changes nothing, and anchor 0 means top-left in MIDP.
    */
   public static void drawText(Graphics g, String text, int x, int y, int r, int g2, int b, int flags) {
      boolean useOutline = (flags & 1) != 0;
      boolean useShadow = (flags & 2) != 0;
      if (useOutline) {
         g.setColor(textRed, textGreen, textBlue);
         if (useShadow) {
            g.drawString(text, x - 1, y, 0);
            g.drawString(text, x, y - 1, 0);
            g.drawString(text, x + 1, y, 0);
            g.drawString(text, x, y + 1, 0);
         } else {
            g.drawString(text, x - 1, y - 1, 0);
         }
      }

      // The main text is drawn last so it sits on top of the copies.
      g.setColor(r, g2, b);
      g.drawString(text, x, y, 0);
   }

   public static void drawCenteredText(Graphics g, String text, int centerX, int y, int r, int g2, int b, int flags) {
      Font font = g.getFont();
      int width = font.stringWidth(text);
      // Halving by shift: a 41-pixel string at centerX 88 starts at 88 - 20 = 68.
      drawText(g, text, centerX - (width >> 1), y, r, g2, b, flags);
   }

   public static void setGraphicsColor(Graphics g, int color) {
      g.setColor(color);
   }

   public static void setGraphicsColorRgb(Graphics g, int r, int g2, int b) {
      g.setColor(r, g2, b);
   }

   /**
    * Negative indices are ignored, a cached image is not reloaded, and only slots below 76 are
    * read from files. A failed load leaves the slot null. The progress bar ticks once per call
    * either way, so each requested image advances it equally.
    */
   public static void loadImage(int index) {
      if (index >= 0) {
         if (GameConfig.images[index] != null) {
            if (BaseScreen.progressVisible) {
               BaseScreen.tickProgress();
            }
         } else {
            if (index < 76) {
               try {
                  GameConfig.images[index] = Image.createImage("/" + GameConfig.RESOURCE_FILE_NAMES[index]);
               } catch (IOException e) {
               }
            }

            if (BaseScreen.progressVisible) {
               BaseScreen.tickProgress();
            }
         }
      }

   }

   public static void unloadImage(int index) {
      if (index >= 0) {
         // Dropping the reference lets the image be collected; a later loadImage reads it again.
         GameConfig.images[index] = null;
      }

   }

   public static void drawImage(Graphics g, int index, int x, int y) {
      if (index >= 0) {
         // The slot must already hold an image from loadImage.
         g.drawImage(GameConfig.images[index], x, y, 0);
      }

   }

   public static void drawImageTransformed(Graphics g, int index, int x, int y, int flags) {
      if (index >= 0) {
         int w = getImageWidth(index);
         int h = getImageHeight(index);
         // Skips the draw when the image's box lies wholly outside the current clip.
         if (x > g.getClipX() - w && y > g.getClipY() - h && x < g.getClipX() + g.getClipWidth() && y < g.getClipY() + g.getClipHeight()) {
            int i;
            int clipX;
            int clipY;
            int clipW;
            int clipH;
            if ((flags & 1) != 0) {
               // Horizontal mirror: draw one clipped column at a time from the opposite side of the image.
               for(i = 0; i < w; ++i) {
                  clipX = g.getClipX();
                  clipY = g.getClipY();
                  clipW = g.getClipWidth();
                  clipH = g.getClipHeight();
                  intersectClip(g, x + i, y, 1, h);
                  if (x + i >= clipX && x + i < clipX + clipW) {
                     // Offsets the whole image so that its column w-1-i lands on screen column
                     // x+i. With w 4 and i 0, the image is drawn at x-3 and its last column shows
                     // at x. The check uses the clip saved before narrowing.
                     g.drawImage(GameConfig.images[index], x + i - (w - 1 - i), y, 0);
                  }

                  // Restores the caller's clip after each strip, so the next strip and later
                  // drawing see the original clip.
                  g.setClip(clipX, clipY, clipW, clipH);
               }
            } else if ((flags & 2) != 0) {
               // Vertical mirror: draw one clipped row at a time from the opposite side of the image.
               for(i = 0; i < h; ++i) {
                  clipX = g.getClipX();
                  clipY = g.getClipY();
                  clipW = g.getClipWidth();
                  clipH = g.getClipHeight();
                  intersectClip(g, x, y + i, w, 1);
                  if (y + i >= clipY && y + i < clipY + clipH) {
                     // Same shift by rows: image row h-1-i lands on screen row y+i.
                     g.drawImage(GameConfig.images[index], x, y + i - (h - 1 - i), 0);
                  }

                  g.setClip(clipX, clipY, clipW, clipH);
               }
            } else {
               clipX = g.getClipX();
               clipY = g.getClipY();
               clipW = g.getClipWidth();
               clipH = g.getClipHeight();
               intersectClip(g, x, y, w, h);
               g.drawImage(GameConfig.images[index], x, y, 0);
               g.setClip(clipX, clipY, clipW, clipH);
            }

         }
      }
   }

   public static int getImageWidth(int index) {
      return index < 0 ? 0 : GameConfig.images[index].getWidth();
   }

   public static int getImageHeight(int index) {
      return index < 0 ? 0 : GameConfig.images[index].getHeight();
   }

   /**
    * Each edge of the rectangle replaces the matching clip edge only when it lies inside the
    * clip's span; otherwise the clip edge is kept. Example: a clip from x 0 to 176 and a rectangle
    * at x 170 with width 10 give cx 170 and cr 176, width 6. An empty result sets a 1-by-1 clip at
    * (x, y) and returns false, and callers here ignore the result.
    */
   private static boolean intersectClip(Graphics g, int x, int y, int width, int height) {
      int right = x + width;
      int bottom = y + height;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipRight = clipX + g.getClipWidth();
      int clipBottom = clipY + g.getClipHeight();
      int cx = clipX;
      int cy = clipY;
      int cr = clipRight;
      int cb = clipBottom;
      if (x >= clipX && x < clipRight) {
         cx = x;
      }

      if (right >= clipX && right < clipRight) {
         cr = right;
      }

      if (y >= clipY && y < clipBottom) {
         cy = y;
      }

      if (bottom >= clipY && bottom < clipBottom) {
         cb = bottom;
      }

      width = cr - cx;
      height = cb - cy;
      if (width > 0 && height > 0) {
         g.setClip(cx, cy, width, height);
         return true;
      } else {
         g.setClip(x, y, 1, 1);
         return false;
      }
   }

   /**
    * Skipped when the slot is already cached. The file starts with a 4-byte length decoded by
    * GameConfig.readInt, followed by that many bytes, which are stored in resourceData until
    * unloadResource. It replaces and then nulls the shared resourceStream, so it must not run
    * between openResource and closeResource.
    */
   public static void loadResource(int index) {
      if (GameConfig.resourceData[index] == null) {
         resourceStream = new DataInputStream(BaseScreen.instance.getClass().getResourceAsStream("/" + GameConfig.RESOURCE_FILE_NAMES[index]));
         byte[] buffer = new byte[4];
         readFully(resourceStream, buffer, 0, 4);
         resourceLength = GameConfig.readInt(buffer, 0);
         bytesRead = 0;
         byte[] resourceData = new byte[resourceLength];
         readFully(resourceStream, resourceData, 0, resourceLength);
         bytesRead += resourceLength;
         closeResource();
         GameConfig.resourceData[index] = resourceData;
      }
   }

   /**
    * Opens the slot's resource on resourceStream for the read methods below. A slot with no
    * resource throws IOException.
    */
   public static void openResource(int index) throws IOException {
      // An index past the name table gives no stream, and getResourceAsStream returns null for a
      // missing file; both cases end in the IOException.
      InputStream stream = index < GameConfig.RESOURCE_FILE_NAMES.length ? BaseScreen.instance.getClass().getResourceAsStream("/" + GameConfig.RESOURCE_FILE_NAMES[index]) : null;
      if (stream == null) {
         throw new IOException("no resource " + index);
      }
      resourceStream = new DataInputStream(stream);
   }

   public static void closeResource() {
      try {
         if (resourceStream != null) {
            resourceStream.close();
         }
      } catch (IOException e) {
      }
      resourceStream = null;
   }

   /**
    * Each read method needs openResource to have run first. Values are big-endian as
    * DataInputStream defines, and reading past the end throws EOFException.
    */
   public static byte readByte() throws IOException {
      return ((DataInputStream) resourceStream).readByte();
   }

   public static short readShort() throws IOException {
      return ((DataInputStream) resourceStream).readShort();
   }

   /**
    * Reads two bytes as a value from 0 to 65535.
    */
   public static int readUShort() throws IOException {
      return ((DataInputStream) resourceStream).readUnsignedShort();
   }

   public static int readInt() throws IOException {
      return ((DataInputStream) resourceStream).readInt();
   }

   public static long readLong() throws IOException {
      return ((DataInputStream) resourceStream).readLong();
   }

   /**
    * Any nonzero byte reads as true.
    */
   public static boolean readFlag() throws IOException {
      return ((DataInputStream) resourceStream).readBoolean();
   }

   public static void unloadResource(int index) {
      GameConfig.resourceData[index] = null;
   }

   /**
    * Clears the music id and loop flag, then releases the player, and nulls the player even when
    * stop or close throw.
    */
   public static void stopMusic() {
      BaseScreen.musicId = -1;
      BaseScreen.loopMusic = false;
      if (BaseScreen.player != null) {
         try {
            BaseScreen.player.stop();
            BaseScreen.player.deallocate();
            BaseScreen.player.close();
         } catch (Exception e) {
         }
      }

      BaseScreen.player = null;
   }

   /**
    * Does nothing until GameConfig.musicOn is set. resourceData[musicId] must already be
    * loaded by loadResource.
    */
   public static void playMusic(int musicId, boolean isLooping) {
      if (GameConfig.musicOn) {
         // An existing player is stopped and released first, so only one plays at a time.
         if (BaseScreen.player != null) {
            stopMusic();
         }

         byte[] data = GameConfig.resourceData[musicId];

         try {
            // If creation fails, the player stays null and the getState below throws into the
            // empty catch, so nothing plays, though musicId and the loop flags are still set.
            BaseScreen.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            int state = BaseScreen.player.getState();
            if (state == Player.PREFETCHED) {
               // Deallocating takes a prefetched player back to realized, so the switch below
               // prefetches it again.
               BaseScreen.player.deallocate();
            }

            // BaseScreen.instance receives the player's events.
            BaseScreen.player.addPlayerListener(BaseScreen.instance);
         } catch (Exception e) {
         }

         BaseScreen.musicId = musicId;
         BaseScreen.resumeLoop = isLooping;
         BaseScreen.loopMusic = isLooping;

         try {
            // Cases fall through, so an unrealized player is realized, prefetched and started, and
            // a realized one is prefetched and started.
            switch(BaseScreen.player.getState()) {
            case Player.UNREALIZED:
               BaseScreen.player.realize();
            case Player.REALIZED:
               BaseScreen.player.prefetch();
            case Player.PREFETCHED:
               BaseScreen.player.start();
               VolumeControl volumeControl = (VolumeControl)BaseScreen.player.getControl("VolumeControl");
               // Sound level 0 (Low) plays at volume 15; any other value plays at 100.
               int volume = GameConfig.soundLevel == 0 ? 15 : 100;
               volumeControl.setLevel(volume);
            }
         } catch (Exception e) {
         }

      }
   }

   public static void vibrate(int duration) {
      // Stops any running vibration before starting a new one lasting duration milliseconds;
      // errors from the display are ignored.
      stopVibrate();

      try {
         Display.getDisplay(BaseScreen.game).vibrate(duration);
      } catch (Exception e) {
      }

   }

   public static void stopVibrate() {
      try {
         // A duration of 0 stops vibration.
         Display.getDisplay(BaseScreen.game).vibrate(0);
      } catch (Exception e) {
      }

   }
}
