import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Screen sizes, texts and languages, data files by id, records, sound and soft keys. A data id
 * is (pack << 16) | index and names the resource file by its hex digits.
 */
public class Resources
{
    /** {name, code} of every language with a text file "/text_" + code + ".txt". */
    private static final String[][] LANGUAGES = {{"English", "en"}, {"Deutsch", "de"}};
    private static final Font SOFT_KEY_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static String language;
    private static String[] texts = new String[0];
    private static Hashtable dataCache = new Hashtable();

    /** Soft key id shown on the left (0) and right (1) side, -1 for none. */
    public static int[] softKeys = {-1, -1};
    private static int[] keyTexts = new int[26];
    private static int[] keyTypes = new int[26];

    private static int soundLevel;
    private static boolean soundResumes = true;
    private static Player player;
    private static int music = -1;
    private static Vector soundEvents = new Vector();

    public static int getScreenWidth()
    {
        return InputHandler.getInstance().getWidth();
    }

    public static int getScreenHeight()
    {
        return InputHandler.getInstance().getHeight();
    }

    /** Height of the soft-key bar at the bottom of the screen. */
    public static int getFontHeight()
    {
        return SOFT_KEY_FONT.getHeight();
    }

    /** The text of the current language; ids without a text give "". */
    public static String getText(int id)
    {
        if (id < 0 || id >= texts.length || texts[id] == null)
        {
            return "";
        }
        return texts[id];
    }

    /** Replaces {0} to {9} in the template by the values. */
    public static String formatText(String template, String[] values)
    {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < template.length(); i++)
        {
            char c = template.charAt(i);
            // Only a single digit between braces is a placeholder. "{7}" with fewer than 8 values,
            // or "{x}", is copied as it stands.
            int n = i + 2 < template.length() && c == '{' && template.charAt(i + 2) == '}' ?
                    template.charAt(i + 1) - '0' : -1;
            if (n >= 0 && n < values.length)
            {
                out.append(values[n]);
                // This skips the digit and the closing brace.
                i += 2;
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String[][] getLanguages()
    {
        return LANGUAGES;
    }

    /** Option 0, the only one, is the language: the texts of that code are loaded. */
    public static void setOption(int option, String code)
    {
        // A missing file throws here, before texts or language change.
        byte[] data = loadFile("/text_" + code + ".txt");
        // Ids 0 to 199 fit. A larger id or a non-numeric key throws, which ends the reading; the
        // lines read before it are kept.
        String[] table = new String[200];
        try
        {
            String all = new String(data, "UTF-8");
            int start = 0;
            while (start < all.length())
            {
                int end = all.indexOf('\n', start);
                if (end < 0)
                {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int eq = line.indexOf('=');
                // Lines without '=', or that start with '=', are skipped.
                if (eq > 0)
                {
                    table[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
                }
                start = end + 1;
            }
        }
        catch (Exception e)
        {
        }
        // Ids not found in the file stay null, and getText gives "" for them.
        texts = table;
        language = code;
    }

    /** Chooses the language by its index in the menu table. */
    public static void setLanguage(int index)
    {
        setOption(0, LANGUAGES[index][1]);
    }

    /** The language to start with: property slot 7, else the phone's locale, else the first. */
    public static int startLanguage()
    {
        String code = getSlotData(7);
        if (code == null)
        {
            code = System.getProperty("microedition.locale");
        }
        int found = 0;
        // The walk runs from last to first so the earliest matching entry wins. Matching is by
        // prefix, so "de-DE" picks "de"; with no match, 0 is used.
        for (int i = LANGUAGES.length; --i >= 0; )
        {
            if (code != null && code.startsWith(LANGUAGES[i][1]))
            {
                found = i;
            }
        }
        setLanguage(found);
        return found;
    }

    public static String languageCode()
    {
        return language;
    }

    /** Application property "Slot-" + i from the JAD or manifest, or null. */
    public static String getSlotData(int i)
    {
        // Null before the MIDlet has started.
        return GameMIDlet.instance == null ? null : GameMIDlet.instance.getAppProperty("Slot-" + i);
    }

    public static byte[] loadBytes(int id)
    {
        Integer key = new Integer(id);
        byte[] data = (byte[])dataCache.get(key);
        // Each file is read once and kept until release, so later calls return the same array.
        if (data == null)
        {
            // The file is named by the id in lowercase hex without leading zeros: (1 << 16) | 3
            // gives "/10003".
            data = loadFile("/" + Integer.toHexString(id));
            dataCache.put(key, data);
        }
        return data;
    }

    private static byte[] loadFile(String name)
    {
        try
        {
            InputStream in = Resources.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read gives -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            // Every failure becomes this exception, including a missing file, for which
            // getResourceAsStream gives null.
            throw new RuntimeException("missing resource " + name);
        }
    }

    public static Image getImage(int id)
    {
        return Sprite.loadImage(id);
    }

    /** Texture images of the styled text; id -1 is none. */
    public static Image getTextureA(int id)
    {
        return id < 0 ? null : getImage(id);
    }

    public static Image getOverlay(int id)
    {
        return getTextureA(id);
    }

    /** Drops the data files kept since they were loaded. */
    public static void release()
    {
        dataCache.clear();
    }

    /** Drops the soft keys of the moment; showSoftKey sets the new ones. */
    public static void clearSoftKeys()
    {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /** Defines soft key id with its label text and type (0 left/positive, others right). */
    public static void bindKey(int id, int textId, int type)
    {
        keyTexts[id] = textId;
        keyTypes[id] = type;
    }

    /** Shows soft key id on the side its type gives. */
    public static void showSoftKey(int id, int flags)
    {
        // A key replaces whichever key was shown on its side.
        softKeys[keyTypes[id] == 0 ? 0 : 1] = id;
    }

    /** The type of soft key id: 0 left/main, 2 right/back. */
    public static int softKeyType(int id)
    {
        return keyTypes[id];
    }

    public static void drawSoftKeys(Graphics g)
    {
        int w = getScreenWidth();
        int h = getScreenHeight();
        int barH = getFontHeight();
        // The clip is reset so the bar draws over the whole screen, whatever clip paintScreen
        // left.
        g.setClip(0, 0, w, h);
        g.setFont(SOFT_KEY_FONT);
        for (int side = 0; side < 2; side++)
        {
            if (softKeys[side] >= 0)
            {
                String label = getText(keyTexts[softKeys[side]]);
                // The label has 2 px of margin on each side; a right-side label ends at the right
                // edge.
                int labelW = SOFT_KEY_FONT.stringWidth(label) + 4;
                int x = side == 0 ? 0 : w - labelW;
                g.setColor(0x202020);
                g.fillRect(x, h - barH, labelW, barH);
                g.setColor(0xFFFFFF);
                g.drawString(label, x + 2, h - barH, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static byte[] readRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // The store holds a single record; the first record added to a new store gets id 1.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            // A missing store or record gives null.
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1; later writes replace it.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /** The sound level; 0 is off. */
    public static void setLevel(int level)
    {
        soundLevel = level;
        if (level == 0)
        {
            stopMusic();
        }
    }

    public static int getSoundLevel()
    {
        return soundLevel;
    }

    /** Queues sound id to play loops times, -1 for ever; playSounds plays the queue. */
    public static void queueSound(int id, int loops)
    {
        soundEvents.addElement(new int[] {id, loops});
    }

    public static void playSounds()
    {
        // Queued sounds are removed even when the level is 0, so they are dropped rather than
        // kept.
        while (!soundEvents.isEmpty())
        {
            int[] event = (int[])soundEvents.elementAt(0);
            soundEvents.removeElementAt(0);
            play(event[0], event[1]);
        }
    }

    public static void clearSounds()
    {
        soundEvents.removeAllElements();
    }

    private static void play(int id, int loops)
    {
        if (soundLevel == 0)
        {
            return;
        }
        // A new sound stops the current one; only one player plays at a time.
        stopMusic();
        if (loops == -1)
        {
            // Only an endless loop (-1) is remembered as the music that startSound resumes.
            music = id;
        }
        // A player that fails leaves the game silent, never stopped.
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(loadBytes(id)), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        }
        catch (Throwable t)
        {
            // With player null, startSound can try the music again later.
            player = null;
        }
    }

    public static void stopMusic()
    {
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Throwable t)
            {
            }
            player = null;
        }
    }

    /** Plays the last music again when it was stopped and resuming is allowed. */
    public static void startSound()
    {
        // Music resumes only while nothing is playing.
        if (soundResumes && player == null && music != -1)
        {
            play(music, -1);
        }
    }

    /** While false, startSound does not resume the music. */
    public static void setPaused(boolean resumes)
    {
        soundResumes = resumes;
    }

    /** The character of a number key, '*' or '#', else 0. */
    public static int keyChar(int key)
    {
        // The MIDP codes of these keys equal their characters, so the code is returned as it is.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND)
        {
            return key;
        }
        return 0;
    }

    /** 53 for '5' and FIRE, the key code itself for other keys. */
    public static int actionOf(int key)
    {
        try
        {
            // getGameAction throws for codes that are not valid keys; such a key is returned
            // unchanged.
            if (key == Canvas.KEY_NUM5 || InputHandler.getInstance().getGameAction(key) == Canvas.FIRE)
            {
                return Canvas.KEY_NUM5;
            }
        }
        catch (Exception e)
        {
        }
        return key;
    }

    public static MiniGame createMiniGame()
    {
        return new MiniGame();
    }
}
