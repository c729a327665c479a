import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The secret code and its keys in the endless game.
 */
public class SecretCodeTest
{
    @Test
    public void secretCodeOpensScreen20AndItsKeysSkipWithoutRecordingScores() throws Exception
    {
        GameDriver.startAtMainMenu("GameMIDlet");
        // MIDP number keys have codes equal to their characters, so these press number keys.
        int[] code = {'2', '6', '2', '4', '3', '6', '8'};
        for (int i = 0; i < code.length; i++)
        {
            GameDriver.press(code[i]);
        }
        assertTrue(DCTriangle.secretUnlocked);
        assertEquals(20, GameDriver.screen());
        GameDriver.softKey(1);
        assertEquals(3, GameDriver.screen());

        PauseTest.startEndless();
        // With the code on, '*' skips ahead to platform 10.
        GameDriver.press(Canvas.KEY_STAR);
        assertEquals(10, RoadScene.currentSegment);
        int before = ((Integer)GameDriver.field(RoadScene.class, "distance")).intValue();
        GameDriver.press(Canvas.KEY_POUND);
        // '#' adds 12800 to the distance, that is 100 score points after the shift by 7.
        assertEquals(before + 12800, ((Integer)GameDriver.field(RoadScene.class, "distance")).intValue());

        // Skipping to the last platform and moving it off the screen ends the run; the results
        // show, but no score is recorded while the code is on.
        for (int i = 0; i < 10; i++)
        {
            GameDriver.press(Canvas.KEY_STAR);
        }
        GameDriver.fire();
        GameDriver.until(() -> RoadScene.phase == 7, 20);
        assertEquals(131, RoadScene.panelSize[3]);
        GameDriver.until(() -> RoadScene.transitionProgress == 500, 40);
        GameDriver.fire();
        assertEquals(58, RoadScene.panelSize[3]);
        // The distance table keeps 0 in first place: nothing was recorded.
        assertEquals(0, ((int[][])GameDriver.field(DCTriangle.class, "scoreTables"))[0][0]);

        // '0' stops the music and masks every key.
        GameDriver.press(Canvas.KEY_NUM0);
        // keyPressed is called directly, so the check covers the canvas's own entry point; no
        // event may be queued.
        GameDriver.canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(0, ((Vector)GameDriver.field(InputHandler.class, "events")).size());
    }
}
