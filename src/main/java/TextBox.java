/*
 * Holds a menu, text or panel box and turns key and pointer input into results. setLayout must run
 * first, since it creates the per-row arrays that addItem, addChoice and tick fill. Layout is
 * lazy: setters that change size, style or rows set lines to null, and the next open, draw or
 * handleKey rebuilds row positions from the wrapped text. handleKey and handlePointer only move
 * the selection, step choices, change scroll or store a pending result; draw clamps the scroll,
 * and update hands the result out once. The styles and the drag position are static, so all boxes
 * share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, an information screen or the message panel: a title and rows of entries (kind 0,
 * chosen with FIRE, a touch or the select soft key 0), text (kind 1) or the message panel
 * (kind 2). update hands out {1, action} for a chosen entry and {0, softKeyId} for any other
 * soft key.
 */
public class TextBox
{
    /**
     * Padding in pixels around the title, between rows and content, and before left-aligned text.
     */
    private static final int MARGIN = 4;
    private static final int ENTRY = 0;
    /**
     * Row kind for a choice entry, which is drawn on one line as "label: < value >".
     */
    private static final int CHOICE = 2;

    private static TextStyle labelStyle;
    private static TextStyle titleStyle;
    /** The y of the last drag on a box; -1 until a drag starts after a press. */
    private static int dragY = -1;

    public int width;
    public int height;
    public int selected;
    /** Fill colour behind the box, -1 for none. */
    public int background = -1;

    private int kind;
    private int align;
    private String title;
    private Image titleImage;
    private int titleRows;
    /**
     * Left and right soft key ids, -1 for none; FIRE in a box other than a list hands out
     * cursor[0].
     */
    private int[] cursor = {-1, -1};
    private String[] texts;
    private int[] itemKinds;
    private Object[] pictures;
    private int[] actions;
    private String[][] choices;
    private int[] choice;
    private TextStyle style;
    private int maxWidth;
    private int maxHeight;

    /**
     * Wrapped lines per row; null marks the layout as stale.
     */
    private String[][] lines;
    /**
     * Row tops are measured from the box top and include the title and the first margin.
     */
    private int[] rowTop;
    private int[] rowHeight;
    private int titleHeight;
    private int contentHeight;
    /**
     * Pixels the rows are moved up; draw clamps it to the content.
     */
    private int scroll;
    /**
     * Where the box was last drawn; handlePointer hit-tests against this rectangle.
     */
    private int drawX;
    private int drawY;
    /**
     * Pending output, taken and cleared by update.
     */
    private int[] result;

    public static void setStyles(TextStyle label, TextStyle title)
    {
        labelStyle = label;
        titleStyle = title;
    }

    /** Forgets the drag in progress. */
    public static void clearAll()
    {
        dragY = -1;
    }

    /** The game action of a key (Canvas.UP, FIRE, ...), 0 for none. */
    public static int gameAction(int key)
    {
        // Any exception from the key lookup gives 0, so keys that have no mapping are ignored.
        try
        {
            return InputHandler.getInstance().getGameAction(key);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** kind 0 list, 1 text, 2 message panel; align bit 1 centres across, bit 2 down. */
    public void setLayout(int kind, int rows, int align)
    {
        // Replaces every row array, dropping earlier items and setting all choices back to index
        // 0.
        this.kind = kind;
        this.align = align;
        texts = new String[rows];
        itemKinds = new int[rows];
        pictures = new Object[rows];
        actions = new int[rows];
        choices = new String[rows][];
        choice = new int[rows];
    }

    /** The title takes rows lines of the title style. */
    public void setTitle(String text, Image image, int rows)
    {
        title = text;
        titleImage = image;
        titleRows = rows;
    }

    /** Soft key id on side 0 (left) or 1 (right). */
    public void setCursor(int softKeyId, int side)
    {
        cursor[side] = softKeyId;
    }

    /** type 0 is an entry, 1 a line of text; action -1 is none. */
    public void addItem(int row, int type, String text, Image[] images, int action)
    {
        texts[row] = text;
        itemKinds[row] = type;
        pictures[row] = images;
        actions[row] = action;
        // Row heights may change, so the next draw or key lays the box out again.
        lines = null;
    }

    public void addItem(int row, int type, String text, Sprite sprite, int action)
    {
        // The null cast picks the Image[] overload, and the sprite then replaces the picture.
        addItem(row, type, text, (Image[])null, action);
        pictures[row] = sprite;
    }

    /** An entry that steps through the choices; each step is handed out as its action. */
    public void addChoice(int row, String label, Sprite sprite, String[] values, Image[] icons, int action)
    {
        addItem(row, CHOICE, label, sprite, action);
        // values must be non-empty, because choose steps with modulo its length and draw reads the
        // current value.
        choices[row] = values;
    }

    public int getChoice(int row)
    {
        return choice[row];
    }

    public void tick(int row, int value)
    {
        // Sets the choice index with no range check, so value must lie inside that row's choices.
        choice[row] = value;
    }

    public void setStyle(TextStyle style)
    {
        this.style = style;
        lines = null;
    }

    public void setSize(int w, int h)
    {
        maxWidth = w;
        maxHeight = h;
        lines = null;
    }

    public void setIndex(int index)
    {
        selected = index;
        // If the row cannot be selected, the search moves forward with wrap-around; with no
        // selectable row, selected keeps index.
        if (!selectable(selected))
        {
            move(1);
        }
    }

    /** Lays the box out and shows its soft keys. */
    public void open()
    {
        // Layout runs first so that width and height are valid before anything is drawn.
        layout();
        Resources.softKeys[0] = cursor[0];
        Resources.softKeys[1] = cursor[1];
    }

    private TextStyle itemStyle()
    {
        if (style != null)
        {
            return style;
        }
        // Without an explicit style, lists use the label style and the other kinds use the title
        // style.
        return kind == 0 ? labelStyle : titleStyle;
    }

    private void layout()
    {
        TextStyle s = itemStyle();
        int rows = texts.length;
        width = maxWidth;
        lines = new String[rows][];
        rowTop = new int[rows];
        rowHeight = new int[rows];
        // Example: one title row with a line height of 14 gives titleHeight 18, so the first row
        // starts at 22; a two-line row with no picture is 28 high and the next starts at 50.
        titleHeight = title == null ? 0 : titleRows * titleStyle.lineHeight() + MARGIN;
        int y = titleHeight + MARGIN;
        for (int i = 0; i < rows; i++)
        {
            rowTop[i] = y;
            // Empty rows get a top but no height and do not advance y.
            if (texts[i] != null)
            {
                lines[i] = wrapText(texts[i], s, width - 2 * MARGIN);
                // A choice row takes one line whatever its wrapping, because draw replaces its
                // text with a single line.
                int h = itemKinds[i] == CHOICE ? s.lineHeight() : lines[i].length * s.lineHeight();
                rowHeight[i] = h + pictureHeight(i);
                y += rowHeight[i];
            }
        }
        contentHeight = y + MARGIN;
        // Width is always the full maxWidth; height shrinks to the content when that fits.
        height = Math.min(contentHeight, maxHeight);
    }

    private int pictureHeight(int row)
    {
        int h = 0;
        if (pictures[row] instanceof Sprite)
        {
            h = ((Sprite)pictures[row]).getHeight();
        }
        else if (pictures[row] != null)
        {
            // Images sit side by side, so the tallest one sets the height.
            Image[] images = (Image[])pictures[row];
            for (int i = images.length; --i >= 0; )
            {
                h = Math.max(h, images[i].getHeight());
            }
        }
        return h;
    }

    private boolean selectable(int row)
    {
        // Entries and choices can be selected; text rows and empty rows cannot.
        return row >= 0 && row < texts.length && texts[row] != null && itemKinds[row] != 1;
    }

    /** Moves the selection to the next selectable row in direction step, wrapping around. */
    private void move(int step)
    {
        int row = selected;
        // Tries each row at most once; if none can be selected, selected stays unchanged.
        for (int i = texts.length; --i >= 0; )
        {
            // Adding the length keeps the result non-negative for step -1: 4 rows, row 0, step -1
            // gives (0 - 1 + 4) % 4 = 3.
            row = (row + step + texts.length) % texts.length;
            if (selectable(row))
            {
                selected = row;
                return;
            }
        }
    }

    private void choose(int row)
    {
        if (!selectable(row))
        {
            return;
        }
        selected = row;
        if (itemKinds[row] == CHOICE)
        {
            // Wraps around: with 3 values, index 2 steps to 0.
            choice[row] = (choice[row] + 1) % choices[row].length;
        }
        // A choice without an action still steps, but hands out nothing.
        if (actions[row] >= 0)
        {
            result = new int[] {1, actions[row]};
        }
    }

    public void handleKey(int key, int action)
    {
        if (lines == null)
        {
            layout();
        }
        // Action 3 is a soft key: id 0 is select and chooses the current row; any other id is
        // handed out as {0, id}.
        if (action == 3)
        {
            if (key == 0)
            {
                choose(selected);
            }
            else
            {
                result = new int[] {0, key};
            }
            return;
        }
        if (action == 2)
        {
            return;
        }
        // Key 5 always counts as FIRE, whatever the key mapping.
        int game = key == Canvas.KEY_NUM5 ? Canvas.FIRE : gameAction(key);
        int lineH = itemStyle().lineHeight();
        if (game == Canvas.UP || game == Canvas.DOWN)
        {
            int step = game == Canvas.UP ? -1 : 1;
            if (kind == 0)
            {
                move(step);
            }
            else
            {
                // Boxes other than lists scroll one line per press; draw clamps the scroll
                // afterwards.
                scroll += step * lineH;
            }
        }
        else if (game == Canvas.FIRE)
        {
            if (kind == 0)
            {
                choose(selected);
            }
            else if (cursor[0] != -1)
            {
                result = new int[] {0, cursor[0]};
            }
        }
        else if ((game == Canvas.LEFT || game == Canvas.RIGHT) && selectable(selected)
                 && itemKinds[selected] == CHOICE)
        {
            choose(selected);
        }
    }

    /** A drag scrolls the box; a release on an entry chooses it. */
    public void handlePointer(int x, int y, int action)
    {
        // Points outside the last drawn rectangle, or any before the first layout, are ignored.
        if (lines == null || x < drawX || x >= drawX + width || y < drawY || y >= drawY + height)
        {
            return;
        }
        if (action == 2)
        {
            if (dragY != -1)
            {
                // Scroll grows by how far the pointer moved up: dragY 100 then y 90 adds 10. The
                // first drag event only records y.
                scroll += dragY - y;
            }
            dragY = y;
            return;
        }
        if (action == 0 && kind == 0)
        {
            // Converts screen y to layout coordinates, in which rowTop is measured.
            int contentY = y - drawY + scroll;
            for (int i = texts.length; --i >= 0; )
            {
                if (texts[i] != null && contentY >= rowTop[i] && contentY < rowTop[i] + rowHeight[i])
                {
                    choose(i);
                }
            }
        }
    }

    public int[] update(int ms)
    {
        int[] r = result;
        result = null;
        return r;
    }

    /**
     * Draws the title, then the rows clipped below it, with the selected list row highlighted.
     */
    public void draw(Graphics g, int x, int y)
    {
        if (lines == null)
        {
            layout();
        }
        drawX = x;
        drawY = y;
        TextStyle s = itemStyle();
        int lineH = s.lineHeight();
        if (background != -1)
        {
            g.setColor(background);
            g.fillRect(x, y, width, height);
        }
        if (title != null)
        {
            int titleX = x + (width >> 1);
            if (titleImage != null)
            {
                g.drawImage(titleImage, x + MARGIN, y + MARGIN, Graphics.TOP | Graphics.LEFT);
            }
            titleStyle.drawString(g, title, titleX, y + MARGIN, Graphics.TOP | Graphics.HCENTER);
        }
        int areaTop = y + titleHeight;
        int areaHeight = height - titleHeight;
        // Keeps the selected entry in view, and the scroll inside the content.
        if (kind == 0 && selectable(selected))
        {
            scroll = Math.min(scroll, rowTop[selected] - titleHeight - MARGIN);
            scroll = Math.max(scroll, rowTop[selected] + rowHeight[selected] - height + MARGIN);
        }
        // contentHeight - height is 0 when the content fits, so the scroll is then 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight - height));
        // Half of height - contentHeight; height never exceeds contentHeight, so this is 0 when
        // the content fits.
        int offset = (align & 2) != 0 ? (height - contentHeight) >> 1 : 0;
        // Rows are clipped below the title, so scrolled rows never paint over it.
        g.setClip(x, areaTop, width, areaHeight);
        for (int i = 0; i < texts.length; i++)
        {
            if (texts[i] == null)
            {
                continue;
            }
            int rowY = y + rowTop[i] - scroll + offset;
            TextStyle rowStyle = s;
            if (kind == 0 && i == selected)
            {
                g.setColor(0x420E02);
                g.fillRect(x + 2, rowY, width - 4, rowHeight[i]);
                rowStyle = labelStyle;
            }
            int picH = pictureHeight(i);
            if (pictures[i] instanceof Sprite)
            {
                Sprite sprite = (Sprite)pictures[i];
                // Sprite.draw subtracts the pivot, so adding it back puts the sprite's box centred
                // with its top at rowY. Example: width 120, sprite width 40, pivot x 10 draws at x
                // + 50, with the left edge at x + 40.
                sprite.draw(g, x + (width >> 1) - (sprite.getWidth() >> 1) + sprite.getPivotX(),
                        rowY + sprite.getPivotY());
            }
            else if (pictures[i] != null)
            {
                Image[] images = (Image[])pictures[i];
                int imagesW = 0;
                for (int k = images.length; --k >= 0; )
                {
                    imagesW += images[k].getWidth();
                }
                // The images are centred as one strip.
                int imageX = x + ((width - imagesW) >> 1);
                for (int k = 0; k < images.length; k++)
                {
                    g.drawImage(images[k], imageX, rowY, Graphics.TOP | Graphics.LEFT);
                    imageX += images[k].getWidth();
                }
            }
            rowY += picH;
            String[] rowLines = lines[i];
            if (itemKinds[i] == CHOICE)
            {
                rowLines = new String[] {texts[i] + ": < " + choices[i][choice[i]] + " >"};
            }
            for (int k = 0; k < rowLines.length; k++)
            {
                // Text is centred when align bit 1 is set and in every box that is not a list.
                if ((align & 1) != 0 || kind != 0)
                {
                    rowStyle.drawString(g, rowLines[k], x + (width >> 1), rowY, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    rowStyle.drawString(g, rowLines[k], x + MARGIN, rowY, Graphics.TOP | Graphics.LEFT);
                }
                // Steps by the line height of the box style, even when the selected row uses the
                // label style.
                rowY += lineH;
            }
        }
        // Resets the clip to the full screen rather than restoring the caller's clip.
        g.setClip(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
    }

    /** Splits text at the two characters \n and between words so that each line fits width. */
    public static String[] wrapText(String text, TextStyle style, int width)
    {
        Vector out = new Vector();
        int start = 0;
        // Text with no separator gives one paragraph, and empty text gives one empty line.
        while (true)
        {
            // The separator is two characters, a backslash and n, not a newline; start = end + 2
            // skips both.
            int end = text.indexOf("\\n", start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int pos = 0;
            while (pos < paragraph.length())
            {
                int space = paragraph.indexOf(' ', pos);
                String word = paragraph.substring(pos, space < 0 ? paragraph.length() : space);
                pos = space < 0 ? paragraph.length() : space + 1;
                String joined = line.length() == 0 ? word : line + " " + word;
                // The first word of a line is always kept, so a word wider than width gets a line
                // of its own.
                if (line.length() > 0 && style.font.stringWidth(joined) > width)
                {
                    out.addElement(line);
                    line = word;
                }
                else
                {
                    line = joined;
                }
            }
            out.addElement(line);
            if (end < 0)
            {
                break;
            }
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** A vertical gradient from colour from at y top to colour to at the bottom, in bands of step. */
    public static void drawGradient(Graphics g, int top, int from, int to, int step)
    {
        int h = Resources.getScreenHeight();
        int w = Resources.getScreenWidth();
        for (int y = top; y < h; y += step)
        {
            // t runs from 0 at top toward 256 at the bottom. Example: black to white with top 0
            // and a screen height of 320 gives t 128 at y 160, so each channel is (255 * 128) >> 8
            // = 127.
            int t = (y - top) * 256 / Math.max(1, h - top);
            int r = ((from >> 16 & 255) * (256 - t) + (to >> 16 & 255) * t) >> 8;
            int gr = ((from >> 8 & 255) * (256 - t) + (to >> 8 & 255) * t) >> 8;
            int b = ((from & 255) * (256 - t) + (to & 255) * t) >> 8;
            g.setColor(r << 16 | gr << 8 | b);
            g.fillRect(0, y, w, step);
        }
    }

    /** The loading bar, filled to percent; framed draws its outline too. */
    public static void drawProgress(Graphics g, int percent, boolean framed)
    {
        // Example: a 240-pixel screen gives a bar 144 wide starting at x 48; 50 percent fills 72
        // pixels.
        int w = Resources.getScreenWidth() * 3 / 5;
        int x = (Resources.getScreenWidth() - w) >> 1;
        int y = Resources.getScreenHeight() * 3 / 4;
        g.setColor(0x35270B);
        if (framed)
        {
            g.drawRect(x - 2, y - 2, w + 3, 9);
        }
        // Percents above 100 are capped, so the fill never runs past the frame.
        g.fillRect(x, y, w * Math.min(percent, 100) / 100, 6);
    }
}
