import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Popup text panel
public final class TextPanel {
  /**
   * Requires a screen of positive width and height; the panel is sized and centred against these
   * cached values.
   */
  private GameScreen host;
  private TextRenderer renderer;
  private int height, width, lineHeight, charWidth, lineGap, spacing;
  private int lineCount;
  private String title;
  private boolean titleFits;
  private int left, top, boxWidth, boxHeight;
  private int lineStep, blankStep;
  private boolean visible, needsRedraw, pausedGame, centered;
  private String[] lines;

  public TextPanel(GameScreen owner, TextRenderer textRenderer, int lnHeight, int chWidth) {
    host = owner;
    renderer = textRenderer;
    lineHeight = lnHeight;
    charWidth = chWidth;

    // Cache screen dimensions
    height = owner.getScreenHeight();
    width = owner.getScreenWidth();
  }

  // Show text panel
  public final void show(String heading, String[] text, boolean centerLines, boolean pauseGame) {
    // Initialize panel text and info, and dismissal
    if (heading != null)  title = "- "+heading+" -";
    else  title = null;

    lines = text;
    visible = true;
    // The flag is kept for hide(), and the game is paused only when it is set.
    if (pausedGame = pauseGame)  host.setGameActive(false);
    centered = centerLines;

    // Calculate width and height of panel
    Utils.reset();
    host.resetKeys();

    if (title != null) {
      // The title is measured in the large font first; if that fills the screen, the normal font
      // width is used and paint() picks the font from titleFits.
      boxWidth = TextRenderer.largeStringWidth(title);

      if (boxWidth >= width) {
        boxWidth = TextRenderer.stringWidth(title);
        titleFits = false;
      }
      else titleFits = true;
    }
    else boxWidth = 0;

    // lineCount ends one past the last non-empty entry, so trailing blanks are dropped and inner
    // blanks are kept. The array itself must not be null.
    lineCount = 0;
    for (int i = 0; i < lines.length; i++) {
      if (lines[i] != null && lines[i] != "") {
        lineCount = i+1;

        if (centered) boxWidth = Math.max(boxWidth, TextRenderer.stringWidth(lines[i]));
        else  boxWidth = Math.max(boxWidth, lines[i].length() * charWidth);
      }
    }

    int blankCount = 0;
    for (int i = 0; i < lineCount; i++) {
      if (lines[i] != null && lines[i] == "") blankCount++;
    }

    // Add a margin, but never exceed the screen width
    boxWidth += Math.max(4, (width - boxWidth) / 3);
    // Example: width 176 and text 100 add max(4, 25), giving 125.
    boxWidth = Math.min(boxWidth, width);
    boxHeight = lineHeight * (lineCount+4);

    // Too tall: first drop one and a half rows less 4 pixels (14 for lineHeight 12) and use a 2
    // pixel title gap.
    if (boxHeight > height) {
      // Doesn't fit :: Reduce height
      boxHeight -= (lineHeight * 3 >> 1) - 4;
      lineGap = 2;

      // If it still doesn't fit, need even more compression
      if (boxHeight > height) {
        boxHeight = height;
        // Counted in half rows: text lines take two, blanks one, plus two for the title. Example:
        // height 160, 10 lines, 2 blanks gives 312/20 = 15.
        lineStep = (height - 4 << 1) / ((lineCount << 1) + 1 + 1 - blankCount);
        blankStep = lineStep >> 1;
        spacing = lineStep / 3;
      }
      else {
        lineStep = lineHeight;
        blankStep = lineStep;
        spacing = lineHeight >> 1;
      }
    }
    else { lineStep = blankStep = lineHeight;  lineGap = spacing = lineHeight; }

    // The shift binds looser than the subtraction, so this is (width-boxWidth)/2.
    left = width-boxWidth >> 1;
    top = height-boxHeight >> 1;

    // Update screen :: Draw and show
    TextRenderer.redrawBackground();
    renderer.refresh();
    TextRenderer.drawFrame(left, top, boxWidth, boxHeight);
    // Contents are painted once on the next paint; later frames only redraw the marker.
    needsRedraw = true;
    host.setPanelShown(true);
  }

  // Hide text panel
  public final void hide() {
    title = null;
    lines = null;
    visible = false;
    host.setPanelShown(false);
    // The background is restored only if show() paused the game.
    if (pausedGame)  TextRenderer.restoreBackground();
  }

  // Check whether text panel is currently being shown
  public final boolean isVisible() {
    return visible;
  }

  // Check for button press to clear text panel
  public static boolean consumeKey(int k) {
    // Clearing the flag makes one dismiss request close only one panel.
    if ((k == GameCanvas.FIRE) || GameScreen.dismissRequested) {
      GameScreen.dismissRequested = false;  return true;
    }
    else return false;
  }

  // Draw text panel contents
  public final void paint(Graphics g) {
    if (!visible)  return;
    if (needsRedraw) {
      int x, y;
      g.setColor(0xFFFFFF);

      // Title
      x = width >> 1;
      y = top+lineGap;
      if (title != null) {
        if (titleFits)  TextRenderer.useLargeFont(g);
        else  TextRenderer.useNormalFont(g);
        Utils.drawText(g, title, x, y, Graphics.TOP | Graphics.HCENTER, 0);
      }

      // Text lines, up to the first missing one
      if (lines != null) {
        TextRenderer.useNormalFont(g);
        y += (lineStep+spacing);
        // Stops at the first null; text lines advance by lineStep, blanks by blankStep.
        for (int i = 0; i < lineCount && lines[i] != null; y = (lines[i] != null) ? (lines[i] != "") ? y+lineStep : y+blankStep : y, i++) {
          if (lines[i] != null && lines[i] != "") {
            if (!centered) {
              String str = lines[i];
              int n = str.length();
              // Fixed-width layout: each char sits at charWidth spacing and the row is centred in
              // the box. Example: box 120 with 10 chars of 8 starts 20 in.
              x = left + (boxWidth-(n*charWidth) >> 1);

              for (int j = 0; j < n; x += charWidth, j++) {
                char ch;
                // Spaces are skipped but still advance x.
                if ((ch = str.charAt(j)) != ' ')
                  Utils.drawText(g, String.valueOf(ch), x, y, Graphics.TOP | Graphics.LEFT, 0);
              }
            }
            else Utils.drawText(g, lines[i], x, y, Graphics.TOP | Graphics.HCENTER, 0);
          }
        }
      }

      // Done
      needsRedraw = false;
    }

    // Draw marker at the bottom centre of the panel
    Utils.drawPanelMarker(g, left + (boxWidth >> 1), top + boxHeight, width, height);
  }
}
