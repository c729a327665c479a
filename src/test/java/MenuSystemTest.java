import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * "More games": its main-menu entry with property Slot-5, the entries, opening and going back.
 */
public class MenuSystemTest
{
    @Test
    public void moreGamesOpensTheAddressAndBackReturns() throws Exception
    {
        // A temporary JAD gives the game the Slot-5 property; the emulator reads it through
        // --propertiesjad.
        File jad = File.createTempFile("game", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Swing Jump\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\nSlot-5: http://localhost/games\n");
        out.close();
        GameDriver.startAtMainMenu("--propertiesjad", jad.getPath(), "GameMIDlet");
        assertEquals("http://localhost/games", Resources.getSlotData(5));

        // Entry 161 shows only when Slot-5 is set; MenusTest checks that it is absent without it.
        GameDriver.choose(161);
        assertEquals(8, DCTriangle.state);
        assertEquals(Resources.getText(116), ((String[])GameDriver.field(MenuSystem.class, "labels"))[0]);
        GameDriver.press(GameDriver.canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, ((Integer)GameDriver.field(MenuSystem.class, "selected")).intValue());
        // Choosing an entry opens the address and returns to the main menu, icons kept.
        GameDriver.fire();
        // Extra frames let the screen return to the main menu before the check.
        GameDriver.frames(3);
        assertEquals(3, GameDriver.screen());
        assertNotNull(GameDriver.field(DCTriangle.class, "menuImages"));

        // Back returns without opening anything and drops the icons; a key in the frame after
        // Back, while the screen is left, is dropped.
        GameDriver.choose(161);
        // The soft key is sent by hand, so that exactly one frame runs before the DOWN press.
        GameDriver.ready();
        GameDriver.canvas.handleKeyEvent(Resources.softKeys[1], 3);
        GameDriver.frames(1);
        // This press falls in the frame after Back while the screen is being left, and must be
        // dropped.
        GameDriver.canvas.handleKeyEvent(GameDriver.canvas.getKeyCode(Canvas.DOWN), 0);
        GameDriver.frames(3);
        assertEquals(3, GameDriver.screen());
        assertNull(GameDriver.field(DCTriangle.class, "menuImages"));
    }
}
