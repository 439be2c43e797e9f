/*
 * Single-run task that ends the splash through SplashCanvas.finishSplash once its timer fires.
 */
import java.util.TimerTask;

class SplashTask extends TimerTask
{
  private final SplashCanvas splash;

  SplashTask(SplashCanvas m)
  {
    splash = m;
  }

  public void run()
  {
    if (SplashCanvas.getTimer(splash) != null) SplashCanvas.finishSplash(splash);
  }
}
