import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sprite frame walk, anchors and timing, and the shipped track file as loadTrack reads it.
 */
public class SpriteTest
{
    /** Two frames: the first 100 ms with anchor 3, the second 50 ms with no anchor and a rect. */
    static final short[] ANIMATION = {
        2, 20, 10, 10, 10, 100,
        100, 1, 3, -5, -6, 2, 2, 0,
        50, 0, 1, 0, 0, 255, 1, 2, 3, 4
    };

    @Test
    public void framesAreWalkedWithTheirAnchorsAndTimes()
    {
        Sprite sprite = new Sprite(new short[][] {ANIMATION}, false);
        assertEquals(2, sprite.frameCount());
        assertArrayEquals(new int[] {-5, -6, 2, 2}, sprite.getAnchor(3));
        assertNull(sprite.getAnchor(0));
        sprite.setFrame(1);
        assertEquals(15, sprite.frameOffset);
        assertNull(sprite.getAnchor(3));

        // Played once at half the frame times, it ends finished on its last frame.
        sprite.setAnimationSpeed(50, 0);
        sprite.setAnimation(0, false);
        sprite.tick(49);
        assertEquals(0, sprite.getFrame());
        sprite.tick(1);
        assertEquals(1, sprite.getFrame());
        assertFalse(sprite.finished);
        sprite.tick(25);
        assertTrue(sprite.finished);
        assertEquals(1, sprite.getFrame());
        // Looping, it starts again.
        sprite.setAnimation(0, true);
        // 75 ms is one full looped pass (50 + 25), which ends back on frame 0.
        sprite.tick(75);
        assertEquals(0, sprite.getFrame());
        assertFalse(sprite.finished);
    }

    @Test
    public void trackFileHoldsCareerAndEndlessTracks() throws Exception
    {
        GameDriver.start("GameMIDlet");
        // segmentLengths is set once the track data is loaded; the loop stops after that.
        GameDriver.await(() -> RoadScene.segmentLengths != null, 5000);
        GameDriver.stopLoop();
        // As a level's loading does, the event flags come first.
        java.lang.reflect.Field flags = RoadScene.class.getDeclaredField("usedEventKinds");
        flags.setAccessible(true);
        flags.set(null, new boolean[6]);
        RoadScene.loadTrack(Resources.loadBytes(0x10000), 45);
        byte[][] segments = (byte[][])GameDriver.field(RoadScene.class, "trackSegments");
        assertEquals(100, segments.length);
        assertEquals(13, ((Integer)GameDriver.field(RoadScene.class, "rowWidth")).intValue());
        for (int t = 38; t <= 44; t++)
        {
            // 10 + 2k segments of 384 at speed and score 100 percent.
            assertEquals((10 + 2 * (t - 38)) * 384, RoadScene.segmentLengths[t]);
        }
        RoadScene.loadTrack(Resources.loadBytes(0x10000), 40);
        segments = (byte[][])GameDriver.field(RoadScene.class, "trackSegments");
        // Career track 40 has 14 segments, so the last one is index 13.
        assertEquals(14, segments.length);
        // The last segment of a career track uses the finish group 0.
        assertEquals(0, segments[13][1]);
    }
}
