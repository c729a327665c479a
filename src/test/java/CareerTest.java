import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The career (main menu "career", game mode 1): its settings, tracks played through RoadScene
 * and their results taken back, giving up, the pause, the score table and a restart.
 */
public class CareerTest
{
    /** Plays like a person: jumps when the platform is under the next one, until the track ends. */
    static void playTrack() throws Exception
    {
        Sprite player = (Sprite)GameDriver.field(RoadScene.class, "player");
        // The loop is capped so a stuck track still ends, and it stops once a state request is
        // pending.
        for (int i = 0; i < 5000 && DCTriangle.stateRequest == 0; i++)
        {
            Sprite[] segments = (Sprite[])GameDriver.field(RoadScene.class, "segments");
            int cur = RoadScene.currentSegment;
            // While a transition runs, a long update followed by FIRE moves past it.
            if (RoadScene.transitionProgress != 0)
            {
                RoadScene.update(600);
                RoadScene.onKey(Canvas.KEY_NUM5, 0);
            }
            else if (player.state == 0 && (cur == segments.length - 1 || Math.abs(segments[cur].x - segments[cur + 1].x) < 12))
            {
                RoadScene.update(100);
                RoadScene.onKey(Canvas.KEY_NUM5, 0);
            }
            RoadScene.update(20);
        }
    }

    /** Loads the chosen track and goes past its intro pan and first tip. */
    static void loadTrack() throws Exception
    {
        GameDriver.fire();
        // This is a bounded wait, and the track counts as loaded once stage reaches 100.
        GameDriver.until(() -> RoadScene.stage == 100, 20);
        assertEquals(11, Settings.mode);
        // Only phase 5 needs a FIRE to pass the tip.
        if (RoadScene.phase == 5)
        {
            GameDriver.fire();
        }
        GameDriver.frames(2);
    }

    /** The career screen's line of the landings, best combo and time added up over its tracks. */
    static String totalsLine() throws Exception
    {
        String[] entries = (String[])GameDriver.field(TextBox.class, "texts", GameDriver.field(Settings.class, "box"));
        // This is row 3 of the career screen's box.
        return entries[3];
    }

    @Test
    public void careerPlaysTracksTakesResultsBackAndKeepsProgress() throws Exception
    {
        GameDriver.startAtMainMenu("GameMIDlet");
        GameDriver.choose(3);
        GameDriver.frames(2);

        // A new career opens its settings: figure 2, difficulty "normal", then start.
        assertEquals(1, Settings.mode);
        GameDriver.fire();
        GameDriver.down(1);
        GameDriver.fire();
        GameDriver.down(1);
        GameDriver.fire();
        assertEquals(1, Settings.figure);
        assertEquals(1, Settings.difficulty);
        assertTrue(Settings.hasSave);

        // Track 38 plays with its intro pan and first tip, and its result comes back.
        loadTrack();
        assertEquals(38, RoadScene.trackId);
        assertTrue(Settings.completedLevels[38]);
        assertEquals(53, RoadScene.panelSize[3]);
        playTrack();
        GameDriver.frames(2);
        assertEquals(4, Settings.mode);
        int score = Settings.getScore();
        assertTrue(score > 0);
        assertEquals(1, Settings.figure);
        Object box = GameDriver.field(Settings.class, "box");
        String[] entries = (String[])GameDriver.field(TextBox.class, "texts", box);
        assertEquals(Resources.formatText(Resources.getText(77), new String[] {"2", "0"}), entries[0]);
        // Time is shown as minutes, tens of seconds and seconds, so 125 s gives 2, 0, 5.
        int secs = RoadScene.totalTime / 1000;
        assertTrue(RoadScene.totals[0] + RoadScene.totals[1] + RoadScene.totals[2] > 0);
        String totals = Resources.formatText(Resources.getText(79), new String[] {
            "" + RoadScene.totals[0], "" + RoadScene.totals[1], "" + RoadScene.totals[2], "" + RoadScene.bestCombo,
            "" + secs / 60, "" + secs % 60 / 10, "" + secs % 10});
        assertEquals(totals, totalsLine());

        // Track 39: three falls, then "no" gives it up; the career is as before it.
        loadTrack();
        assertEquals(39, RoadScene.trackId);
        // The value is kept to check that giving up leaves it unchanged.
        int round = Settings.nitro;
        // Attempts are capped. Each one jumps after 700 ms and waits 1500 ms, until phase 3.
        for (int i = 0; i < 60 && RoadScene.phase != 3; i++)
        {
            RoadScene.update(700);
            RoadScene.onKey(Canvas.KEY_NUM5, 0);
            RoadScene.update(1500);
        }
        assertEquals(33, RoadScene.panelSize[3]);
        GameDriver.until(() -> RoadScene.transitionProgress == 500, 40);
        GameDriver.softKey(1);
        GameDriver.frames(2);
        assertEquals(4, Settings.mode);
        assertEquals(round, Settings.nitro);
        assertEquals(score, Settings.getScore());

        // Pausing a track leads back to the career screen on resume.
        loadTrack();
        GameDriver.softKey(1);
        GameDriver.frames(2);
        assertEquals(5, GameDriver.screen());
        assertEquals(4, Settings.mode);

        // Back to the main menu: the career score goes into table 16.
        GameDriver.softKey(1);
        // The career score is checked as the first entry of tables[1].
        int[][] tables = (int[][])GameDriver.field(DCTriangle.class, "scoreTables");
        assertEquals(score, tables[1][0]);

        // A restart reads the career back; "career" then continues it at the career screen.
        Settings.reset();
        Settings.init();
        assertTrue(Settings.hasSave);
        assertEquals(score, Settings.getScore());
        assertTrue(Settings.canContinue());
        GameDriver.choose(3);
        GameDriver.frames(2);
        assertEquals(4, Settings.mode);
        assertEquals(totals, totalsLine());
        GameDriver.fire();
        GameDriver.until(() -> RoadScene.stage == 100, 20);
        assertEquals(39, RoadScene.trackId);

        // Reset progress (options, yes) drops the career.
        Settings.commitRound();
        Settings.reset();
        Settings.init();
        assertFalse(Settings.hasSave);
        assertEquals(0, Settings.getScore());
    }
}
