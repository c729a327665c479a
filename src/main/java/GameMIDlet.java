import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its frame loop on a thread of its own until the
 * game asks to exit.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
    /** The running MIDlet, for application properties and platformRequest. */
    public static GameMIDlet instance;
    private DCTriangle canvas;

    protected void startApp()
    {
        // startApp runs again after every pause; this guard keeps a single canvas and a single
        // loop thread.
        if (canvas == null)
        {
            instance = this;
            canvas = new DCTriangle();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    public void run()
    {
        canvas.run();
        // Reached only once the canvas loop has returned, which happens after exitRequested is
        // set.
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.exitRequested = true;
    }
}
