/*
 * Static drawing and timing helpers whose only state is the random source and the marker's blink
 * counter; reset zeroes the counter so the marker starts shown. resetClip needs TextRenderer's
 * screen to be set.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Helpers shared by the screen, the menu and the panels
public final class Utils {
  private static final Random random = new Random();
  private static int blink;                     // Frames since the panel marker started blinking

  public static int nextRandom() { return random.nextInt(); }

  public static void reset() { blink = 0; }

  // Text over its shadow, one pixel down-right
  public static void drawText(Graphics g, String s, int x, int y, int anchor, int shadow) {
    int color = g.getColor();
    g.setColor(shadow);
    g.drawString(s, x+1, y+1, anchor);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  // table[16] is the position in the 16 entries before it
  public static int advanceAnimation(int[] table) {
    int value = table[table[16]];
    // & 15 wraps position 15 back to 0, so the table needs 17 entries.
    table[16] = (table[16] + 1) & 15;
    return value;
  }

  public static void resetClip(Graphics g) {
    g.setClip(0, 0, TextRenderer.screen.getScreenWidth(), TextRenderer.screen.getScreenHeight());
  }

  // Down-pointing triangle above (x, y), shown for 8 frames and erased for the next 8
  public static void drawPanelMarker(Graphics g, int x, int y, int w, int h) {
    // Clamping keeps the 8-pixel-wide triangle inside 0 to w-1; its tip ends 4 pixels above min(y,
    // h).
    x = Math.max(4, Math.min(x, w-5));
    y = Math.min(y, h) - 8;
    g.setColor((blink++ & 8) == 0 ? 0xFFFFFF : TextRenderer.PANEL);
    g.fillTriangle(x-4, y, x+4, y, x, y+4);
  }
}
