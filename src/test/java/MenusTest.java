/*
 * Drives menus, options, save and text layout through GameDriver against one game that
 * @BeforeClass starts once for the whole class. The tests run in name order and share that game's
 * static state, so the menu test's choices (sound off, German) are still in force when the save
 * test runs. The choice test builds its own TextBox and touches no shared screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up, the screens off the main menu, the options, touch, and the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    /**
     * Stops the loop at state 2 but skips toMainMenu, so the menu test meets the language screen
     * (screen 1) of a first start.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        GameDriver.start("GameMIDlet");
        GameDriver.await(() -> DCTriangle.state == 2, 5000);
        GameDriver.stopLoop();
    }

    /**
     * Entry texts of the current screen's box, read by reflection.
     */
    static String[] texts() throws Exception
    {
        return (String[])GameDriver.field(TextBox.class, "texts", GameDriver.menu());
    }

    @Test
    public void menusFromStartUpThroughOptionsHelpScoresAndExit() throws Exception
    {
        // Screen 1 shows only because start skipped toMainMenu; the left soft key on screen 2
        // picks sound on, level 3, where toMainMenu's right key picks no.
        assertEquals(1, GameDriver.screen());
        GameDriver.fire();
        assertEquals(2, GameDriver.screen());
        GameDriver.softKey(0);
        assertEquals(3, Resources.getSoundLevel());
        assertEquals(3, DCTriangle.state);
        // A touch skips the first splash, a key the second.
        GameDriver.ready();
        GameDriver.tap(10, 10);
        GameDriver.frames(2);
        assertEquals(4, DCTriangle.state);
        GameDriver.fire();
        GameDriver.frames(2);
        assertEquals(3, GameDriver.screen());
        // No jad with Slot-5 is passed here, so the main menu has no entry with text 161.
        assertEquals(-1, java.util.Arrays.asList(texts()).indexOf(Resources.getText(161)));

        // Help by touch: a tap on its entry opens screen 9.
        TextBox menu = GameDriver.menu();
        int row = java.util.Arrays.asList(texts()).indexOf(Resources.getText(12));
        int[] rowTop = (int[])GameDriver.field(TextBox.class, "rowTop", menu);
        // drawY minus scroll is the screen y of the box's first row; adding rowTop[row] and 2 puts
        // the tap just inside the help row.
        int top = ((Integer)GameDriver.field(TextBox.class, "drawY", menu)).intValue()
                  - ((Integer)GameDriver.field(TextBox.class, "scroll", menu)).intValue();
        GameDriver.tap(50, top + rowTop[row] + 2);
        assertEquals(9, GameDriver.screen());
        GameDriver.choose(30);
        assertEquals(19, GameDriver.screen());
        // Each placeholder {0} to {6} in text 31 is filled with "5" to "11" in order.
        assertEquals(Resources.formatText(Resources.getText(31), new String[] {"5", "6", "7", "8", "9", "10", "11"}),
                     texts()[0]);
        GameDriver.softKey(1);
        assertEquals(9, GameDriver.screen());
        GameDriver.softKey(1);
        assertEquals(3, GameDriver.screen());

        // Scores: the distance table lists five places.
        GameDriver.choose(6);
        GameDriver.choose(7);
        assertEquals(15, GameDriver.screen());
        assertEquals("1. 0", texts()[0]);
        // Two backs, one for each of the two choices made above.
        GameDriver.softKey(1);
        GameDriver.softKey(1);

        // Options: the sound choice turns the sound off; the language is changed to German.
        GameDriver.choose(9);
        assertEquals(6, GameDriver.screen());
        // Entry 2 is the sound choice; firing it takes the level from 3 to 0.
        GameDriver.menu().setIndex(2);
        GameDriver.fire();
        assertEquals(0, Resources.getSoundLevel());
        GameDriver.choose(11);
        assertEquals(7, GameDriver.screen());
        GameDriver.menu().setIndex(1);
        GameDriver.fire();
        assertEquals("de", Resources.languageCode());
        // Back at the options, rebuilt in German.
        assertEquals(6, GameDriver.screen());
        assertEquals("Optionen", GameDriver.field(TextBox.class, "title", GameDriver.menu()));
        GameDriver.softKey(1);
        assertEquals(3, GameDriver.screen());
        // getText now answers in German, so it still matches the rebuilt entry.
        assertEquals(Resources.getText(4), texts()[1]);

        // Reset progress: "yes" counts a finished round.
        int round = ((Integer)GameDriver.field(DCTriangle.class, "roundNumber")).intValue();
        GameDriver.choose(9);
        GameDriver.choose(15);
        assertEquals(8, GameDriver.screen());
        // The left soft key is yes; the reset counts as one finished round.
        GameDriver.softKey(0);
        GameDriver.frames(2);
        assertEquals(round + 1, ((Integer)GameDriver.field(DCTriangle.class, "roundNumber")).intValue());
        assertEquals(3, GameDriver.screen());

        // Exit: "no" goes back to the main menu.
        GameDriver.softKey(1);
        // The right soft key on the main menu opens exit (screen 4); there it means no.
        assertEquals(4, GameDriver.screen());
        GameDriver.softKey(1);
        assertEquals(3, GameDriver.screen());
    }

    @Test
    public void saveKeepsSoundLanguageRoundScoresAndTips() throws Exception
    {
        // The first record keeps sound in byte 1 and counters[4] in byte 2; the second save adds
        // tips[4] = 2, and the values are then cleared so loadGame must bring them back.
        GameDriver.call(DCTriangle.class, "saveGame");
        byte[] saved = Resources.readRecord("s");
        Settings.tips[4] = 2;
        GameDriver.call(DCTriangle.class, "saveGame");
        Settings.tips[4] = 0;
        Resources.setLevel(1);
        DCTriangle.counters[1] = 0;
        GameDriver.call(DCTriangle.class, "loadGame");
        assertEquals(2, Settings.tips[4]);
        assertEquals(Resources.getSoundLevel(), saved[1]);
        // With a save, the next start skips the language screen.
        assertEquals(1, DCTriangle.counters[1]);
        assertEquals(DCTriangle.counters[4], saved[2]);
    }

    @Test
    public void textsWrapAtMarkerAndWidthAndFillPlaceholders() throws Exception
    {
        // Builds the styles, plainStyle among them, that wrapText measures with.
        RoadScene.initUi();
        TextStyle style = RoadScene.plainStyle;
        // The marker is a backslash followed by n in the text itself, not a newline character.
        assertArrayEquals(new String[] {"one", "two"}, TextBox.wrapText("one\\ntwo", style, 300));
        // One pixel wider than "aaa bbb", so those two words fit and "ccc" wraps.
        String[] lines = TextBox.wrapText("aaa bbb ccc", style, style.font.stringWidth("aaa bbb") + 1);
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, lines);
        // A placeholder with no argument, here {9}, stays as written.
        assertEquals("3. 120 {9}", Resources.formatText("{0}. {1} {9}", new String[] {"3", "120"}));
        assertEquals("", Resources.getText(-2));
    }

    @Test
    public void choiceEntryStepsAndHandsOutItsAction() throws Exception
    {
        TextBox box = new TextBox();
        box.setLayout(0, 3, 0);
        box.addItem(0, 1, "text", (javax.microedition.lcdui.Image[])null, -1);
        box.addChoice(1, "Sound", null, new String[] {"off", "on"}, null, 106);
        box.setCursor(5, 1);
        box.setSize(200, 200);
        box.setIndex(0);
        // The text line cannot be selected: the choice is.
        assertEquals(1, box.selected);
        // 53 is KEY_NUM5; on the choice it steps the value from 0 to 1.
        box.handleKey(53, 0);
        assertEquals(1, box.getChoice(1));
        // update hands out the pair {1, 106} once, then null until the next action.
        assertArrayEquals(new int[] {1, 106}, box.update(0));
        assertNull(box.update(0));
        box.handleKey(53, 0);
        assertEquals(0, box.getChoice(1));
        // Kind 3 is the soft-key kind that GameDriver.softKey also uses.
        box.handleKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, box.update(0));
    }
}
