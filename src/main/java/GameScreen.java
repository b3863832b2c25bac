/*
 * Runs a match-three candy game on a full-screen GameCanvas. A thread calls frame every 50 ms to
 * advance the game, pass the last key to the menu or panel, and repaint. Arrows and FIRE reach
 * gameKey straight from the key events when neither a menu nor a panel is up. A swap calls
 * resolve, which dims runs and starts a blink; step then drops the rest, refills and calls resolve
 * again until no run is left. frame and the key handlers share the lock on this object.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// Game screen: board, menus, panels, keys and the frame loop
public final class GameScreen extends GameCanvas implements Runnable {
  public static boolean fastMode;                       // Frames overrun their 50 ms
  public static boolean selectRequested, dismissRequested;  // Taps on a menu or a panel

  // Saved data: the level, the five best scores, then the stats
  private static final int LEVEL = 0, SCORES = 1, GAMES = 6, CANDIES = 7, MOVES = 8, BEST = 9;
  private static final String[] HELP = {
    "Arrows move the cursor.", "FIRE picks a candy, an", "arrow swaps it: one move.", "",
    "3 or more of one colour", "in a row or column clear.", "Black candies stay put.", "",
    "Other keys: game menu."
  };

  private XmasCandy app;
  TextRenderer renderer;
  MainMenu menu;
  TextPanel panel;
  private Graphics g;
  private Thread loop;
  private int width, height, statusHeight, size;
  private boolean menuShown, mainMenuShown, pauseMenuShown, panelShown;
  boolean gameActive;
  private int key;                                      // Game action of the last key pressed
  /**
   * Set on release; the next frame still passes key on once and then clears it, so a tap shorter
   * than one frame is not lost.
   */
  private boolean released;

  // Game state
  Candy[][] board = new Candy[8][8];                    // board[column][row]
  int cursorX, cursorY;
  private boolean picked;
  int mode, level, score, movesLeft, cleared, timeLeft;  // mode: 0 normal, 3 Zen, 4 Challenge
  private int chain;                                    // Runs cleared in this move; 0 when settled
  private int panelNext;                                // Panel dismissal: 0 menu, 1 next level, 2 main menu
  int[] saved = new int[10];

  public GameScreen(XmasCandy app) throws IOException {
    super(false);
    setFullScreenMode(true);
    this.app = app;
    width = getWidth();  height = getHeight();
    g = getGraphics();
    renderer = new TextRenderer(this, g);

    // Largest cells that fit an 8 x 8 board under the status line
    TextRenderer.useNormalFont(g);
    Font font = g.getFont();
    statusHeight = font.getHeight() + 2;
    // Steps 24, 18, 13 and stops at 13 even if that overflows. Example: a 176 x 208 screen with a
    // 15-pixel status line has min(176, 193) = 176, so 192 is too big and 18 (144) is taken.
    for (size = 24; size > 13 && 8*size > Math.min(width, height - statusHeight); size = size == 24 ? 18 : 13);
    // Centres the board in the space left: with 176 x 208, size 18 and status 15, x = (176 - 144)
    // >> 1 = 16 and y = 15 + ((208 - 15 - 144) >> 1) = 39.
    Candy.setCellLayout(width - 8*size >> 1, statusHeight + (height - statusHeight - 8*size >> 1), size);

    // Menu glow: dark to bright and back
    for (int i = 0; i < 16; i++) {
      // Red and green are equal with no blue: i = 0 gives 40 and i = 7 or 8 gives 250, so the
      // entries rise from 0x282800 to 0xFAFA00 and fall back.
      int v = 40 + 30 * Math.min(i, 15-i);
      MainMenu.animTable[i] = v << 16 | v << 8;
    }
    menu = new MainMenu(this, font.getHeight() + 4);
    panel = new TextPanel(this, renderer, font.getHeight(), font.charWidth('0'));

    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++) board[c][r] = Candy.createBlank();
    load();
    menu.setLevel(saved[LEVEL]);
    menu.show();
  }

  public final int getScreenWidth() { return width; }
  public final int getScreenHeight() { return height; }
  public final void resetKeys() { key = 0;  released = false; }
  public final void setMenuShown(boolean b) { menuShown = b; }
  public final void setMainMenuShown(boolean b) { mainMenuShown = b; }
  public final void setPauseMenuShown(boolean b) { pauseMenuShown = b; }
  public final void setPanelShown(boolean b) { panelShown = b; }
  public final void setGameActive(boolean b) { gameActive = b; }

  protected void showNotify() {
    // A new thread starts at each showing; the old one ends at its next pass, since loop no longer
    // names it.
    loop = new Thread(this);
    loop.start();
  }

  protected void hideNotify() {
    stop();
    pause();
  }

  final void stop() { loop = null; }

  // pauseApp and hideNotify: a game with no menu or panel over it opens the in-game menu
  final synchronized void pause() {
    if (!mainMenuShown && !pauseMenuShown && !panelShown) openGameMenu();
  }

  public void run() {
    while (loop == Thread.currentThread()) {
      long wait = System.currentTimeMillis() + 50;
      frame();
      wait -= System.currentTimeMillis();
      fastMode = wait < 0;
      try { if (wait > 0) Thread.sleep(wait); }
      catch (InterruptedException e) {}
    }
  }

  // One frame: a game step while active, the menu's or panel's keys, then paint. The flush waits
  // for the key events, so it is outside the lock they take.
  final void frame() {
    synchronized (this) {
      if (gameActive) step();
      if (menuShown) choose(menu.handleKey(key, released));
      else if (panelShown && TextPanel.consumeKey(key)) closePanel();
      if (released) key = 0;

      if (gameActive) renderer.refresh();
      if (menuShown) menu.paint(g);
      if (panelShown) panel.paint(g);
    }
    flushGraphics();
  }

  protected synchronized void keyPressed(int code) {
    key = getGameAction(code);
    released = false;
    // Board keys act at once on the event thread under the frame's lock; with a menu or panel up,
    // the key waits for frame.
    if (!menuShown && !panelShown) gameKey(key);
  }

  protected synchronized void keyReleased(int code) { released = true; }

  protected synchronized void pointerPressed(int x, int y) {
    if (menuShown) selectRequested = true;
    else if (panelShown) dismissRequested = true;
  }

  private void gameKey(int action) {
    int dx = action == RIGHT ? 1 : action == LEFT ? -1 : 0, dy = action == DOWN ? 1 : action == UP ? -1 : 0;
    // Any action but an arrow or FIRE opens the in-game menu, even mid-chain. Otherwise keys wait
    // while chain > 0, and FIRE drops a pick, or picks the cursor's candy unless it is black.
    if (dx == 0 && dy == 0 && action != FIRE) openGameMenu();
    else if (chain > 0) return;                         // Candies still clearing
    else if (action == FIRE) picked = !picked && !board[cursorX][cursorY].isBlack();
    else if (cursorX+dx >= 0 && cursorX+dx < 8 && cursorY+dy >= 0 && cursorY+dy < 8) {
      // Reached only for an arrow that stays on the board; off the edge, the cursor and the pick
      // stay as they are.
      cursorX += dx;  cursorY += dy;
      if (picked) {
        // Swap with the neighbour, one move
        Candy c = board[cursorX][cursorY];
        board[cursorX][cursorY] = board[cursorX-dx][cursorY-dy];
        board[cursorX-dx][cursorY-dy] = c;
        picked = false;  movesLeft--;  saved[MOVES]++;
        resolve();
      }
    }
  }

  private void openGameMenu() {
    setGameActive(false);
    menu.setMode(saved[LEVEL], mode);
    menu.show();
  }

  // A labels index chosen in the menu
  private void choose(int item) {
    if (item < 0) return;
    panelNext = 0;
    menu.hide(item < 5);
    switch (item) {
    case 0:  newGame(0, 0);  break;
    case 1:  newGame(0, saved[LEVEL]);  break;
    case 2:  setGameActive(true);  break;
    case 3:  newGame(3, 0);  break;
    case 4:  newGame(4, saved[LEVEL]);  break;
    case 5:  panel.show("How To Play", HELP, true, false);  break;
    case 6:
      String[] lines = new String[5];
      // The list stops at the first zero score, so later lines stay null; a zero first score gives
      // the placeholder line.
      for (int i = 0; i < 5 && saved[SCORES+i] > 0; i++) lines[i] = line((i+1) + ".", saved[SCORES+i], 8);
      if (lines[0] == null) lines[0] = "No scores yet";
      panel.show("High Scores", lines, false, false);
      break;
    case 7:
      panel.show("Stats", new String[] { line("Games played", saved[GAMES], 20),
        line("Candies cleared", saved[CANDIES], 20), line("Moves made", saved[MOVES], 20),
        line("Best level", saved[BEST], 20) }, false, false);
      break;
    case 8:
      String version = app.getAppProperty("MIDlet-Version");
      panel.show("About", new String[] { "Xmas Candy", version != null ? "Version " + version : null }, true, false);
      break;
    case 9:  app.destroyApp(true);  app.notifyDestroyed();  break;
    case 10: gameOver();
    }
  }

  // Label and value with the value's last digit at column width
  private static String line(String label, int value, int width) {
    String v = String.valueOf(value);
    // At least one space always goes in: "1." with 1230 at width 8 pads to "1.  " and gives "1.
    // 1230"; a longer label pushes the value past width.
    do label += ' '; while (label.length() + v.length() < width);
    return label + v;
  }

  private void closePanel() {
    panel.hide();
    if (panelNext == 1) startLevel(level + 1);
    else {
      if (panelNext == 2) menu.setLevel(saved[LEVEL]);
      menu.show();
    }
  }

  private void newGame(int gameMode, int gameLevel) {
    mode = gameMode;  score = 0;  timeLeft = 90 * 20;
    startLevel(gameLevel);
  }

  private void startLevel(int gameLevel) {
    level = gameLevel;  movesLeft = 20;  cleared = 0;  chain = 0;  picked = false;
    Candy.setColorSet(level, level * 4);
    board = new Candy[8][8];
    fill();
    setGameActive(true);
  }

  // Every empty cell gets a new candy, column by column, top to bottom
  private void fill() {
    // Cells above and to the left are already set here; the one below is null on a fresh board but
    // is the fallen candy after step, since empty cells are then only at the top of a column.
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++)
        if (board[c][r] == null)
          board[c][r] = new Candy(r > 0 ? board[c][r-1] : null, c > 0 ? board[c-1][r] : null,
                                  r < 7 ? board[c][r+1] : null, mode == 4);
  }

  private void step() {
    // Only Challenge runs the clock, and only in frames where the game is active, so an open menu
    // stops it.
    if (mode == 4 && --timeLeft <= 0) { gameOver();  return; }
    if (chain > 0 && Candy.tickBlink()) {
      // Dimmed candies go and those above fall
      for (int c = 0; c < 8; c++) {
        int n = 8;
        // Packs undimmed candies to the bottom in order: with rows 5 and 6 dimmed, row 7 stays,
        // rows 0 to 4 drop to 2 to 6, and rows 0 and 1 become null for fill.
        for (int r = 8; r-- > 0;) if (!board[c][r].isDimmed()) board[c][--n] = board[c][r];
        while (n > 0) board[c][--n] = null;
      }
      fill();
      resolve();
    }
  }

  // Dims every row or column run of 3 or more and starts its blink; settles when there is none
  private void resolve() {
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++)
        for (int d = 0, n; d < 2; d++) {
          // d = 0 walks down the column and d = 1 along the row; n ends as the length of the
          // one-colour run starting at (c, r).
          for (n = 1; c + n*d < 8 && r + n*(1-d) < 8
               && board[c + n*d][r + n*(1-d)].getColor() == board[c][r].getColor(); n++);
          // A run whose first cell is black is skipped. Runs are found from every start cell, so a
          // run of 4 is also marked again from its second cell.
          if (n >= 3 && !board[c][r].isBlack())
            while (n-- > 0) board[c + n*d][r + n*(1-d)].mark();
        }

    // Marking before dimming counts a cell once even when it is in both a row and a column run: a
    // row of 4 and a column of 3 sharing a cell give count 6.
    int count = 0;
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++)
        if (board[c][r].isMarked()) { board[c][r].unmark();  board[c][r].dim();  count++; }

    if (count > 0) {
      chain++;
      // Later steps of a chain score more: 3 candies in the first step give 30, and 3 more in the
      // second give 10 * 3 * 2 = 60.
      score += 10 * count * chain;
      cleared += count;  saved[CANDIES] += count;
      Candy.setBlink(12);
    }
    else {
      chain = 0;
      // Zen and Challenge end only through the menu or the clock; the target and the move limit
      // apply to normal games.
      if (mode != 0) return;
      // Level 0 needs 20 cleared and level 1 needs 30. The target is checked before moves, so a
      // last move that reaches it completes the level.
      if (cleared >= 20 + 10 * level) {
        saved[LEVEL] = Math.max(saved[LEVEL], level + 1);
        save();
        panelNext = 1;
        panel.show("Level " + (level+1) + " complete", new String[] { "Score " + score }, true, true);
      }
      else if (movesLeft == 0) gameOver();
    }
  }

  /**
   * Insertion carries displaced scores down: with 500, 100, 0, 0, 0 and score 120 the list becomes
   * 500, 120, 100, 0, 0. A tie goes below the older score, and a score of 0 never enters.
   */
  private void gameOver() {
    // The score takes its place among the five best, highest first
    for (int i = SCORES, s = score, t; i < SCORES + 5; i++)
      if (s > saved[i]) { t = saved[i];  saved[i] = s;  s = t; }
    saved[GAMES]++;
    saved[BEST] = Math.max(saved[BEST], level + 1);
    save();
    // The main menu then selects the mode just played
    menu.setMode(saved[LEVEL], mode);
    panelNext = 2;
    panel.show("Game Over", new String[] { "Score " + score }, true, true);
  }

  // Status line, board and cursor
  final void drawBoard(Graphics g) {
    int x = Candy.getOffsetX(), y = Candy.getOffsetY();
    Utils.resetClip(g);
    g.setColor(0x204070);
    g.fillRect(0, 0, width, statusHeight);
    g.setColor(0x404040);
    g.fillRect(x, y, 8*size, 8*size);
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++) board[c][r].draw(g, c*size, r*size);

    // The cursor is doubled while its candy is picked
    x += cursorX*size;  y += cursorY*size;
    g.setColor(picked ? 0xFFFF00 : 0xFFFFFF);
    g.drawRect(x, y, size-1, size-1);
    if (picked) g.drawRect(x+1, y+1, size-3, size-3);

    TextRenderer.useNormalFont(g);
    g.setColor(0xFFFFFF);
    g.drawString(mode == 3 ? "Zen" : mode == 4 ? "Challenge" : "Level " + (level+1), 2, 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(String.valueOf(score), width >> 1, 1, Graphics.TOP | Graphics.HCENTER);
    // Zen shows no right-hand count. timeLeft counts frames, and (timeLeft + 19) / 20 rounds up:
    // 1800 frames show 90 s and 1 frame shows 1 s.
    if (mode != 3)
      g.drawString(mode == 4 ? (timeLeft + 19) / 20 + " s" : movesLeft + " moves", width - 2, 1, Graphics.TOP | Graphics.RIGHT);
  }

  private void load() {
    try {
      RecordStore store = RecordStore.openRecordStore("XmasCandy", true);
      if (store.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for (int i = 0; i < saved.length; i++) saved[i] = in.readInt();
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }

  final void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < saved.length; i++) out.writeInt(saved[i]);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("XmasCandy", true);
      // The first save adds the single record, which gets id 1 in a new store; later saves
      // overwrite it.
      if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
      else store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
}
