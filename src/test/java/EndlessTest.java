import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The endless game (track 45): loading, the first tip, a jump that lands, one that falls, the
 * results, the high score and a new run from the menu.
 */
public class EndlessTest
{
    /** Game time in even steps, so the swing and the jump do not hang on the machine's speed. */
    static void play(int ms)
    {
        // Steps of 20 ms, so a time that is not a multiple of 20 rounds up: 150 runs 8 steps, or
        // 160 ms of game time.
        for (int t = 0; t < ms; t += 20)
        {
            RoadScene.update(20);
        }
    }

    static int distance() throws Exception
    {
        // The distance is private, so it is read by reflection; shifted right by 7 it gives the
        // score points.
        return ((Integer)GameDriver.field(RoadScene.class, "distance")).intValue();
    }

    @Test
    public void jumpLandsThenFallEndsRunWithResultsAndHighScore() throws Exception
    {
        GameDriver.startAtMainMenu("GameMIDlet");
        GameDriver.choose(4);
        GameDriver.frames(12);
        assertEquals(45, RoadScene.trackId);
        assertEquals(100, RoadScene.stage);
        assertEquals(0, RoadScene.phase);

        // The endless game's first tip opens; a key opens it fully, the next closes it.
        assertEquals(129, RoadScene.panelSize[3]);
        RoadScene.onKey(Canvas.KEY_NUM5, 0);
        assertEquals(500, RoadScene.transitionProgress);
        RoadScene.onKey(Canvas.KEY_NUM5, 0);
        assertEquals(0, RoadScene.transitionProgress);
        assertEquals(9, Resources.softKeys[1]);

        // At once from the first platform, the jump lands on the next one and scores.
        RoadScene.onKey(Canvas.KEY_NUM5, 0);
        play(1500);
        assertEquals(1, RoadScene.currentSegment);
        assertEquals(1, RoadScene.stats[0] + RoadScene.stats[1] + RoadScene.stats[2]);
        assertTrue(distance() > 0);

        // Later in the swing, the jumps miss and the run ends with text 130.
        for (int i = 0; i < 30 && RoadScene.phase != 7; i++)
        {
            // Each try waits 150 ms further into the swing, jumps, then gives the jump 2500 ms to
            // land or fall. At most 30 tries, so a run that never ends fails at the phase check
            // below instead of looping.
            play(150);
            RoadScene.onKey(Canvas.KEY_NUM5, 0);
            play(2500);
        }
        assertEquals(7, RoadScene.phase);
        assertEquals(3, RoadScene.stats[3]);
        assertEquals(130, RoadScene.panelSize[3]);

        // A key shows the results; the run's score is in the distance table.
        int score = (distance() >> 7);
        GameDriver.fire();
        assertEquals(1, RoadScene.phase);
        assertEquals(59, RoadScene.panelSize[3]);
        // Below 130 points the rank is the lowest, text 69.
        assertEquals(score < 130 ? 69 : -1, RoadScene.panelSize[2]);
        // The results panel is open once transitionProgress reaches 500; this waits up to 40
        // frames for it.
        GameDriver.until(() -> RoadScene.transitionProgress == 500, 40);
        assertEquals(23, Resources.softKeys[0]);
        assertEquals(13, Resources.softKeys[1]);
        int[][] tables = (int[][])GameDriver.field(DCTriangle.class, "scoreTables");
        assertEquals(score, tables[0][0]);

        // The right soft key goes to the main menu; the next endless game is a new run.
        GameDriver.softKey(1);
        // The right soft key on the results goes to screen 3, the main menu.
        assertEquals(3, GameDriver.screen());
        GameDriver.choose(4);
        GameDriver.frames(12);
        assertEquals(0, RoadScene.phase);
        assertEquals(0, RoadScene.currentSegment);
        assertEquals(0, RoadScene.stats[3]);
        assertFalse(DCTriangle.secretUnlocked);
    }
}
