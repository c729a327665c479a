import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game as the README does, through GameMIDlet in MicroEmulator's Headless, and then
 * drives it: either with its own frame loop running, or, after stopLoop, frame by frame from the
 * test, painting every frame.
 */
public class GameDriver
{
    static final int WIDTH = 360;
    static final int HEIGHT = 640;
    static DCTriangle canvas;

    static void start(String... options) throws Exception
    {
        // Six fixed emulator flags come first. The caller's options, ending with the MIDlet class
        // name, follow from index 6.
        String[] args = new String[options.length + 6];
        // The game then runs on the test's own classes, so the statics the tests read and set are
        // the game's.
        args[0] = "--usesystemclassloader";
        args[1] = "--rms";
        // Record stores are kept in memory, not on disk.
        args[2] = "memory";
        args[3] = "--resizableDevice";
        args[4] = Integer.toString(WIDTH);
        args[5] = Integer.toString(HEIGHT);
        System.arraycopy(options, 0, args, 6, options.length);
        Headless.main(args);
        // The input handler instance is the game canvas; every later step drives it through this
        // field.
        canvas = (DCTriangle)InputHandler.getInstance();
    }

    /** Starts the game, stops its loop once the first screen shows, and goes on to the main menu. */
    static void startAtMainMenu(String... options) throws Exception
    {
        start(options);
        // Waits up to 5 s with the game's own loop running, until the first screen (state 2)
        // shows.
        await(() -> DCTriangle.state == 2, 5000);
        // The loop stops before any menu step, so from here on only the test advances frames.
        stopLoop();
        toMainMenu();
    }

    /** Waits while the game's own loop runs, until the condition holds. */
    static boolean await(Condition condition, int ms) throws Exception
    {
        // The deadline is checked before each poll. After it passes, the condition is checked one
        // last time, so a late success still returns true.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
        {
            if (condition.holds())
            {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.holds();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Ends the game's loop; from here on the test runs the frames. */
    static void stopLoop() throws Exception
    {
        // The loop is asked to end, and 300 ms gives it time to see the flag. If it were still
        // running, it would update the game alongside frames().
        canvas.exitRequested = true;
        Thread.sleep(300);
    }

    /** Runs n frames as the loop does: update, then paint. */
    static void frames(int n) throws Exception
    {
        // One off-screen image takes every frame. Painting runs each frame as in the real loop, so
        // state changed while painting keeps up.
        Image screen = Image.createImage(WIDTH, HEIGHT);
        for (int i = 0; i < n; i++)
        {
            // Wall time and game time both move by 27 ms, so code that reads the clock sees the
            // same step as update.
            Thread.sleep(27);
            canvas.update(27);
            canvas.paintScreen(screen.getGraphics());
            Resources.drawSoftKeys(screen.getGraphics());
        }
    }

    /** Runs frames until the condition holds, at most max. */
    static void until(Condition condition, int max) throws Exception
    {
        // The condition is checked before each frame. After max frames it returns silently, so
        // callers assert afterwards.
        for (int i = 0; i < max && !condition.holds(); i++)
        {
            frames(1);
        }
    }

    /** Runs frames until input is taken again after a state or screen change. */
    static void ready() throws Exception
    {
        // Input is held while counters[7] is above zero; a key sent then would be lost. At most 20
        // frames are waited.
        for (int i = 0; i < 20 && DCTriangle.counters[7] > 0; i++)
        {
            frames(1);
        }
    }

    /** A key press and its release, then the frames that handle it. */
    static void press(int key) throws Exception
    {
        ready();
        // Event type 0 is the press and 2 the release, as InputHandler hands them on.
        canvas.handleKeyEvent(key, 0);
        canvas.handleKeyEvent(key, 2);
        frames(3);
    }

    static void fire() throws Exception
    {
        press(Canvas.KEY_NUM5);
    }

    static void down(int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
    }

    /** The soft key shown on side 0 (left) or 1 (right), as InputHandler hands it on. */
    static void softKey(int side) throws Exception
    {
        ready();
        // Soft keys arrive as event type 3 with the code shown on that side.
        canvas.handleKeyEvent(Resources.softKeys[side], 3);
        frames(3);
    }

    /** A tap: press, then release, as InputHandler hands them on. */
    static void tap(int x, int y) throws Exception
    {
        ready();
        // Pointer type 1 is the press and 0 the release.
        canvas.handlePointer(x, y, 1);
        canvas.handlePointer(x, y, 0);
        frames(3);
    }

    /** From the language screen of a first start through the sound screen (no) to the main menu. */
    static void toMainMenu() throws Exception
    {
        // Screen 1, the language screen, shows only on a first start; a key takes the current
        // language.
        if (screen() == 1)
        {
            fire();
        }
        // The right soft key answers "no" on the sound screen.
        softKey(1);
        // A key skips each splash.
        for (int i = 0; i < 100 && !(DCTriangle.state == 2 && screen() == 3); i++)
        {
            // At most 100 key presses to get past the splashes; it stops once state 2 shows screen
            // 3.
            fire();
        }
    }

    static int screen() throws Exception
    {
        return ((Integer)field(DCTriangle.class, "currentScreen")).intValue();
    }

    /** The box of the current screen. */
    static TextBox menu() throws Exception
    {
        // Menus are indexed by the current screen number.
        return ((TextBox[])field(DCTriangle.class, "menus"))[screen()];
    }

    /** Moves to the main-menu entry with text id and chooses it. */
    static void choose(int textId) throws Exception
    {
        // Entries are matched by their shown text, so this works in whatever language is set.
        String[] texts = (String[])field(TextBox.class, "texts", menu());
        for (int i = 0; i < texts.length; i++)
        {
            if (Resources.getText(textId).equals(texts[i]))
            {
                // The index is set directly rather than stepped with keys; then the chosen entry
                // is fired.
                menu().setIndex(i);
                fire();
                frames(2);
                return;
            }
        }
        throw new AssertionError("no entry " + Resources.getText(textId));
    }

    static Object field(Class type, String name) throws Exception
    {
        // A null target reads a static field.
        return field(type, name, null);
    }

    static Object field(Class type, String name, Object target) throws Exception
    {
        Field f = type.getDeclaredField(name);
        // The fields read here are private.
        f.setAccessible(true);
        return f.get(target);
    }

    static Object call(Class type, String name) throws Exception
    {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        // Only static methods without arguments can be called this way.
        return m.invoke(null);
    }
}
