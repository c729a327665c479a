import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The mini-game from its main-menu entry: a win gives the bonus, leaving does not.
 */
public class MiniGameTest
{
    @Test
    public void winGivesBonusShownOnAboutAndLeavingGivesNone() throws Exception
    {
        GameDriver.startAtMainMenu("GameMIDlet");

        GameDriver.choose(80);
        assertEquals(9, DCTriangle.state);
        GameDriver.ready();
        // Ten presses of '5', one frame apart, win the mini-game. The earlier ready() keeps the
        // first press from being dropped.
        for (int i = 0; i < 10; i++)
        {
            GameDriver.canvas.handleKeyEvent(53, 0);
            GameDriver.frames(1);
        }
        GameDriver.frames(3);
        assertTrue(DCTriangle.bonusFlag);
        assertEquals(3, GameDriver.screen());
        GameDriver.choose(10);
        // With the bonus set, the first line of screen 10 is text 19.
        assertEquals(Resources.getText(19), ((String[])GameDriver.field(TextBox.class, "texts", GameDriver.menu()))[0]);
        GameDriver.softKey(1);

        // Touches count as presses; the right soft key leaves with result 3.
        GameDriver.choose(80);
        // The tap counts as a press but does not win. Leaving by the soft key clears the bonus
        // flag.
        GameDriver.tap(100, 100);
        GameDriver.softKey(1);
        GameDriver.frames(3);
        assertFalse(DCTriangle.bonusFlag);
        assertEquals(3, GameDriver.screen());
    }
}
