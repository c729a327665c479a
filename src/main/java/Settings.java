import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game mode 1, the career over tracks 38 to 44: its settings (the player's figure and the
 * difficulty), the career screen with the next open track and the done ones, and each track
 * played through RoadScene, whose result comes back through DCTriangle.stateRequest. The career
 * is kept in record "c".
 * Modes: 0 the career screen from its first entry, 1 the settings of a new career, 4 the career
 * screen where it was left, 11 a track in play (step 0 while it loads, 2 once it runs).
 */
public class Settings
{
    private static final int FIRST_TRACK = 38;
    private static final int TRACKS = 7;
    private static final int START = 7;

    /** The 13 tip states saved with the game: 0 not shown yet, 2 shown. */
    public static byte[] tips = new byte[13];
    public static boolean hasSave;
    public static int mode;
    public static int step;
    /** 100 once the screen of the mode is built; lower values build it on the next update. */
    public static int count;
    /** Input reached the career screen and waits for update; hiding the game drops it. */
    public static boolean changed;
    /** Whether record "c" holds the career as it is; prepare writes it when not. */
    public static boolean saved;
    public static boolean[] completedLevels = new boolean[46];
    public static int difficulty;
    /** The player's figure (0..6); RoadScene adds the boost level reached in bits 4 and up. */
    public static int figure;
    /** The boost level (0..6) of the last finished track; above 0 the player has nitro. */
    public static int boostLevel;
    /** Nitro carried from track to track. */
    public static int nitro;
    public static int lastScore;
    /** 1 a track was finished, 4 it was given up. */
    public static int resultState;
    /** A finished track's score waits to be taken. */
    public static boolean hasResult;
    /** The highlighted entry of the career screen. */
    public static int menuIndex;

    private static int opened;
    private static int[] trackScores = new int[TRACKS];
    private static int roundAtStart;
    private static TextBox box;

    /** Tip n is due: true once, and then it is marked shown. */
    public static boolean tipDue(int n)
    {
        if (tips[n] == 2)
        {
            return false;
        }
        tips[n] = 2;
        return true;
    }

    /** The career can go on: a track is left to play. */
    public static boolean canContinue()
    {
        return opened < TRACKS;
    }

    /** Forgets the career held in memory. */
    public static void reset()
    {
        hasSave = false;
        mode = 0;
        difficulty = 0;
        figure = 0;
        boostLevel = 0;
        nitro = 0;
        opened = 0;
        menuIndex = 0;
        trackScores = new int[TRACKS];
        completedLevels = new boolean[46];
        // The landings, best combo and time that RoadScene adds up over the career's tracks.
        RoadScene.totals = new int[3];
        RoadScene.bestCombo = 0;
        RoadScene.totalTime = 0;
    }

    /** Reads the saved career. */
    public static void init()
    {
        byte[] data = Resources.readRecord("c");
        try
        {
            // No record makes the stream throw, and commitRound's empty record runs out at the
            // first byte. Both end in reset.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            mode = in.readByte();
            difficulty = in.readByte();
            figure = in.readByte();
            boostLevel = in.readByte();
            nitro = in.readByte();
            opened = in.readByte();
            for (int i = 0; i < TRACKS; i++)
            {
                trackScores[i] = in.readInt();
                // Only the done flags of tracks 38 to 44 are saved.
                completedLevels[FIRST_TRACK + i] = in.readBoolean();
            }
            for (int i = 0; i < 3; i++)
            {
                RoadScene.totals[i] = in.readInt();
            }
            RoadScene.bestCombo = in.readInt();
            RoadScene.totalTime = in.readInt();
            hasSave = true;
            // What was just read matches the record, so prepare has nothing to write.
            saved = true;
        }
        catch (Exception e)
        {
            reset();
        }
    }

    public static void save()
    {
        if (!hasSave)
        {
            return;
        }
        // The layout is 6 bytes, then 7 pairs of (int score, boolean done), 3 totals, best combo
        // and total time: 61 bytes. init reads it in the same order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // A track in play is saved as the career screen with the nitro from the track's start,
            // so loading never resumes mid-track.
            out.writeByte(mode == 11 ? 4 : mode);
            out.writeByte(difficulty);
            // Only the figure is kept; the boost bits that RoadScene adds are dropped.
            out.writeByte(figure & 15);
            out.writeByte(boostLevel);
            out.writeByte(mode == 11 ? roundAtStart : nitro);
            out.writeByte(opened);
            for (int i = 0; i < TRACKS; i++)
            {
                out.writeInt(trackScores[i]);
                out.writeBoolean(completedLevels[FIRST_TRACK + i]);
            }
            for (int i = 0; i < 3; i++)
            {
                out.writeInt(RoadScene.totals[i]);
            }
            out.writeInt(RoadScene.bestCombo);
            out.writeInt(RoadScene.totalTime);
        }
        catch (Exception e)
        {
        }
        Resources.writeRecord("c", bytes.toByteArray());
        saved = true;
    }

    /** A new career: its settings come first. */
    public static void startSettings()
    {
        reset();
        mode = 1;
    }

    /** A saved career goes on past its settings, at the career screen. */
    public static void hideSettings()
    {
        if (mode != 0)
        {
            mode = 4;
        }
    }

    public static void refresh()
    {
        count = 0;
    }

    /** The screen size may have changed: the career screen is built again. */
    public static void clearValues()
    {
        count = 0;
    }

    /** A level starts with no result. */
    public static void clearFlags()
    {
        hasResult = false;
        resultState = 0;
    }

    /** A dialog of the track was answered: the record is written at the next state switch. */
    public static void recordResult()
    {
        saved = false;
    }

    /** Progress reset: the career is dropped and the next one starts anew. */
    public static void commitRound()
    {
        // The empty record makes the next init fail and reset.
        Resources.writeRecord("c", new byte[0]);
        reset();
    }

    /** Runs on every state switch: writes the career and resumes the sound. */
    public static void prepare()
    {
        if (!saved)
        {
            save();
        }
        Resources.startSound();
    }

    public static int getScore()
    {
        int score = 0;
        for (int i = 0; i < TRACKS; i++)
        {
            score += trackScores[i];
        }
        return score;
    }

    /** The share of the career's tracks done, in percent; it walks every scenery run n alike. */
    public static int donePercent(int n)
    {
        // Integer percent: 3 tracks opened gives 300 / 7 = 42.
        return Math.min(opened, TRACKS) * 100 / TRACKS;
    }

    /** A track left for the pause screen is given up: the career is as before it. */
    public static void restoreMode()
    {
        // This undoes what a track in play changed: the nitro it used and the boost bits in
        // figure.
        nitro = roundAtStart;
        figure &= 15;
        count = 0;
    }

    public static void startSound()
    {
        // The career music plays only outside a track.
        if (mode != 11)
        {
            DCTriangle.sendCommand(0x40001, -1);
        }
    }

    /** Takes the result of the track back into the career and returns to the career screen. */
    public static void commit()
    {
        // Cleared first so the result is taken only once.
        DCTriangle.stateRequest = 0;
        int track = RoadScene.trackId - FIRST_TRACK;
        if (resultState == 1 && hasResult)
        {
            // The boost level reached is the part of figure that RoadScene set in bit 4 and up.
            boostLevel = figure >> 4;
            trackScores[track] = Math.max(trackScores[track], lastScore);
            // Only finishing the next open track opens another one. Replaying an earlier track
            // keeps its best score.
            if (track == opened)
            {
                opened++;
            }
        }
        else
        {
            // A track given up or left unfinished gives back the nitro it started with.
            nitro = roundAtStart;
        }
        figure &= 15;
        hasResult = false;
        mode = 4;
        count = 0;
        save();
        startSound();
    }

    private static void startTrack(int track)
    {
        menuIndex = box.selected;
        // Kept so that a given-up track, or a save during play, can put the nitro back.
        roundAtStart = nitro;
        RoadScene.trackId = FIRST_TRACK + track;
        RoadScene.reset();
        mode = 11;
        step = 0;
        RoadScene.onRestart();
    }

    /** Builds the screen of the mode in the current language. */
    public static void advance()
    {
        box = new TextBox();
        box.setLayout(0, TRACKS + 2, 0);
        box.setCursor(0, 0);
        box.setCursor(5, 1);
        if (mode == 1)
        {
            box.setTitle(Resources.getText(70), null, 1);
            String[] figures = new String[TRACKS];
            for (int i = 0; i < TRACKS; i++)
            {
                figures[i] = Integer.toString(i + 1);
            }
            box.addChoice(0, Resources.getText(71), null, figures, null, -1);
            box.addChoice(1, Resources.getText(72),  null,
                          new String[] {Resources.getText(73), Resources.getText(74), Resources.getText(75)}, null, -1);
            box.addItem(2, 0, Resources.getText(76), (Image[])null, START);
            // The list shows the figure without the boost bits.
            box.tick(0, figure & 15);
            box.tick(1, difficulty);
        }
        else
        {
            box.setTitle(Resources.getText(3), null, 1);
            int row = 0;
            // The next open track comes first, then the done ones in order. Each track entry
            // carries its track index, which startTrack receives.
            if (opened < TRACKS)
            {
                box.addItem(row++, 0, trackText(opened), (Image[])null, opened);
            }
            // Once every track is open, opened may pass TRACKS, and the bound keeps i inside
            // trackScores.
            for (int i = 0; i < opened && i < TRACKS; i++)
            {
                box.addItem(row++, 0, trackText(i), (Image[])null, i);
            }
            box.addItem(row++, 1, Resources.formatText(Resources.getText(78),
                        new String[] {Integer.toString(getScore())}), (Image[])null, -1);
            // Shown as minutes, tens of seconds and seconds: 125 s gives 2, 0 and 5.
            int secs = RoadScene.totalTime / 1000;
            box.addItem(row, 1, Resources.formatText(Resources.getText(79), new String[] {
                        Integer.toString(RoadScene.totals[0]), Integer.toString(RoadScene.totals[1]),
                        Integer.toString(RoadScene.totals[2]), Integer.toString(RoadScene.bestCombo),
                        Integer.toString(secs / 60), Integer.toString(secs % 60 / 10),
                        Integer.toString(secs % 10)}), (Image[])null, -1);
            if (mode == 0)
            {
                // A career screen entered from its start highlights the first entry; mode 4 keeps
                // the one left.
                menuIndex = 0;
            }
            box.setIndex(menuIndex);
        }
        // The box ends above the soft-key bar.
        box.setSize(Resources.getScreenWidth(), Resources.getScreenHeight() - Resources.getFontHeight());
        box.open();
        count = 100;
    }

    private static String trackText(int track)
    {
        return Resources.formatText(Resources.getText(77),
                                    new String[] {Integer.toString(track + 1), Integer.toString(trackScores[track])});
    }

    public static void update(int ms)
    {
        if (DCTriangle.stateRequest == 1)
        {
            commit();
        }
        if (mode == 11)
        {
            RoadScene.update(ms);
            // step stays 0 while RoadScene.stage is below 100, that is, while the track loads.
            step = RoadScene.stage < 100 ? 0 : 2;
            return;
        }
        if (count < 100)
        {
            advance();
        }
        // The box is updated only after input has reached it.
        if (!changed)
        {
            return;
        }
        changed = false;
        int[] chosen = box.update(ms);
        if (chosen == null)
        {
            return;
        }
        // A first value of 0 leaves the career through switchState(2, 3).
        if (chosen[0] == 0)
        {
            DCTriangle.switchState(2, 3);
        }
        else if (mode == 1)
        {
            // The settings are taken, the career is saved, and the career screen is built from its
            // first entry.
            figure = box.getChoice(0);
            difficulty = box.getChoice(1);
            hasSave = true;
            mode = 0;
            save();
            advance();
        }
        else
        {
            startTrack(chosen[1]);
        }
    }

    public static void draw(Graphics g)
    {
        if (mode == 11)
        {
            RoadScene.renderGame(g);
            return;
        }
        // Only the background is drawn until the screen of the mode is built.
        DCTriangle.drawBackground(g, count < 100);
        if (count >= 100)
        {
            box.draw(g, 0, Resources.getScreenHeight() - Resources.getFontHeight() - box.height);
        }
    }

    public static void onKey(int key, int action)
    {
        if (mode == 11)
        {
            RoadScene.onKey(key, action);
            return;
        }
        if (box != null)
        {
            box.handleKey(key, action);
            // Any input, handled or not, lets the next update ask the box.
            changed = true;
        }
    }

    public static void onPointer(int x, int y, int action)
    {
        if (mode == 11)
        {
            RoadScene.onTouch(x, y, action);
            return;
        }
        if (box != null)
        {
            box.handlePointer(x, y, action);
            changed = true;
        }
    }
}
