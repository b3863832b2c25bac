/*
 * Handles the MIDlet lifecycle: startApp schedules StartupTask once on a timer thread, and pause
 * and destroy act on the screen only once it has been set.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Main MIDlet class
public class XmasCandy extends MIDlet {
  static XmasCandy instance;
  Display display;
  GameScreen screen;
  private Timer timer;

  public XmasCandy() { instance = this; }

  protected void startApp() {
    // The startup task runs once; later calls resume the MIDlet as it stands
    if (timer == null) {
      timer = new Timer();
      timer.schedule(new StartupTask(this), 0);
    }
  }

  protected void pauseApp() {
    if (screen != null) screen.pause();
  }

  protected void destroyApp(boolean unconditional) {
    if (screen != null) screen.stop();
  }
}
