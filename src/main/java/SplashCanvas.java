/*
 * Full-screen splash showing one image. The constructor schedules a SplashTask for 4000 ms, which
 * calls goToMenu through finishSplash; that cancels the timer and has the MIDlet show the game
 * with its intro sound. Keys are ignored, so the splash always runs its full time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends FullCanvas
{
	private final Fight game;
  private Timer timer = new Timer();

  SplashCanvas(Fight midlet)
  {
    game = midlet;
    startTimer();
  }

  void startTimer()
  {
    // Cancelling first leaves at most one pending task.
    if (timer != null) timer.cancel();
    timer = new Timer();
    SplashTask st = new SplashTask(this);
    timer.schedule(st, 4000);
  }

  private void goToMenu()
  {
    timer.cancel();
    game.showGameWithMusic(1);
  }

	public void paint(Graphics g)
	{
    try
    {
      g.drawImage(Image.createImage("/images/splash.png"), 65, 50, Graphics.HCENTER | Graphics.TOP);
    }
    catch (Exception e) {System.out.println("paint splash err: " + e);}
	}

  public void keyPressed(int keyCode) {}

  // access for SplashTask
  static Timer getTimer(SplashCanvas canvas)
  {
    return canvas.timer;
  }

  static void finishSplash(SplashCanvas canvas)
  {
    canvas.goToMenu();
  }
}
