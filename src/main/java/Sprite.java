import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's vector sprites. Each animation is one short[]:
 * [frameCount, width, height, pivotX, pivotY, speed percent, frames...], and each frame is
 * [duration ms, anchorCount, anchorCount * (id, x, y, w, h), primCount,
 * primCount * (type, colourHigh, colourLow, a, b, c, d)]. frameOffset points at the frame's
 * anchorCount. Anchors are relative to the pivot; a primitive is a filled rectangle a, b, c, d
 * (type 0) or a line from a, b to c, d (type 1), in the sprite's box.
 */
public class Sprite
{
    /**
     * Six shorts come before frame 0: frame count, width, height, pivot x and y, and speed
     * percent.
     */
    private static final int HEADER = 6;

    /** Images loaded by loadImage, by id; null drops them. */
    public static Hashtable tileCache;
    /** Tile sheets stored as palette pixels instead of PNG; this game's sheets are PNG. */
    public static boolean compressed;
    public static int[][] palettes;
    private static int[] crcTable;

    public int x;
    public int y;
    public int angle;
    public int direction;
    public int state;
    public int kind;
    public int progress;
    public int frame;
    public int frameOffset;
    public int frameTimer;
    public int animation;
    public boolean finished;
    public boolean playing;

    private short[][] animations;
    private boolean loop;

    /**
     * Starts animation 0, looping when loop is set. Animations may be shared between sprites;
     * their speed is kept in the shared data.
     */
    public Sprite(short[][] animations, boolean loop)
    {
        this.animations = animations;
        setAnimation(0, loop);
    }

    public short[] getData()
    {
        return animations[animation];
    }

    public int frameCount()
    {
        return getData()[0];
    }

    public int getWidth()
    {
        return getData()[1];
    }

    public int getHeight()
    {
        return getData()[2];
    }

    public int getPivotX()
    {
        return getData()[3];
    }

    public int getPivotY()
    {
        return getData()[4];
    }

    public int getFrame()
    {
        return frame;
    }

    /** Walks the frames of the animation up to frame f. */
    public void setFrame(int f)
    {
        short[] data = getData();
        // Index 6 holds frame 0's duration, so frame 0's anchorCount is at 7. The duration of any
        // frame sits just before its frameOffset.
        int offset = HEADER + 1;
        // f is expected in 0..frameCount - 1, because the walk does not stop at the last frame.
        for (int i = 0; i < f; i++)
        {
            // This skips the anchors and lands on primCount. The next line skips the primitives
            // and the next frame's duration. With 1 anchor and 2 primitives the offset goes 7,
            // then 13, then 29.
            offset += data[offset] * 5 + 1;
            offset += data[offset] * 7 + 2;
        }
        frame = f;
        frameOffset = offset;
    }

    /** {x, y, w, h} of anchor id in the current frame, or null. */
    public int[] getAnchor(int id)
    {
        short[] data = getData();
        // Only the current frame's anchors are searched, and each anchor is five shorts.
        for (int i = data[frameOffset], a = frameOffset + 1; --i >= 0; a += 5)
        {
            if (data[a] == id)
            {
                return new int[] {data[a + 1], data[a + 2], data[a + 3], data[a + 4]};
            }
        }
        return null;
    }

    public void setAnimation(int index, boolean loop)
    {
        animation = index;
        this.loop = loop;
        frameTimer = 0;
        finished = false;
        playing = true;
        setFrame(0);
    }

    /** Frame times of animation anim in percent of the stored ones. */
    public void setAnimationSpeed(int percent, int anim)
    {
        // Every sprite built on the same animations shares this array, so they all change speed.
        // The percent is stored as a short.
        animations[anim][5] = (short)percent;
    }

    /** Plays the animation on by ms; one that does not loop ends finished on its last frame. */
    public void tick(int ms)
    {
        short[] data = getData();
        frameTimer += ms;
        // A long ms can pass several frames in one call, and the remainder carries into the next
        // frame.
        while (playing)
        {
            // The stored ms is scaled by the speed percent, so 120 ms at 50 gives 60. The floor of
            // 1 keeps the loop advancing when the product rounds to 0.
            int duration = Math.max(1, data[frameOffset - 1] * data[5] / 100);
            if (frameTimer < duration)
            {
                return;
            }
            frameTimer -= duration;
            if (frame + 1 < data[0])
            {
                setFrame(frame + 1);
            }
            else if (loop)
            {
                setFrame(0);
            }
            else
            {
                // A non-looping animation stays on its last frame until setAnimation starts it
                // again.
                finished = true;
                playing = false;
            }
        }
    }

    public void resetTimer()
    {
        frameTimer = 0;
    }

    /** Whether the sprite drawn at x, y reaches into the clip of g. */
    public boolean isVisible(Graphics g, int x, int y)
    {
        int left = x - getPivotX();
        int top = y - getPivotY();
        // This is a half-open overlap test of the sprite's box, placed by its pivot, against the
        // clip rectangle.
        return left < g.getClipX() + g.getClipWidth() && left + getWidth() > g.getClipX()
               && top < g.getClipY() + g.getClipHeight() && top + getHeight() > g.getClipY();
    }

    public void draw(Graphics g, int x, int y)
    {
        short[] data = getData();
        int left = x - getPivotX();
        int top = y - getPivotY();
        // This skips anchorCount and its five-short anchors to reach primCount.
        int p = frameOffset + data[frameOffset] * 5 + 1;
        for (int count = data[p++]; --count >= 0; p += 7)
        {
            // The low short is masked so its sign does not fill the upper bits. A high of 0x00FF
            // with a low of (short)0x8000 gives 0xFF8000.
            g.setColor(data[p + 1] << 16 | data[p + 2] & 0xffff);
            if (data[p] == 0)
            {
                g.fillRect(left + data[p + 3], top + data[p + 4], data[p + 5], data[p + 6]);
            }
            else
            {
                g.drawLine(left + data[p + 3], top + data[p + 4], left + data[p + 5], top + data[p + 6]);
            }
        }
    }

    /** One animation's data file as shorts, high byte first. */
    public static short[] loadShorts(int id)
    {
        byte[] bytes = Resources.loadBytes(id);
        short[] data = new short[bytes.length >> 1];
        for (int i = data.length; --i >= 0; )
        {
            // The high byte comes first. The low byte is masked so a negative byte does not spill
            // into the high one. An odd last byte is dropped.
            data[i] = (short)(bytes[i << 1] << 8 | bytes[(i << 1) + 1] & 0xff);
        }
        return data;
    }

    /** The animations of the ids; -1 gives none. */
    public static short[][] loadFrames(int[] ids)
    {
        // Slots for -1 stay null, so those animation indexes must not be selected.
        short[][] frames = new short[ids.length][];
        for (int i = ids.length; --i >= 0; )
        {
            if (ids[i] != -1)
            {
                frames[i] = loadShorts(ids[i]);
            }
        }
        return frames;
    }

    public static Image loadImage(int id)
    {
        if (tileCache == null)
        {
            tileCache = new Hashtable();
        }
        // Hashtable needs object keys.
        Integer key = new Integer(id);
        Image image = (Image)tileCache.get(key);
        if (image == null)
        {
            byte[] bytes = Resources.loadBytes(id);
            image = Image.createImage(bytes, 0, bytes.length);
            // Images stay cached until releaseAll drops the whole table, after which the next load
            // reads them again.
            tileCache.put(key, image);
        }
        return image;
    }

    public static void releaseAll()
    {
        tileCache = null;
    }

    /**
     * PNG bytes of a w x h tile of palette indices, mirrored across and down when asked and
     * scaled up by scale; the index transparent (-1 for none) is left clear.
     */
    public static byte[] transformTile(int[] palette, byte[] pixels, int w, int h, int transparent,
                                       int mirrorX, int mirrorY, int scale)
    {
        int outW = w * scale;
        int outH = h * scale;
        // Each PNG row is a filter byte plus four bytes per pixel, so 8 x 8 at scale 2 gives 16 *
        // 65 = 1040 bytes.
        byte[] raw = new byte[outH * (outW * 4 + 1)];
        int p = 0;
        for (int y = 0; y < outH; y++)
        {
            // Filter type 0 means no prediction.
            raw[p++] = 0;
            // Integer division repeats each source row scale times, and mirroring is applied after
            // scaling the coordinate down.
            int sy = mirrorY != 0 ? h - 1 - y / scale : y / scale;
            for (int x = 0; x < outW; x++)
            {
                int sx = mirrorX != 0 ? w - 1 - x / scale : x / scale;
                int index = pixels[sy * w + sx] & 0xff;
                // The index is 0..255, so a transparent value of -1 never matches. Opaque pixels
                // get full alpha over the palette's RGB.
                int argb = index == transparent ? 0 : 0xff000000 | palette[index];
                // Bytes are written as R, G, B, A, which colour type 6 requires.
                raw[p++] = (byte)(argb >> 16);
                raw[p++] = (byte)(argb >> 8);
                raw[p++] = (byte)argb;
                raw[p++] = (byte)(argb >>> 24);
            }
        }
        // zlib stream of stored deflate blocks.
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // This is the zlib header for deflate with a 32K window. 0x7801 is a multiple of 31, as
        // the header check requires.
        z.write(0x78);
        z.write(1);
        // A stored deflate block holds at most 65535 bytes.
        for (int start = 0; start < raw.length; start += 65535)
        {
            int n = Math.min(65535, raw.length - start);
            // BFINAL is set only on the last block, and the block type is stored.
            z.write(start + n == raw.length ? 1 : 0);
            // LEN is written, then its ones' complement NLEN, both low byte first. write keeps
            // only the low 8 bits.
            z.write(n);
            z.write(n >> 8);
            z.write(~n);
            z.write(~n >> 8);
            z.write(raw, start, n);
        }
        // This is Adler-32 of the uncompressed data. The sums are reduced at every byte so they
        // stay small, and the result is written high byte first after the blocks.
        int a = 1;
        int b = 0;
        for (int i = 0; i < raw.length; i++)
        {
            a = (a + (raw[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        writeInt(z, b << 16 | a);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte)137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        // Width and height are 4-byte big-endian values with the top two bytes zero, so sizes up
        // to 65535 fit. Bit depth is 8, colour type 6 (RGBA), with no interlace.
        writeChunk(png, "IHDR", new byte[] {0, 0, (byte)(outW >> 8), (byte)outW, 0, 0,
                                            (byte)(outH >> 8), (byte)outH, 8, 6, 0, 0, 0});
        writeChunk(png, "IDAT", z.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v)
    {
        // The most significant byte goes first, as PNG and zlib need.
        out.write(v >>> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data)
    {
        // The CRC-32 table for the reflected polynomial is built once, on first use.
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 8; --k >= 0; )
                {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // The CRC covers the type and the data but not the length.
        byte[] chunk = new byte[4 + data.length];
        for (int i = 0; i < 4; i++)
        {
            chunk[i] = (byte)type.charAt(i);
        }
        System.arraycopy(data, 0, chunk, 4, data.length);
        int crc = -1;
        for (int i = 0; i < chunk.length; i++)
        {
            // The & 0xff removes the byte's sign extension.
            crc = crcTable[(crc ^ chunk[i]) & 0xff] ^ (crc >>> 8);
        }
        writeInt(out, data.length);
        out.write(chunk, 0, chunk.length);
        // The CRC starts at all ones and is inverted at the end.
        writeInt(out, ~crc);
    }
}
