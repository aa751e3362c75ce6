import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one MainCanvas, whose frame loop runs the game, and ends when the game
 * does.
 */
public class CGame extends MIDlet
{
  public static Display display;
  public static MainCanvas canvas;
  // RenderState clears this to end the game; MainCanvas.run then stops and calls quit.
  public static boolean gameRunning = true;
  public static boolean visible = false;
  // Extended opcode 0 plays sounds only while this is set.
  public static boolean soundEnabled = true;
  public static SoundPlayer soundPlayer;
  private static CGame instance;

  public void startApp()
  {
    instance = this;
    display = Display.getDisplay(this);
    // startApp runs again when the MIDlet resumes after a pause, so the canvas is made only on the
    // first call and the running game is kept.
    if (canvas == null) {
      canvas = new MainCanvas();
    }
    display.setCurrent(canvas);
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }

  public static void quit()
  {
    gameRunning = false;
    // instance is set only in startApp, so quit must not run before the MIDlet has started.
    instance.notifyDestroyed();
  }
}
