/*
 * Holds the sprite image, two bold system fonts and, in statics, the GameScreen and its off-screen
 * Graphics, so other classes can draw frames or the backdrop without passing them. The constructor
 * sets these statics and must run before any static draw call. refresh and restoreBackground call
 * back into the screen's drawBoard.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared drawing: sprites, fonts, frames and the backdrop on the screen's off-screen graphics
public final class TextRenderer {
  public static final int BACKDROP = 0x002850, PANEL = 0x102040;
  public static Image sprites;
  static GameScreen screen;
  private static Graphics g;
  private static final Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
                            largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

  public TextRenderer(GameScreen owner, Graphics gfx) throws IOException {
    screen = owner;  g = gfx;
    // A missing or unreadable image throws IOException, which reaches GameScreen's constructor.
    sprites = Image.createImage("/sprites.png");
  }

  public static int stringWidth(String s) { return normalFont.stringWidth(s); }
  public static int largeStringWidth(String s) { return largeFont.stringWidth(s); }
  public static void useNormalFont(Graphics gfx) { gfx.setFont(normalFont); }
  public static void useLargeFont(Graphics gfx) { gfx.setFont(largeFont); }

  // Dark filled box with a light border
  public static void drawFrame(int x, int y, int w, int h) {
    g.setColor(PANEL);
    g.fillRect(x, y, w, h);
    g.setColor(0xA0E0FF);
    g.drawRect(x, y, w-1, h-1);
  }

  public static void redrawBackground() {
    Utils.resetClip(g);
    g.setColor(BACKDROP);
    g.fillRect(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
  }

  // Board, cursor and status line over the backdrop
  public final void refresh() {
    screen.drawBoard(g);
  }

  public static void restoreBackground() {
    redrawBackground();
    // Uses screen.renderer, which GameScreen sets only after this constructor returns.
    screen.renderer.refresh();
  }
}
