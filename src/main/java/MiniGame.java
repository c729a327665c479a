import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The mini-game, run from its main-menu entry: the nitro pump. Ten presses of FIRE, '5' or a
 * touch within five seconds win the bonus (result 4); running out of time or leaving with the
 * right soft key ends with 3.
 */
public class MiniGame
{
    private static final int PRESSES = 10;
    private static final int TIME = 5000;

    private int lastResult;
    private int presses;
    private int time;
    private int result;

    /** Asks to run now: only when chosen from the main menu (4). */
    public boolean request(int reason)
    {
        return reason == 4;
    }

    public String getStatusText()
    {
        return Resources.getText(80);
    }

    /** The last result: 4 the bonus, 3 not, 0 none yet. */
    public int getState()
    {
        return lastResult;
    }

    public void reset()
    {
        presses = 0;
        time = 0;
        result = 0;
        Resources.clearSoftKeys();
        Resources.showSoftKey(5, 0);
    }

    /** 0 while running, else the result. */
    public int update(int ms)
    {
        if (result == 0)
        {
            time += ms;
            // Time runs out only while no result is set, so a win from a press before this update
            // stays 4.
            if (time >= TIME)
            {
                result = 3;
            }
        }
        if (result != 0)
        {
            // reset leaves lastResult as it is, so getState reports the previous run until a new
            // one ends.
            lastResult = result;
        }
        return result;
    }

    private void press()
    {
        // Presses made after a result is set are ignored; the tenth press wins.
        if (result == 0 && ++presses >= PRESSES)
        {
            result = 4;
        }
    }

    public void onKey(int key, int action)
    {
        if (action == 3)
        {
            if (Resources.softKeyType(key) == 2)
            {
                result = 3;
            }
        }
        else if (action == 0 && Resources.actionOf(key) == Canvas.KEY_NUM5)
        {
            press();
        }
    }

    public void onPointer(int x, int y, int action)
    {
        // A touch counts on release.
        if (action == 0)
        {
            press();
        }
    }

    public void draw(Graphics g)
    {
        int w = Resources.getScreenWidth();
        int h = Resources.getScreenHeight();
        TextStyle style = RoadScene.titleStyle;
        String[] lines = TextBox.wrapText(Resources.getText(81), style, w - 16);
        RoadScene.drawLines(g, lines, 0, h >> 1, style);
        int barW = w * 3 / 4;
        int x = (w - barW) >> 1;
        g.setColor(0x35270B);
        g.fillRect(x, h * 2 / 3, barW, 12);
        g.setColor(0xE8DC28);
        // The filled share of the bar: a barW of 120 after 4 presses gives 48 px.
        g.fillRect(x, h * 2 / 3, barW * presses / PRESSES, 12);
        g.setColor(0xFFFFFF);
        // Capped at TIME so the remaining-time bar never gets a negative width.
        g.fillRect(x, h * 2 / 3 + 16, barW * (TIME - Math.min(time, TIME)) / TIME, 4);
    }
}
