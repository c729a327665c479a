import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas base: queues the MIDP key, pointer and show/hide notices and hands them to
 * the subclass on the loop thread, then runs update and paints, frame after frame, until
 * exitRequested is set.
 */
public abstract class InputHandler extends Canvas implements Runnable
{
    private static InputHandler instance;
    /** Queued input: {0 key, key, action} or {1 pointer, x, y, action} or {2 visibility, value}. */
    private static final Vector events = new Vector();
    /** Left and right soft-key codes of the usual phones (MicroEmulator sends -6 and -7). */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int FRAME_MS = 30;

    public boolean exitRequested;
    private int keyMask = -1;
    private boolean pressInBar;

    public InputHandler()
    {
        instance = this;
        setFullScreenMode(true);
    }

    public static InputHandler getInstance()
    {
        return instance;
    }

    public abstract void update(int ms);

    public abstract void paintScreen(Graphics g);

    public abstract void handleKeyEvent(int key, int action);

    public abstract void handlePointer(int x, int y, int action);

    public abstract void onVisibilityChange(int visible);

    /** Bit n set lets key action n through; 0 masks every key. */
    public void setKeyMask(int mask)
    {
        keyMask = mask;
    }

    /** Drops the input queued since the last frame. */
    public static void flushKeys()
    {
        events.removeAllElements();
    }

    public static void clearKeys()
    {
        flushKeys();
    }

    public static void reset()
    {
        flushKeys();
    }

    /** The frame loop: input first, then update with the time since the last frame, then paint. */
    public void run()
    {
        long last = System.currentTimeMillis();
        while (!exitRequested)
        {
            long now = System.currentTimeMillis();
            deliverEvents();
            // The first frame's ms is counted from just before the loop started.
            update((int)(now - last));
            last = now;
            repaint();
            serviceRepaints();
            // This is the rest of the 30 ms frame: a frame that took 12 ms sleeps 18. A slower
            // frame still sleeps 1 ms so that other threads get to run.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private void deliverEvents()
    {
        while (!events.isEmpty())
        {
            // Events are taken from the front one at a time. Any event queued by a handler during
            // delivery still runs in this same pass, in order.
            int[] e = (int[])events.elementAt(0);
            events.removeElementAt(0);
            if (e[0] == 0)
            {
                handleKeyEvent(e[1], e[2]);
            }
            else if (e[0] == 1)
            {
                handlePointer(e[1], e[2], e[3]);
            }
            else
            {
                onVisibilityChange(e[1]);
            }
        }
    }

    private void queue(int type, int a, int b, int c)
    {
        events.addElement(new int[] {type, a, b, c});
    }

    private void queueKey(int key, int action)
    {
        // A keyMask of -1 lets every action through. Soft keys are tested against their raw action
        // 0, 1 or 2, so masking presses masks them as well.
        if ((keyMask & (1 << action)) == 0)
        {
            return;
        }
        // The soft keys arrive as action 3 with the id of the soft key shown on that side.
        if (key == SOFT_LEFT || key == SOFT_RIGHT)
        {
            int softKey = Resources.softKeys[key == SOFT_LEFT ? 0 : 1];
            // Only the press of a soft key counts. Its repeat and release are dropped, and so is a
            // press on a side with no key shown (-1).
            if (action == 0 && softKey >= 0)
            {
                queue(0, softKey, 3, 0);
            }
            return;
        }
        queue(0, key, action, 0);
    }

    protected void keyPressed(int key)
    {
        queueKey(key, 0);
    }

    protected void keyRepeated(int key)
    {
        queueKey(key, 1);
    }

    protected void keyReleased(int key)
    {
        queueKey(key, 2);
    }

    /**
     * A press on a soft-key label in the bottom bar acts as that soft key; the drag and release
     * that follow it are dropped.
     */
    private void pointer(int x, int y, int action)
    {
        if (action == 1)
        {
            // Every new press clears the flag, so the drags and release after an ordinary press go
            // through.
            pressInBar = false;
            // The bar is as tall as the soft-key font. The left half of the width maps to side 0
            // and the rest to side 1.
            if (y >= getHeight() - Resources.getFontHeight())
            {
                int softKey = Resources.softKeys[x < getWidth() >> 1 ? 0 : 1];
                if (softKey >= 0)
                {
                    pressInBar = true;
                    queue(0, softKey, 3, 0);
                    return;
                }
            }
        }
        // A press on a side with no soft key shown falls through to here and is queued as a plain
        // pointer event.
        if (!pressInBar)
        {
            queue(1, x, y, action);
        }
    }

    protected void pointerPressed(int x, int y)
    {
        pointer(x, y, 1);
    }

    protected void pointerDragged(int x, int y)
    {
        pointer(x, y, 2);
    }

    protected void pointerReleased(int x, int y)
    {
        pointer(x, y, 0);
    }

    protected void showNotify()
    {
        queue(2, 1, 0, 0);
    }

    protected void hideNotify()
    {
        queue(2, 0, 0, 0);
    }

    protected void paint(Graphics g)
    {
        paintScreen(g);
        // Painted after the screen so the labels stay on top of it.
        Resources.drawSoftKeys(g);
    }
}
