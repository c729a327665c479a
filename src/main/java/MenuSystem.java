import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The "more games" screen: entries with an icon, a label and a line below it. Choosing one
 * opens its address through the MIDlet's platformRequest.
 */
public class MenuSystem
{
    private static final int ROW_HEIGHT = 40;
    private static final int TOP = 8;

    private static String[] labels;
    private static String[] links;
    private static String[] subLabels;
    private static Image[] icons;
    private static int selected;
    /** 0 stay, 1 back, 2 an address was opened. */
    private static int result;

    /** links null: every entry opens the address of property slot 5. */
    public static void setLabels(String[] newLabels, String[] newLinks, String[] newSubLabels, Image[] newIcons)
    {
        labels = newLabels;
        links = newLinks;
        subLabels = newSubLabels;
        icons = newIcons;
        selected = 0;
        result = 0;
        Resources.clearSoftKeys();
        Resources.showSoftKey(0, 0);
        Resources.showSoftKey(5, 0);
    }

    public static int tick(int ms)
    {
        return result;
    }

    private static void open()
    {
        String address = links != null ? links[selected] : Resources.getSlotData(5);
        try
        {
            GameMIDlet.instance.platformRequest(address);
        }
        catch (Exception e)
        {
        }
        // The result is 2 even when the request throws.
        result = 2;
    }

    public static void handleKey(int key, int action)
    {
        // Once left (labels null) the screen takes no more input until the next state shows.
        if (labels == null)
        {
            return;
        }
        if (action == 3)
        {
            // Soft key 0 opens the selected entry. Any other soft key (5 here) leaves with result
            // 1.
            if (key == 0)
            {
                open();
            }
            else
            {
                result = 1;
            }
            return;
        }
        // '5' counts as FIRE; other keys are mapped through TextBox.gameAction.
        int game = key == Canvas.KEY_NUM5 ? Canvas.FIRE : TextBox.gameAction(key);
        // Press and repeat both move the selection; a release does not.
        if (action != 2 && (game == Canvas.UP || game == Canvas.DOWN))
        {
            // Adding length - 1 steps back one with wrap-around and keeps the sum positive for %.
            // With 3 entries, UP from 0 gives 2.
            selected = (selected + (game == Canvas.UP ? labels.length - 1 : 1)) % labels.length;
        }
        else if (action == 0 && game == Canvas.FIRE)
        {
            open();
        }
    }

    /** A release on an entry opens it. */
    public static void handlePointer(int x, int y, int action)
    {
        // Division rounds toward zero, so a y just above TOP would still give row 0. The y >= TOP
        // test below keeps those out.
        int row = (y - TOP) / ROW_HEIGHT;
        if (labels != null && action == 0 && y >= TOP && row < labels.length)
        {
            selected = row;
            open();
        }
    }

    /** Draws nothing once left (labels null) until the next state shows. */
    public static void draw(Graphics g)
    {
        if (labels == null)
        {
            return;
        }
        int w = Resources.getScreenWidth();
        for (int i = 0; i < labels.length; i++)
        {
            int y = TOP + i * ROW_HEIGHT;
            if (i == selected)
            {
                g.setColor(0x420E02);
                g.fillRect(2, y, w - 4, ROW_HEIGHT - 2);
            }
            int textX = 6;
            if (icons[i] != null)
            {
                g.drawImage(icons[i], 4, y + 4, Graphics.TOP | Graphics.LEFT);
                // The text starts after the icon, with a 4 px gap.
                textX += icons[i].getWidth() + 4;
            }
            RoadScene.labelStyle.drawString(g, labels[i], textX, y + 2, Graphics.TOP | Graphics.LEFT);
            RoadScene.titleStyle.drawString(g, subLabels[i], textX, y + 2 + RoadScene.labelStyle.lineHeight(),
                                            Graphics.TOP | Graphics.LEFT);
        }
    }
}
