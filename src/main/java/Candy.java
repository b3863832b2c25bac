import javax.microedition.lcdui.Graphics;

// Individual candy in game grid
// Define base values to handle candy
public class Candy {
  // Graphics definitions
  // :: Layout coordinates
  private static int offsetX, offsetY, cellSize, sheetX, sheetY;
  private static final int[] colors = {
    0xFFFFFF,                                       // White
    0x000000, 0x007CFF,                             // Black, blue
    0xFF0000, 0x10D313,                             // Red, green
    0xFAF645, 0xFF8000,                             // Yellow, orange
    0xF000F0, 0xC00000                              // Magenta, dark red
  };
  private static int colorCount = 6;

  /**
   * Shared by all candies: two candies made one after another never get the same color.
   */
  private static int lastColor;     // Prevent matching colors from appearing consecutively

  private static int blinkTimer = -1;  // Blink timer
  private static int colorOffset;   // Index for current level's color set

  // Member definitions
  private int colorIndex;           // Current candy color index
  private int matchCount;           // Color neighbor matches count
  private boolean marked, dimmed;

  public Candy(Candy top, Candy left, Candy bot, boolean allowBlack) {
    // Initially no blocks or empty matches
    int topColor = -1, leftColor = -1, botColor = -1, topMatches = 0, leftMatches = 0, botMatches = 0;

    // Check colors of neighbor Candy
    if (top != null) {
      topColor = top.colorIndex;
      topMatches = top.matchCount;
    }
    if (left != null) {
      leftColor = left.colorIndex;
      leftMatches = left.matchCount;
    }
    if (bot != null) {
      botColor = bot.colorIndex;
      botMatches = bot.matchCount;
    }

    // The outer loop exits only when the color matches no neighbor, so count and matchCount end at
    // zero.
    int count, neighborMatches;
    boolean matchTop, matchLeft, matchBot;

    // Retry while the color repeats a neighbor's
    do {
      count = 0;  neighborMatches = 0;
      matchTop = matchLeft = matchBot = false;

      do {
        colorIndex = -1;  // None yet
        // Black (color 1) only when allowBlack is set and n < 10, about 10 in 256. Otherwise
        // 2..colorCount-1, e.g. n 13 with 6 colors gives 13 % 4 + 2 = 3.
        int n = Utils.nextRandom() & 0xFF;

        // Occasionally pick black when allowed
        if (allowBlack && n < 10)   colorIndex = 1;
        else                        colorIndex = (n % (colorCount-2)) + 2;
      } while (colorIndex == lastColor);
      lastColor = colorIndex;

      if (colorIndex == topColor) { count++;  neighborMatches = topMatches;  matchTop = true; }
      if (colorIndex == leftColor) { count++;  neighborMatches = leftMatches;  matchLeft = true; }
      if (colorIndex == botColor) { count++;  neighborMatches = botMatches;  matchBot = true; }
    } while (count > 0 || neighborMatches > 0);

    matchCount = count;

    if (matchTop)   top.addMatch(1);
    if (matchLeft)  left.addMatch(1);
    if (matchBot)   bot.addMatch(1);

    dimmed = false;
  }

  public Candy(int src) {
    colorIndex = src;  dimmed = false;
  }

  public static Candy createBlank() {
    return new Candy(1);
  }

  public static void setColorSet(int colorSeed, int countSeed) {
    // Initialize color set for current level
    colorOffset = colorSeed % 3;
    // colorOffset rotates the palette by 0..2. The count is 6 plus one per 16 of countSeed, at
    // most 9: seed 40 gives 8.
    colorCount = Math.min(colors.length, 6 + Math.min(countSeed/16, 3));
  }

  public static int colorOf(int index) {
    // Indices 0 and 1 keep their color; others shift by colorOffset within 2..8, e.g. 5 with
    // offset 2 maps to colors[7].
    return colors[index > 1 ? ((index-2+colorOffset) % 7) + 2 : index];
  }

  /**
   * Each size uses two sheet rows: 18 starts at 2*13, the rest at 26+2*18.
   */
  public static void setCellLayout(int offX, int offY, int size) {
    // Initialize cell graphics layout
    offsetX = offX;  offsetY = offY;  cellSize = size;

    // Layout coordinates
    if (cellSize == 13) { sheetX = 0;  sheetY =  0; }
    else if (cellSize == 18) { sheetX = 0;  sheetY = 26; }
    else { sheetX = 0;  sheetY = 62; }
  }

  public static int getOffsetX() { return offsetX; }
  public static int getOffsetY() { return offsetY; }

  public final boolean isEmpty() {
    if (colorIndex == 0) return true;
    else  return false;
  }

  public final boolean isBlack() {
    if (colorIndex == 1) return true;
    else  return false;
  }

  public final int getColor() { return colorIndex; }

  private void addMatch(int dir) { matchCount++; }

  public final void mark() { marked = true; }
  public final boolean isMarked() { return marked; }
  public final void unmark() { marked = false; }

  public static void setBlink(int duration) { blinkTimer = duration; }

  public static boolean tickBlink() {
    // Fast mode counts down three times faster; tickBlink reports true once the timer goes
    // negative.
    if (GameScreen.fastMode) blinkTimer -= 3;
    else                     blinkTimer -= 1;

    if (blinkTimer < 0) return true;
    else                return false;
  }

  public final void dim() { dimmed = true; }
  public final boolean isDimmed() { return dimmed; }
  public final boolean isVisible() {
    // Dimmed candies show on odd timer values, so they blink. Java's remainder of a negative timer
    // is never 1, so they stay hidden once it runs out.
    if (!dimmed || blinkTimer%2 == 1) return true;
    else                              return false;
  }

  // Draws the candy at a given point per gfx coordinates and size
  public void draw(Graphics g, int canvasOffsetX, int canvasOffsetY) {
    if (isVisible()) {
      // Sprites 0..3 sit on the first sheet row, 4..7 on the second.
      int c = colorIndex > 1  ?  ((colorIndex - 2 + colorOffset) % 7) + 1  :  colorIndex - 1;
      int sx, sy;

      if (c < 4) { sx = sheetX + c * cellSize;    sy = sheetY; }
      else       { sx = sheetX + (c-4) * cellSize;  sy = sheetY + cellSize; }

      // Clip to one cell and draw the whole sheet shifted so only this sprite shows; clipRect only
      // narrows the clip, hence the reset.
      g.clipRect(canvasOffsetX + offsetX, canvasOffsetY + offsetY, cellSize, cellSize);
      g.drawImage(TextRenderer.sprites, canvasOffsetX + offsetX - sx, canvasOffsetY + offsetY - sy, Graphics.TOP | Graphics.LEFT);  // Image offsets
      Utils.resetClip(g);
    }
  }
}
