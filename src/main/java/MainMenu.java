import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Main menu
public final class MainMenu {
  // Auxiliary variable locations and menu options
  private GameScreen owner;
  public static int[] animTable = new int[17];  // Buffer for to and from text anim.
  /**
   * Each set lists indices into labels; higher levels unlock more entries. The last two sets are
   * the in-game menu with Resume and End Game.
   */
  private static final int[]
  menuNewGame = { 0, 5, 8, 9 },
  menuLevel1 = { 0, 1, 5, 6, 8, 9 },
  menuLevel2 = { 0, 1, 3, 5, 6, 8, 9 },
  menuLevel3 = { 0, 1, 3, 4, 5, 6, 8, 9 },
  menuLevel4 = { 0, 1, 3, 4, 5, 6, 7, 8, 9 },
  menuInGame = { 2, 5, 6, 8, 10 },
  menuInGameStats = { 2, 5, 6, 7, 8, 10 };

  // Auxiliary variables
  private boolean visible;                              // Whether menu is being shown
  private boolean continueMode;                         // Whether the in-game menu is shown
  private int lastMode;                                 // Mode of the last game: 3=Zen, 4=Challenge
  private String[] labels = new String[11];             // Menu item descriptions
  private int[] items;                                  // Menu option indices
  private int width, height, unit, menuX, menuY;        // Menu layout coordinates
  private int menuWidth, menuHeight, rowHeight, firstRowY;
  private int selected;                                 // Selected menu item
  private int lastSelected;                             // Last menu selection
  private int lastKey;                                  // Last key (to avoid repeated input)

  public MainMenu(GameScreen owner, int unit) {
    this.owner = owner;

    // Initialize menu item descriptions
    labels[0] = "New Game";
    labels[1] = "Continue (lev.";
    labels[2] = "Resume Game";
    labels[3] = "Zen Mode";
    labels[4] = "Challenge Mode";
    labels[5] = "How To Play";
    labels[6] = "High Scores";
    labels[7] = "Stats";
    labels[8] = "About";
    labels[9] = "Exit";
    labels[10] = "End Game";

    // Cache screen dimensions
    width = owner.getScreenWidth();  height = owner.getScreenHeight();
    this.unit = unit;
  }

  public final void setLevel(int level) {
    // Initialize menu for level dialogs
    continueMode = false;

    if (level <= 0) layoutItems(menuNewGame);
    else {
      if      (level < 2)   layoutItems(menuLevel1);
      else if (level < 5)   layoutItems(menuLevel2);
      else if (level < 12)  layoutItems(menuLevel3);
      else                  layoutItems(menuLevel4);

      // The shown level is one past the stored one, e.g. level 4 reads lev.5.
      labels[1] = "Continue (lev." + (level+1) + ")";

      // Restores the mode picked through setMode; positions 2 and 3 are Zen and Challenge in the
      // level 2 and later sets.
      switch (lastMode) {
      case 3:  selected = 2;  break;
      case 4:  selected = 3;  break;
      default: selected = 1;
      }
    }
    // Cleared so the restored choice applies only once.
    lastMode = -1;
  }

  public final void setMode(int level, int mode) {
    // Initialize menu for mode dialogs
    continueMode = true;
    lastMode = mode;

    // Below level 12 the Stats entry is left out.
    if (level < 12) layoutItems(menuInGame);
    else            layoutItems(menuInGameStats);
  }

  public final void show() {
    // Draw, show and enable menu
    TextRenderer.redrawBackground();
    TextRenderer.drawFrame(menuX, menuY, menuWidth, menuHeight);
    visible = true;  owner.resetKeys();

    if (continueMode) owner.setPauseMenuShown(true);
    else              owner.setMainMenuShown(true);

    owner.setMenuShown(true);
    // -1 makes paint() draw every row once; afterwards only the previous selection is redrawn to
    // clear its highlight.
    lastSelected = -1;
  }

  public final void hide(boolean consume) {
    // Hide and close menu
    visible = false;

    if (continueMode) owner.setPauseMenuShown(false);
    else              owner.setMainMenuShown(false);

    owner.setMenuShown(false);
    if (consume) TextRenderer.restoreBackground();
    else         TextRenderer.redrawBackground();
  }

  public final boolean isShown() {
    return visible;
  }

  private void layoutItems(int[] itemSet) {
    // Setup menu for dialogs
    items = itemSet;  selected = 0;

    // Initialize menu position
    menuWidth = 0;
    for (int i = 0; i < itemSet.length; i++) menuWidth = Math.max(menuWidth, TextRenderer.stringWidth(labels[itemSet[i]]));

    // Compute menu item size and position
    menuWidth += (width - menuWidth) / 2;
    // The margin above is half the spare width, e.g. screen 176 and text 100 give 138.
    menuWidth = Math.min(menuWidth, width);
    menuHeight = unit * (itemSet.length+2);

    if (menuHeight > height) {
      // Too tall: drop two rows less 4 pixels, and if still too tall split the screen evenly.
      menuHeight -= (unit << 1) - 4;

      if (menuHeight > height) {
        menuHeight = height;
        // Example: height 100 and 9 items give 96/9 = 10 pixels per row.
        rowHeight = (height - 4) / items.length;
      }
      else rowHeight = unit;
    }
    else rowHeight = unit;

    menuX = width-menuWidth >> 1;
    menuY = height-menuHeight >> 1;
    // Rows are centred on the screen on their own, not from menuY.
    firstRowY = height-rowHeight * itemSet.length >> 1;
  }

  public final void resetSelection() {
    selected = 0;
  }

  public final boolean isContinue() {
    return continueMode;
  }

  /**
   * A pending select request wins over the key and returns the current item. Returns a labels
   * index, not a row, or -1 for no choice.
   */
  public final int handleKey(int key, boolean released) {
    // Check for a pending selection request
    if (GameScreen.selectRequested) {
      GameScreen.selectRequested = false;
      return items[selected];
    }

    // Handle user input
    if (key == lastKey) {
      // Repeats of the same key are ignored; a release clears lastKey so the next press counts.
      if (released) lastKey = 0;
      return -1;
    }
    lastKey = key;

    switch (key) {
    // Up and down wrap around the ends.
    case GameCanvas.UP:
      if (selected > 0)  selected--;
      else               selected = items.length-1;
      break;
    case GameCanvas.DOWN:
      if (selected < items.length-1)  selected++;
      else                            selected = 0;
      break;
    // Check for button press to select menu item
    case GameCanvas.FIRE:
      return items[selected];
    }
    return -1;
  }

  // Draw menu contents
  public final void paint(Graphics g) {
    if (!visible)  return;

    // Draw text
    TextRenderer.useNormalFont(g);
    int x = width >> 1,
        y = firstRowY;

    for (int i = 0; i < items.length; i++) {
      if (i == selected) {
        // Selected item
        g.setColor(0xFFFFFF);
        // Fast mode steps the shared animation twice per frame.
        if (GameScreen.fastMode) Utils.advanceAnimation(animTable);
        Utils.drawText(g, labels[items[i]], x, y, Graphics.TOP | Graphics.HCENTER, Utils.advanceAnimation(animTable));
      }
      else if (i == lastSelected || lastSelected == -1) {
        // Unselected item
        g.setColor(0xA0E0FF);
        Utils.drawText(g, labels[items[i]], x, y, Graphics.TOP | Graphics.HCENTER, 0x60A0);
      }
      y += rowHeight;
    }
    lastSelected = selected;
    g.setClip(0,0,width,height);
  }
}
