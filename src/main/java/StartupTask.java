/*
 * Timer task that runs a license check, shuts the app down when it returns 1, and otherwise puts a
 * new game screen on the app's display.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

// Startup task
final class StartupTask extends TimerTask {
  private XmasCandy app;

  StartupTask(XmasCandy mainClass) { app = mainClass; }

  public final void run() {
    try {  // Exit when the check fails
      if (LicenseCheck.check(XmasCandy.instance) == 1) {
        app.destroyApp(true);
        app.notifyDestroyed();
        return;
      }
      // Reached only when the check returns something other than 1.
      app.display = Display.getDisplay(XmasCandy.instance);
      app.screen = new GameScreen(XmasCandy.instance);
      app.display.setCurrent(app.screen);
    }
    catch (Throwable t) {}
  }
}
