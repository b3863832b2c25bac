/*
 * Runs the game in MicroEmulator's headless device. Each test makes its own XmasCandy and
 * GameScreen over an emptied record store and drives it by hand. key sends a key and calls frame
 * twice, choose picks a menu row, and board lays out fixed colours. Private panel and menu state
 * is read by reflection, and only one test runs the real frame loop on a shown display.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The jobs in MicroEmulator's headless device; all but the start begin behind the licence check
public class XmasCandyTest {
  private static final int UP = GameCanvas.UP, DOWN = GameCanvas.DOWN, LEFT = GameCanvas.LEFT,
                           RIGHT = GameCanvas.RIGHT, FIRE = GameCanvas.FIRE, SOFT_KEY = -6;
  private static XmasCandy started;
  private XmasCandy app;
  private GameScreen screen;

  @BeforeClass
  public static void startDevice() throws Exception {
    Headless.main(new String[] { "--appclassloader", "system", "XmasCandy" });
    started = XmasCandy.instance;
    // Waits up to 100 * 50 ms for the started MIDlet's context to go, which the first test then
    // asserts.
    for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(started) != null; i++) Thread.sleep(50);
  }

  // What StartupTask does after the check, with no saved data; the test drives the frames
  @Before
  public void passCheck() throws Exception {
    try { RecordStore.deleteRecordStore("XmasCandy"); }
    catch (Exception e) {}
    app = new XmasCandy();
    // XmasCandy.instance is app here, since its constructor has just set it.
    app.screen = screen = new GameScreen(XmasCandy.instance);
  }

  private void key(int code) {
    screen.keyPressed(code);
    // One frame runs with the key down and one after its release, when frame clears it.
    screen.frame();
    screen.keyReleased(code);
    screen.frame();
  }

  private void press(int action) { key(screen.getKeyCode(action)); }

  /**
   * Rows count visible entries, not labels indexes: at saved level 0 the rows are labels 0, 5, 8
   * and 9, so row 3 is Exit.
   */
  private void choose(int row) {
    screen.menu.resetSelection();
    while (row-- > 0) press(DOWN);
    press(FIRE);
  }

  private void savedLevel(int level) throws Exception {
    screen.saved[0] = level;
    screen.save();
    // A new screen, so its constructor loads the level and hands it to the menu.
    app.screen = screen = new GameScreen(app);
  }

  // The game that a main menu row starts at a saved level: its mode and level
  private void start(int saved, int row, int mode, int level) throws Exception {
    savedLevel(saved);
    choose(row);
    assertTrue(screen.gameActive);
    assertEquals(mode, screen.mode);
    assertEquals(level, screen.level);
  }

  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private String[] panel() throws Exception {
    assertTrue(screen.panel.isVisible());
    // Reads the panel's private title and lines; the title comes back framed, as "- About -".
    String[] lines = (String[]) field(screen.panel, "lines");
    return new String[] { (String) field(screen.panel, "title"), lines[0] };
  }

  // A board with no runs, colour 2 + (column + 2 * row) % 4, but for the cells given as column, row, colour
  private void board(int... cells) {
    // 2 + (c + 2r) % 4 cycles four colours along a row and alternates two down a column, so no
    // three match.
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++) screen.board[c][r] = new Candy(2 + (c + 2*r) % 4);
    for (int i = 0; i < cells.length; i += 3) screen.board[cells[i]][cells[i+1]] = new Candy(cells[i+2]);
  }

  @Test
  public void startEndsAfterTheRefusedLicenceCheck() {
    assertNull(MIDletBridge.getMIDletContext(started));
    assertNull(started.screen);
  }

  @Test
  public void mainMenuItemsFollowTheSavedLevelAndWrap() throws Exception {
    int[] levels = { 0, 1, 2, 5, 12 };
    int[][] items = { {0, 5, 8, 9}, {0, 1, 5, 6, 8, 9}, {0, 1, 3, 5, 6, 8, 9}, {0, 1, 3, 4, 5, 6, 8, 9},
                      {0, 1, 3, 4, 5, 6, 7, 8, 9} };
    for (int i = 0; i < levels.length; i++) {
      savedLevel(levels[i]);
      assertArrayEquals(items[i], (int[]) field(screen.menu, "items"));
    }
    screen.menu.resetSelection();
    // From the first row, UP wraps to Exit and then to About.
    press(UP);  press(UP);  press(FIRE);
    assertEquals("- About -", panel()[0]);
    press(FIRE);
    // At level 12 there are nine rows, so nine DOWNs wrap back to New Game.
    choose(9);
    assertTrue(screen.gameActive);
    assertEquals(0, screen.level);
  }

  @Test
  public void panelsOpenFromTheMainMenuAndCloseBackToIt() throws Exception {
    screen.saved[1] = 1230;  screen.saved[6] = 3;
    savedLevel(12);
    String[][] shown = { {"- How To Play -", "Arrows move the cursor."}, {"- High Scores -", "1.  1230"},
                         {"- Stats -", "Games played       3"}, {"- About -", "Xmas Candy"} };
    for (int row = 4; row < 8; row++) {
      choose(row);
      assertArrayEquals(shown[row-4], panel());
      // Even rows close with FIRE, odd ones with a tap that sets dismissRequested for the next
      // frame.
      if (row % 2 == 0) press(FIRE);
      else { screen.pointerPressed(0, 0);  screen.frame(); }
      assertFalse(screen.panel.isVisible());
      assertTrue(screen.menu.isShown() && !screen.menu.isContinue());
    }
  }

  @Test
  public void theLoopRunsOnTheShownScreenWithKeysFromTheDevice() throws Exception {
    app.display = Display.getDisplay(app);
    app.display.setCurrent(screen);
    DisplayAccess device = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    // New Game, then the cursor to the far corner
    for (int i = 0; i < 15; i++) {
      // Each 100 ms sleep spans about two 50 ms frames of the real loop. FIRE starts New Game,
      // then 7 RIGHTs and 7 DOWNs reach (7, 7).
      int code = screen.getKeyCode(i == 0 ? FIRE : i < 8 ? RIGHT : DOWN);
      device.keyPressed(code);
      device.keyReleased(code);
      Thread.sleep(100);
    }
    assertTrue(screen.gameActive);
    assertEquals(7, screen.cursorX);
    assertEquals(7, screen.cursorY);
    app.destroyApp(true);
  }

  @Test
  public void exitEndsTheMIDlet() {
    choose(3);
    assertNull(MIDletBridge.getMIDletContext(app));
  }

  @Test
  public void aSwapClearsRowAndColumnRunsButNotBlackCandies() {
    choose(0);
    for (int c = 0; c < 8; c++)
      for (int r = 0; r < 8; r++) assertTrue(screen.board[c][r].getColor() > 1);
    // Colour 1 acts as black here: (0, 0) cannot be picked, and the run in column 0 stays. Moving
    // the 6 at (2, 0) down makes a row of 4 and a column of 3 sharing (2, 1): 6 candies, 10 * 6 =
    // 60.
    board(0,0,1, 0,1,1, 0,2,1, 1,1,6, 2,0,6, 2,2,6, 2,3,6, 3,1,6, 4,1,6);
    press(FIRE);  press(RIGHT);                 // a black candy is not picked: the arrow moves on
    press(RIGHT);  press(FIRE);  press(DOWN);
    assertEquals(19, screen.movesLeft);
    assertEquals(60, screen.score);
    assertTrue(screen.board[1][1].isDimmed() && screen.board[4][1].isDimmed() && screen.board[2][3].isDimmed());
    assertFalse(screen.board[0][1].isDimmed() || screen.board[2][0].isDimmed());
  }

  @Test
  public void clearedCandiesFallColumnsRefillAndAChainScoresDouble() {
    choose(0);
    // The swap puts a 6 at (0, 7) under the 6s in rows 5 and 6, for 30. The 7 at row 4 then drops
    // to row 7 beside the 7s at (1, 7) and (2, 7), a second step worth 10 * 3 * 2 = 60.
    board(0,5,6, 0,6,6, 1,7,6, 0,7,7, 2,7,7, 0,4,7);
    Candy fallsToTheBottom = screen.board[0][4], fallsAbove = screen.board[0][3];
    screen.cursorX = 1;  screen.cursorY = 7;
    press(FIRE);  press(LEFT);
    assertEquals(30, screen.score);
    for (int i = 0; i < 20 && screen.score == 30; i++) screen.frame();
    assertSame(fallsToTheBottom, screen.board[0][7]);
    assertSame(fallsAbove, screen.board[0][6]);
    assertTrue(screen.board[0][0].getColor() > 1 && !screen.board[0][2].isDimmed());
    assertEquals(30 + 60, screen.score);
  }

  @Test
  public void reachingTheTargetCompletesTheLevelAndStartsTheNext() throws Exception {
    choose(0);
    board(0,0,6, 1,0,6, 2,1,6);
    // 3 more make 20, the level 0 target.
    screen.cleared = 17;
    screen.cursorX = 2;  screen.cursorY = 1;
    press(FIRE);  press(UP);
    // Frames run the fall, the refill and any chains until the board settles and the panel shows.
    for (int i = 0; i < 300 && !screen.panel.isVisible(); i++) screen.frame();
    assertEquals("- Level 1 complete -", panel()[0]);
    assertFalse(screen.gameActive);
    assertEquals(1, screen.saved[0]);
    press(FIRE);
    assertTrue(screen.gameActive);
    assertEquals(1, screen.level);
    assertEquals(20, screen.movesLeft);
  }

  @Test
  public void outOfMovesEndsTheGameAndItsScoreAndStatsAreReadAtTheNextStart() throws Exception {
    screen.saved[1] = 500;  screen.saved[2] = 100;
    screen.save();
    choose(0);
    // With no cells given, swapping (0, 0) and (1, 0) makes no run, so the last move ends the
    // game.
    board();
    screen.movesLeft = 1;  screen.score = 120;
    press(FIRE);  press(RIGHT);                 // a swap that makes no run
    assertArrayEquals(new String[] {"- Game Over -", "Score 120"}, panel());
    press(FIRE);
    assertTrue(screen.menu.isShown() && !screen.menu.isContinue());
    app.screen = screen = new GameScreen(app);
    // Scores 500, 120 and 100; one game; no candies; one move; best level 1.
    assertArrayEquals(new int[] {0, 500, 120, 100, 0, 0, 1, 0, 1, 1}, screen.saved);
  }

  @Test
  public void continueStartsTheSavedLevel() throws Exception {
    start(3, 1, 0, 3);
  }

  @Test
  public void zenHasNoMovesLimitAndEndGameReturnsToZenInTheMainMenu() throws Exception {
    // At saved level 2, row 2 is Zen, at level 0.
    start(2, 2, 3, 0);
    board();
    screen.movesLeft = 1;
    press(FIRE);  press(RIGHT);
    assertTrue(screen.gameActive);
    // The soft key is neither an arrow nor FIRE, so gameKey opens the in-game menu.
    key(SOFT_KEY);
    assertTrue(screen.menu.isContinue());
    choose(4);
    assertEquals("- Game Over -", panel()[0]);
    press(FIRE);
    // Closing Game Over shows the main menu set to the mode just played, and FIRE starts it again.
    press(FIRE);
    assertEquals(3, screen.mode);
    assertEquals(0, screen.level);
  }

  @Test
  public void challengeEndsOnTheClockWhichRunsOnlyWhileTheGameIsActive() throws Exception {
    // At saved level 5, row 3 is Challenge, which starts at the saved level.
    start(5, 3, 4, 5);
    screen.timeLeft = 1;
    screen.frame();
    assertEquals("- Game Over -", panel()[0]);
    press(FIRE);
    press(FIRE);                                // the main menu selects Challenge again
    assertEquals(4, screen.mode);
    key(SOFT_KEY);
    int left = screen.timeLeft;
    // With the menu up, step does not run, so timeLeft holds.
    screen.frame();
    assertEquals(left, screen.timeLeft);
  }

  @Test
  public void pauseOpensTheInGameMenuWhosePanelsReturnToItAndResumeGoesOn() throws Exception {
    choose(0);
    Candy[][] board = screen.board;
    // No menu or panel is up, so pause opens the in-game menu.
    app.pauseApp();
    assertFalse(screen.gameActive);
    choose(2);
    assertEquals("No scores yet", panel()[1]);
    press(FIRE);
    assertTrue(screen.menu.isShown() && screen.menu.isContinue());
    choose(0);
    assertTrue(screen.gameActive);
    // The same array: resuming did not start a new level.
    assertSame(board, screen.board);
  }
}
