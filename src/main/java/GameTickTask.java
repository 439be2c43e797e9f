/*
 * Drives the game loop: on its own Timer it calls runStateMachine every tick ms after an initial
 * delay ms, starting from the constructor.
 */
import java.util.Timer;
import java.util.TimerTask;

class GameTickTask extends TimerTask
{
  private GameCanvas game;
  private Timer tickTimer;

  GameTickTask(GameCanvas canvas, long delay, long tick)
  {
    game = canvas;
    tickTimer = new Timer();
    tickTimer.scheduleAtFixedRate(this, delay, tick);
  }

  public void run()
  {
    game.runStateMachine();
  }
}
