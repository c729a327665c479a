import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Pause and resume of the endless game.
 */
public class PauseTest
{
    static void startEndless() throws Exception
    {
        GameDriver.choose(4);
        GameDriver.frames(12);
        GameDriver.until(() -> RoadScene.transitionProgress == 500 || RoadScene.transitionProgress == 0, 40);
        while (RoadScene.transitionProgress != 0)
        {
            GameDriver.fire();
        }
    }

    @Test
    public void pauseOpensPauseScreenAndResumeEntryReloadsTheLevel() throws Exception
    {
        GameDriver.startAtMainMenu("GameMIDlet");
        startEndless();

        // Losing focus while playing opens the pause screen.
        GameDriver.canvas.onVisibilityChange(0);
        GameDriver.frames(3);
        assertEquals(5, GameDriver.screen());
        // Back goes to the main menu, which now has the resume entry.
        GameDriver.softKey(1);
        assertEquals(3, GameDriver.screen());
        GameDriver.choose(5);
        assertEquals(5, DCTriangle.state);
        GameDriver.until(() -> RoadScene.stage == 100, 20);
        assertEquals(45, RoadScene.trackId);
        assertEquals(0, RoadScene.phase);

        // The right soft key in play pauses too; restart (110) plays the level again.
        GameDriver.softKey(1);
        GameDriver.frames(2);
        assertEquals(5, GameDriver.screen());
        GameDriver.choose(23);
        assertEquals(5, DCTriangle.state);
        GameDriver.until(() -> RoadScene.stage == 100, 20);
        assertEquals(0, RoadScene.currentSegment);
    }
}
