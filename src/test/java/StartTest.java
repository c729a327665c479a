import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startReachesLanguageScreenTakesKeysAndExitsOnYes() throws Exception
    {
        GameDriver.start("GameMIDlet");
        // Start-up runs asynchronously, so wait up to five seconds for the language screen, which
        // opens with English selected.
        assertTrue(GameDriver.await(() -> DCTriangle.state == 2 && GameDriver.screen() == 1, 5000));
        assertEquals("en", Resources.languageCode());

        // A key press through the canvas reaches DCTriangle: the cursor moves and the language
        // follows it.
        final DCTriangle canvas = GameDriver.canvas;
        Thread.sleep(300);
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertTrue(GameDriver.await(() -> "de".equals(Resources.languageCode()), 3000));
        // A touch on the left soft-key label ("select") chooses it: the sound screen follows.
        canvas.pointerPressed(5, canvas.getHeight() - 3);
        canvas.pointerReleased(5, canvas.getHeight() - 3);
        assertTrue(GameDriver.await(() -> GameDriver.screen() == 2, 3000));

        // With the loop stopped, the following screen changes are asserted directly, without
        // waiting.
        GameDriver.stopLoop();
        GameDriver.toMainMenu();
        assertEquals(3, GameDriver.screen());
        GameDriver.softKey(1);
        assertEquals(4, GameDriver.screen());
        // On screen 4, soft key 0 answers yes and requests exit.
        GameDriver.softKey(0);
        assertTrue(canvas.exitRequested);
    }
}
