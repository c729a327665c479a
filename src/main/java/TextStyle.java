import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font with its colour and, when outlined, an outline colour drawn one pixel around the text.
 */
public class TextStyle
{
    public Font font;
    private int color;
    private int outlineColor;
    private boolean outlined;

    public TextStyle(Font font, int color, int outlineColor, boolean outlined)
    {
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
        this.outlined = outlined;
    }

    /** The textured form; the texture and overlay images are not drawn, the colours are. */
    public TextStyle(Image texture, Image overlay, Font font, int color, int outlineColor, boolean outlined)
    {
        this(font, color, outlineColor, outlined);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        g.setFont(font);
        // The outline is drawn first so the text colour lands on top. The four one-pixel offsets
        // outline the text across and down.
        if (outlined)
        {
            g.setColor(outlineColor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public int lineHeight()
    {
        // Two extra pixels allow for the outline above and below.
        return font.getHeight() + (outlined ? 2 : 0);
    }
}
