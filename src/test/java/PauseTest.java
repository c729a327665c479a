import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Pause and resume of the endless game: the paused run goes on; restart and a new game start anew.
 */
public class PauseTest
{
    static void startEndless() throws Exception
    {
        GameDriver.choose(4);
        GameDriver.frames(12);
        // After loading, the tip is either fully open (500) or already shut (0). Each key press
        // then moves it on until it is shut.
        GameDriver.until(() -> RoadScene.transitionProgress == 500 || RoadScene.transitionProgress == 0, 40);
        while (RoadScene.transitionProgress != 0)
        {
            GameDriver.fire();
        }
    }

    /** Jumps when the platform swings under the next one, and closes the tip a landing shows. */
    static void jump() throws Exception
    {
        Sprite[] segments = (Sprite[])GameDriver.field(RoadScene.class, "segments");
        int cur = RoadScene.currentSegment;
        // The jump waits until the two platforms are within 1 px, at most 300 steps or 6 s of game
        // time. A next platform must exist.
        for (int i = 0; i < 300 && Math.abs(segments[cur].x - segments[cur + 1].x) > 1; i++)
        {
            EndlessTest.play(20);
        }
        RoadScene.onKey(Canvas.KEY_NUM5, 0);
        EndlessTest.play(1500);
        // A landing may open a tip; keys close it before the segment check.
        while (RoadScene.transitionProgress != 0)
        {
            GameDriver.fire();
        }
        assertEquals(cur + 1, RoadScene.currentSegment);
    }

    static int field(String name) throws Exception
    {
        return ((Integer)GameDriver.field(RoadScene.class, name)).intValue();
    }

    static void assertRunKept(int distance) throws Exception
    {
        assertEquals(5, DCTriangle.state);
        GameDriver.frames(3);
        assertEquals(100, RoadScene.stage);
        // Two jumps from the first platform leave the run on segment 2.
        assertEquals(2, RoadScene.currentSegment);
        assertEquals(distance, EndlessTest.distance());
    }

    static void assertNewRun() throws Exception
    {
        // A new run starts loading below stage 100 and must reach it within 20 frames.
        assertTrue(RoadScene.stage < 100);
        GameDriver.until(() -> RoadScene.stage == 100, 20);
        assertEquals(0, RoadScene.currentSegment);
        assertEquals(0, EndlessTest.distance());
        // No combo of the old run is carried into the new one's best combo.
        assertEquals(0, field("bestStreak"));
    }

    @Test
    public void pausedRunGoesOnAndRestartOrNewGameStartsAnew() throws Exception
    {
        GameDriver.startAtMainMenu("GameMIDlet");
        startEndless();
        // A good landing, then a perfect one that starts a combo.
        jump();
        jump();
        // An open combo at the pause is what assertNewRun's bestStreak check looks for in the next
        // run.
        assertTrue(field("pendingCount") > 0);
        int distance = EndlessTest.distance();

        // Losing focus while playing opens the pause screen; Continue goes on with the same run.
        GameDriver.canvas.onVisibilityChange(0);
        GameDriver.canvas.onVisibilityChange(1);
        GameDriver.frames(3);
        assertEquals(5, GameDriver.screen());
        GameDriver.choose(16);
        assertRunKept(distance);

        // The right soft key pauses too; Back, then the main menu's resume entry, goes on as well.
        GameDriver.softKey(1);
        GameDriver.frames(2);
        assertEquals(5, GameDriver.screen());
        GameDriver.softKey(1);
        assertEquals(3, GameDriver.screen());
        GameDriver.choose(5);
        assertRunKept(distance);

        // A new endless game with a run paused warns first (22): no goes back, yes starts anew.
        GameDriver.softKey(1);
        GameDriver.frames(2);
        GameDriver.softKey(1);
        GameDriver.choose(4);
        // Screen 22 is the warning shown only while a paused run exists.
        assertEquals(22, GameDriver.screen());
        GameDriver.softKey(1);
        assertEquals(3, GameDriver.screen());
        GameDriver.choose(4);
        // The left soft key answers "yes" and starts a new run.
        GameDriver.softKey(0);
        assertNewRun();

        // Restart from the pause screen starts anew.
        jump();
        GameDriver.softKey(1);
        GameDriver.frames(2);
        GameDriver.choose(23);
        assertNewRun();
    }
}
