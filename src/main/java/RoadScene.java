/*
 * Runs one jump-between-swinging-segments game scene as a static class. Loading happens in ten
 * steps: while stage is below 100, each update call runs one updateStage step and adds 10 to
 * stage. From stage 100 on, update advances the camera, the segments and the player each frame,
 * and renderGame draws the map tiles, segments, player, HUD and any dialog panel. loadTrack parses
 * the track into tileData, trackSegments, eventData and layoutValues, and buildTileMap turns them
 * into the mapBuffer tile grid. The player follows ballistic arcs held in trackMotion and lands
 * when its swept hit boxes overlap a segment's landing rectangle. Many helpers write their result
 * into the shared scratchPos array, so callers must read it before the next such call.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadScene
{

    public static boolean ready = false;

    /**
     * Maps each resource id, boxed as an Integer, to its loaded short[] data, so loadSprite reads
     * each id only once. resetGame clears it.
     */
    private static Hashtable spriteCache;
    /**
     * loadSprite appends every sprite it builds to this list, so that resetGame can call
     * resetTimer on each one before emptying the list.
     */
    private static Vector activeSprites;

    // layoutValues:
    // 8  jumps in the current flight
    // 9  nitro count
    // 12 cameraStartY
    // 13 cameraEndY
    // 14 cameraY
    // 15 camera move duration
    // 16 camera move elapsed
    // 20 camera segment
    // 21 cameraStartX
    // 22 cameraEndX
    // 23 cameraX
    // 24 run time
    // 25 time limit
    private static int[] layoutValues;

    /**
     * Number of tiles in one row of a tileData block: 13 on track 45 and 11 otherwise, set at the
     * end of loadTrack. A segment's row count is its block length divided by this value.
     */
    private static int rowWidth;
    /**
     * Two digit sprite sets, chosen by bit 0 of drawNumber's flags. Frames 0-9 are drawn for
     * digits. Frame 10 replaces blanked leading places, frame 12 is drawn before negative values,
     * and frame 11 before non-negative ones when flag bit 1 is set.
     */
    public static Sprite[] digitSprites;
    /**
     * Screen size, copied from Resources in the static initializer and again by refreshScreenSize
     * at every loading step.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Opening progress of the dialog panel, from 0 (no panel) to 500 (fully open). While it is
     * nonzero, update only advances the transition and onKey routes input to the panel.
     */
    public static int transitionProgress;
    /**
     * Milliseconds left on the closing banner. reset sets it to 300, update counts it down by dt,
     * and drawView shrinks the frame height in proportion to it.
     */
    public static int bannerTimer;
    /**
     * Text box of the current dialog. showDialog builds it and reset drops it.
     */
    public static TextBox textPanel;
    public static String[] messageArgs;
    public static Sprite messageSprite;
    /**
     * Slots: 0 is the frame width and 1 the frame height of the dialog. 2 holds the title text id
     * and 3 the body text id. 5 holds the command sent by flushPendingCommand, with -1 meaning
     * none.
     */
    public static int[] panelSize;
    /**
     * Start prompt wrapped to the screen width. It blinks during phase 0 until titleShown becomes
     * true.
     */
    private static String[] titleLines;
    /**
     * Set by the first jump. After that renderGame shows hint lines instead of the title prompt,
     * and loadTexts no longer wraps the title.
     */
    public static boolean titleShown;
    /**
     * Shared six-int output buffer. placeSprite, placeSegment, toWorld, placePlayerScreen and
     * setPositionFromSprite write x and y into slots 0 and 1. advanceCamera loads the four spline
     * points into slots 0-3 for cubicInterp, and loadTrack and updatePlayer use it as scratch
     * space. Every value must be read before the next such call.
     */
    private static int[] scratchPos;

    /**
     * Index of the loaded track. The value 45 switches many paths: segments step three tiles
     * sideways, the player sprite is random, the camera moves in x, the distance is shown instead
     * of the speed bar, and a single fall ends the run.
     */
    public static int trackId;

    /**
     * Returns the pixel y of the bottom edge of segment segIndex. Segments stack upward from the
     * bottom of the map, so the heights of all earlier segments are subtracted in tile counts and
     * then converted to rows. Example: viewHeightUnits 20, rowWidth 11 and a 55-tile segment 0
     * give segmentY(1) = (220 - 55) / 11 * 46 = 690.
     */
    private static final int segmentY(int segIndex)
    {
        int h = viewHeightUnits * rowWidth;
        while (--segIndex >= 0) {
            h -= tileData[trackSegments[segIndex][0]].length;
        }
        return (h / rowWidth) * 46;
    }

    /**
     * Returns the pixel x of the left edge of a segment's tile columns. Track 45 starts at
     * viewWidthUnits - 25 tiles and steps 3 tiles right per segment. Other tracks center the
     * 11-tile block; for example, viewWidthUnits 15 gives (4 * 46) >> 1 = 92.
     */
    private static final int segmentX(int segIndex)
    {
        if (trackId == 45) {
            return (viewWidthUnits - 13 - 12 + segIndex * 3) * 46;
        }
        return ((viewWidthUnits - 11) * 46) >> 1;
    }

    /**
     * Starts a camera move toward segment toSeg. fromSeg -1 keeps the current camera
     * position as the start, while any other value makes the move start from that segment instead.
     * The start and end values go into layoutValues 12/13 (y) and 21/22 (x).
     */
    private static void updateCamera(int fromSeg, int toSeg)
    {
        // 460 is ten tiles; the x targets shift by the amount the screen is narrower than that.
        int offsetX = 460 - screenWidth;
        int x = segmentX(toSeg) + offsetX;
        int camX = layoutValues[23];
        if (fromSeg != -1) {
            camX = segmentX(fromSeg) + offsetX;
        }
        layoutValues[21] = camX;
        layoutValues[22] = x;

        int y = segmentY(toSeg) - screenHeight;
        int fromY = layoutValues[14];
        if (fromSeg != -1) {
            fromY = segmentY(fromSeg) - screenHeight;
        }
        layoutValues[12] = fromY;
        layoutValues[13] = y;

        // The move lasts 1000/368 ms per vertical pixel, so a 736 px move takes 2000 ms. The floor
        // of 1 keeps advanceCamera's division by layoutValues[15] from dividing by zero when start
        // and end are equal.
        layoutValues[15] = Math.max(
            Math.abs(y - fromY) * 1000 / 368, // time
            1);
        layoutValues[16] = 0;

        // Applies one millisecond at once, so layoutValues[14] and [23] already hold valid
        // positions before the next frame.
        advanceCamera(1);
    }

    /**
     * Advances the current camera move by step ms, clamped to its duration, and recomputes the
     * camera x (layoutValues[23]) and y (layoutValues[14]). When the move completes,
     * layoutValues[20] takes currentSegment, and updateLap runs if that value changed. If the
     * completed move is the phase 5 intro, the track is marked completed and play starts in phase
     * 0.
     */
    private static final void advanceCamera(int step)
    {
        int prevState;
        int startY = layoutValues[12];
        int endY = layoutValues[13];

        layoutValues[16] = Math.min(layoutValues[16] + step,
            layoutValues[15]);

        if (layoutValues[16] == layoutValues[15]) {
            prevState = layoutValues[20];
            layoutValues[20] = currentSegment;
            if (prevState != layoutValues[20]) {
                updateLap();
            }
        }

        if (layoutValues[16] == layoutValues[15] && phase == 5) {
            Settings.completedLevels[trackId] = true;
            setPhase(0);
        }

        if (trackId == 45) {
            int sideA = layoutValues[21];
            int sideB = layoutValues[22];

            // Spline points P0..P3 are end, start, end, end. With these points cubicInterp gives
            // start + (end - start) * (2.5t^2 - 1.5t^3), which rises from start at t = 0 to end at
            // t = 4096 without overshoot.
            scratchPos[0] = sideB;
            scratchPos[1] = sideA;
            scratchPos[2] = sideB;
            scratchPos[3] = sideB;

            // clamp the x camera position
            layoutValues[23] = cubicInterp((layoutValues[16] << 12) / layoutValues[15]);
            int clampedX = layoutValues[23];
            if (sideA <= sideB) {
                clampedX = Math.max(Math.min(clampedX, sideB), sideA);
            } else {
                clampedX = Math.max(Math.min(clampedX, sideA), sideB);
            }
            layoutValues[23] = clampedX;
        } else {
            // Other tracks keep the camera x fixed at the horizontal center of the map.
            layoutValues[23] = ((viewWidthUnits * 46) - screenWidth) >> 1;
        }

        // clamp the y camera position
        scratchPos[0] = endY;
        scratchPos[1] = startY;
        scratchPos[2] = endY;
        scratchPos[3] = endY;

        // t is elapsed over duration in 1/4096 units; 500 ms of 2000 gives 1024. At the halfway
        // point, t = 2048, the curve is at start plus 0.4375 of the distance.
        layoutValues[14] = cubicInterp((layoutValues[16] << 12) / layoutValues[15]);
        int camY = layoutValues[14];

        // we set the camera in between the start and end position, clamp it
        if (startY <= endY) {
            camY = Math.max(Math.min(camY, endY), startY);
        } else {
            camY = Math.max(Math.min(camY, startY), endY);
        }

        layoutValues[14] = camY;
        // scrollOffset adds the frame's shake. layoutValues[19] is the vertical offset updateLap
        // applied when it rebuilt the map, so the clamp to the range 0 to (map height minus screen
        // height) works in map coordinates, and the offset is removed again afterward.
        layoutValues[14] += scrollOffset;
        layoutValues[14] += layoutValues[19];
        layoutValues[14] = Math.max(layoutValues[14], 0);
        layoutValues[14] = Math
            .min(layoutValues[14], viewHeightUnits * 46 - screenHeight);
        layoutValues[14] -= layoutValues[19];

        // Keeps only the part of the shake that survived the clamp. drawGrassStrip subtracts it
        // again to find the unshaken camera.
        scrollOffset = layoutValues[14] - camY;
    }

    // spline through the points in scratchPos[0..3], t in 1/4096 units
    private static final int cubicInterp(int t)
    {
        // t2 and t3 are t squared and cubed, each shifted back by 12 bits to stay in 1/4096 units;
        // for example, t 2048 gives t2 1024 and t3 512.
        int t2 = t * t >> 12;
        int t3 = t2 * t >> 12;

        // Catmull-Rom form: the result passes through scratchPos[1] at t = 0 and scratchPos[2] at
        // t = 4096. Point differences are multiplied by values up to 4096 before the shift, so
        // coordinates must stay small enough for those products to fit in an int.
        return ((((-scratchPos[0] + scratchPos[2]) * t >> 12)
            + (((scratchPos[0] << 1) - 5 * scratchPos[1] + (scratchPos[2] << 2) - scratchPos[3]) * t2 >> 12)
            + ((-scratchPos[0] + 3 * (scratchPos[1] - scratchPos[2]) + scratchPos[3]) * t3 >> 12)) >> 1)
            + scratchPos[1];
    }

    /**
     * Text styles built by initUi. titleStyle is used by loadTexts and by the blinking prompts,
     * bodyStyle fills dialog text, and labelStyle and titleStyle are also handed to
     * TextBox.setStyles.
     */
    public static TextStyle titleStyle;
    public static TextStyle bodyStyle;
    public static TextStyle labelStyle;
    public static TextStyle plainStyle;

    /**
     * Builds the text styles, loads the digit sprites once and fills sineTable. sineTable stays
     * all zero until this runs, so every sine, cosine, swing and rotation result depends on initUi
     * having been called first.
     */
    public static final void initUi()
    {
        Font smallFont = Font.getFont(
            Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL
        );
        Font mediumBoldFont = Font.getFont(
            Font.FACE_MONOSPACE,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL
        );
        Font largeBoldFont = Font.getFont(
            Font.FACE_MONOSPACE,
            Font.STYLE_BOLD,
            Font.SIZE_MEDIUM
        );

        // When DCTriangle.checkPassed is set, each style also carries a texture and an overlay
        // from Resources; otherwise it holds only the font and colors.
        if (DCTriangle.checkPassed) {
            titleStyle = new TextStyle(
                Resources.getTextureA(-1),
                Resources.getOverlay(-1),
                mediumBoldFont,
                0xffffff, 0x420e02, true
            );

            bodyStyle = new TextStyle(
                Resources.getTextureA(-1),
                Resources.getOverlay(-1),
                smallFont,
                0, 0, false
            );

            labelStyle = new TextStyle(
                Resources.getTextureA(-1),
                Resources.getOverlay(-1),
                largeBoldFont, 0xe8dc28, 0x35270b, true
            );

            plainStyle = new TextStyle(null, null, smallFont, 0, 0, false);
        } else {
            titleStyle = new TextStyle(
                mediumBoldFont,
                0xffffff, 0x420e02, true
            );

            bodyStyle = new TextStyle(smallFont, 0, 0, false);

            labelStyle = new TextStyle(
                largeBoldFont, 0xe8dc28, 0x35270b, true
            );

            plainStyle = new TextStyle(smallFont, 0, 0, false);
        }

        TextBox.setStyles(labelStyle, titleStyle);

        // digit sprites
        if (digitSprites == null) {
            // Loaded without the cache, so resetGame's cache clear and list reset leave these
            // sprites usable across tracks.
            digitSprites = new Sprite[]{
                loadSpriteNoCache(1507358),
                loadSpriteNoCache(655371)
            };
        }

        // calculate sine table
        int amp = 0;
        // Builds a quarter wave with a rotation recurrence. step and amp approximate cosine and
        // sine scaled by 1024, turned by 25/1024 of a radian per entry. Over 64 entries that is
        // about 1.56 radians, close to a quarter turn, so amp climbs from 0 to near 1024.
        int step = 1024;
        int idx;
        for (idx = 0; idx < 64; ++idx) {
            sineTable[idx] = (short) amp;
            step -= 25 * amp >> 10;
            amp += 25 * step >> 10;
        }

        // Entries 64-127 mirror 0-63 (64 copies 63 and 127 copies 0), and 128-255 are the negated
        // copy of 0-127. Together they give a 256-step full period.
        for (; idx < 256; ++idx) {
            if (idx < 128) {
                sineTable[idx] = sineTable[63 - (idx - 64)];
            } else {
                sineTable[idx] = (short) (-sineTable[idx - 128]);
            }
        }
    }

    /**
     * Draws value with digit sprites at x, y and returns the width used; a null graphics only
     * measures. Flag bit 0 picks the sprite set, bit 1 prefixes frame 11 for non-negative values,
     * and bit 2 blanks leading zeros with frame 10. maxValue is the place value of the first digit
     * drawn, and -1 derives it from value.
     */
    public static final int drawNumber(Graphics graphics,
                                       int value, int maxValue,
                                       int x, int y, int flags)
    {
        int startX = x;
        Sprite digit;
        int digitWidth = (digit = digitSprites[flags & 1]).getWidth();

        if (value < 0) {
            if (graphics != null) {
                digit.setFrame(12);
                digit.draw(graphics, x, y);
            }
            x += digitWidth;
            value = -value;
        } else if ((flags & 2) != 0) {
            if (graphics != null) {
                digit.setFrame(11);
                digit.draw(graphics, x, y);
            }
            x += digitWidth;
        }

        // Finds the largest power of ten not above value, e.g. 345 gives 100. Zero and
        // single-digit values give 1.
        if (maxValue == -1) {
            for (maxValue = 1; maxValue * 10 <= value; maxValue *= 10) {
            }
        }

        // Values too wide for maxValue saturate at all nines, e.g. maxValue 100 shows at most 999.
        int limit = Math.min(value, (maxValue * 10) - 1);
        int rem = limit;

        while (maxValue != 0) {
            int digitValue = rem / maxValue;

            if (graphics != null) {
                digit.setFrame(digitValue);
                if ((flags & 4) != 0) {
                    // A place counts as leading when its place value exceeds the whole number. For
                    // example, 42 with maxValue 1000 blanks the thousands and hundreds, and 0
                    // blanks every place, including the units.
                    if (limit == 0 || maxValue > limit) {
                        digit.setFrame(10);
                    }
                }
                digit.draw(graphics, x, y);
                rem -= digitValue * maxValue;
            }

            // The width advances even when nothing is drawn, so a measuring call returns the same
            // width as the drawing call.
            x += digitWidth;

            maxValue /= 10;
        }

        return x - startX;
    }

    /**
     * Pixel height of a segment: its tile count divided by rowWidth, times 46. For example, 55
     * tiles at rowWidth 11 give 5 rows, 230 px.
     */
    private static final int segmentHeight(int segIndex)
    {
        return tileData[trackSegments[segIndex][0]].length / rowWidth * 46;
    }

    /**
     * Swing rate factor used by swingSegment. Segments three or more ahead of currentSegment get 0
     * and do not move. Kind 3 gets half of baseSpeed in state 0 and the full baseSpeed otherwise.
     * Other kinds move at baseSpeed only in state 1, the occupied state.
     */
    private static final int curveLimit(int segIndex)
    {
        if (segIndex - currentSegment >= 3) {
            return 0;
        }

        Sprite spr;
        int state = (spr = segments[segIndex]).state;
        if (spr.kind == 3) {
            if (state == 0) {
                return baseSpeed >> 1;
            }
        } else if (state != 1) {
            return 0;
        }
        return baseSpeed;
    }

    // rows of 6 bytes: type, hint, -, segment, param, param2
    private static byte[][] eventData;

    /**
     * One sprite per track segment, indexed like trackSegments. kind 0-3 selects the hit data in
     * segmentBoxes and the behavior in swingSegment, progress holds the swing phase, and state 1
     * marks a segment the player has landed on.
     */
    private static Sprite[] segments;
    /**
     * Slot 0 holds the combo position and the digit frames drawn by drawScore. Slot 1 is drawn
     * rotated at the player while gapTimer runs, its frame advancing as gapTimer falls. Slot 2 is
     * a one-shot animation at the combo position, started on perfect landings.
     */
    private static Sprite[] ghostSprites;

    /**
     * Two edge images used alternately by column parity. They are drawn over tiles whose mapBuffer
     * byte has bit 7 set, and along the steps on track 45.
     */
    private static Image[] tileImages;

    /**
     * Steer increments, stored shifted left 13 bits: 7 and 4 after the shift back. accelStep is
     * added to the swing after an off-center landing and brakeStep after a good one. Kind 2 events
     * scale both by a percent.
     */
    private static int accelStep;
    private static int brakeStep;

    /**
     * Current swing amplitude read by setSteer, kept between -layoutValues[2] and layoutValues[2];
     * 0 keeps the player's angle at 0.
     */
    private static int steerValue;

    /**
     * Multiplier for how fast player.progress advances while standing. It starts at 256 and kind 3
     * events scale it.
     */
    private static int speedBoost;

    /**
     * One list of rectangles (x, y, w, h) per player frame, in world units relative to the player
     * position. updatePlayer stretches each rectangle along the last sub-step's motion and tests
     * it against the landing rectangle in segmentBoxes.
     */
    private static final int[][] hitBoxes = new int[][]{
        {-65536, -24576, 40960, 24576,
            -16384, 24576, 40960, 24576,
            0, 49152, 40960, 24576,
            -81920, -49152, 40960, 24576,
            -40960, 0, 40960, 24576},
        {-57344, -16384, 40960, 24576,
            -24576, 8192, 40960, 24576,
            16384, 32768, 40960, 24576,
            -81920, -40960, 40960, 24576},
        {-8192, 0, 40960, 24576,
            32768, 16384, 40960, 24576,
            -49152, -16384, 40960, 24576,
            -81920, -40960, 40960, 24576},
        {-49152, -16384, 40960, 24576,
            -90112, -24576, 40960, 24576,
            32768, 8192, 40960, 24576,
            -8192, 0, 40960, 24576},
        {0, 0, 90112, 32768,
            -90112, -8192, 90112, 32768},
        {-90112, 0, 180224, 24576},
        {-90112, 0, 90112, 32768,
            0, -8192, 90112, 32768},
        {8192, -16384, 40960, 24576,
            49152, -24576, 40960, 24576,
            -32768, 0, 40960, 24576,
            -73728, 8192, 40960, 24576},
        {8192, -16384, 40960, 24576,
            -32768, 0, 40960, 24576,
            49152, -32768, 40960, 24576,
            -73728, 16384, 40960, 24576
        },
        {-8192, 0, 40960, 24576,
            24576, -24576, 40960, 24576,
            57344, -49152, 40960, 24576,
            -40960, 24576, 40960, 24576,
            -65536, 49152, 40960, 24576},
        {-49152, 40960, 40960, 24576,
            -24576, 16384, 40960, 24576,
            0, -8192, 40960, 24576,
            24576, -32768, 40960, 24576,
            49152, -57344, 40960, 24576
        }
    };
    // per kind and animation: {jump offset}, {landing rect}
    private static final int[][][][] segmentBoxes = new int[][][][]{
        {{
            {8192, -114688},
            {-98304, -122880, 221184, 65536}
        }, {
            {-24576, -114688},
            {-131072, -122880, 221184, 65536}
        }, {
            {-8192, -204800},
            {-106496, -188416, 204800, 81920}
        }, {
            {0, -204800},
            {-98304, -188416, 204800, 81920}
        }, {
            {-16384, -221184},
            {-90112, -229376, 147456, 24576}
        }, {
            {8192, -221184},
            {-57344, -229376, 147456, 24576}
        }}, {{
            {0, -163840},
            {-98304, -204800, 188416, 81920}
        }, {
            {-16384, -163840},
            {-98304, -204800, 196608, 81920}
        }, {
            {-8192, -204800},
            {-98304, -237568, 196608, 65536}
        }, {
            {-8192, -204800},
            {-98304, -237568, 196608, 65536}
        }, {
            {-8192, -204800},
            {-106496, -278528, 196608, 90112}
        }, {
            {0, -204800},
            {-81920, -278528, 180224, 90112}
        }}, {{
            {-24576, -73728},
            {-114688, -114688, 180224, 49152}
        }, {
            {24576, -73728},
            {-65536, -106496, 180224, 65536}
        }, {
            {-16384, -57344},
            {-106496, -114688, 180224, 49152}
        }, {
            {8192, -57344},
            {-90112, -114688, 196608, 40960}
        }, {
            {-32768, -98304},
            {-122880, -139264, 180224, 40960}
        }, {
            {24576, -98304},
            {-57344, -131072, 180224, 40960}
        }}, {{{-8192, -155648},
        {-90112, -163840, 180224, 98304}}, {{
            -8192, -155648},
        {-90112, -163840, 180224, 98304}}, {{
            -8192, -155648},
        {-90112, -163840, 180224, 81920}}, {{
            -8192, -155648},
        {-90112, -163840, 180224, 81920}}, {{
            0, -262144},
        {-106496, -212992, 204800, 98304}}, {{
            -16384, -237568},
        {-106496, -253952, 196608, 90112}}}, {{{
        -237568, -147456},
        {-311296, -163840, 163840, 81920}}, {{
        -253952, -147456},
        {-327680, -163840, 163840, 81920}}}};

    /**
     * Slots used: 0-3 are drawn under occupied kind 0 and 1 segments, chosen by kind and
     * direction. 4-6 are drawn at a kind 2 segment's own position, chosen by state and direction,
     * and 7 at its offset point. 8 is the marker on segment 1 and on the last segment. Slot 9
     * stays null.
     */
    private static Sprite[] hudSprites;
    /**
     * Left and right border columns drawn by drawBackdrop, chosen through layoutValues[3]. The
     * array stays unset on track 45.
     */
    private static Sprite[] edgeSprites;
    /**
     * Three slots indexed by layoutValues[3]. Only that slot is loaded, and none is loaded on
     * track 45.
     */
    private static Image[] sideImages;
    /**
     * 256-step signed sine scaled to about 1024, filled by initUi.
     */
    private static short[] sineTable = new short[256];
    /**
     * Swing rate returned by curveLimit. It is 256 at the start of a track, scaled by 195/184 on
     * track 45, then scaled by kind 3 events.
     */
    private static int baseSpeed;

    /**
     * Map-pixel y of the current segment's standing point, sampled by updateSegments during a
     * fall. updatePlayer's recovery arc ends there.
     */
    private static int cameraY;

    private static Sprite player;
    /**
     * Overlay drawn on the player after falls: frame 0 after the first, frame 1 added after the
     * second. Which sprite is loaded depends on the chosen figure.
     */
    private static Sprite goalSprite;

    /**
     * Writes into scratchPos[0..1] the point 126 pixels from spr along its angle. spr.angle is in
     * tenths of a sine step, so 640 turns by 64 steps, a quarter turn. At angle 0 the point lies
     * straight below spr.
     */
    private final static void setPositionFromSprite(Sprite spr)
    {
        int unit = spr.angle / 10;
        scratchPos[0] = spr.x - (sineValue(unit) * 126 >> 10);
        scratchPos[1] = spr.y + (cosineValue(unit) * 126 >> 10);
    }

    /**
     * Maps distance to 0-6 in sixths of the track's segmentLengths value; half the length gives 3.
     * The result is capped at 6.
     */
    private static int computeBoostLevel()
    {
        return Math.min((distance * 6) / segmentLengths[trackId], 6);
    }

    /**
     * Writes spr's reference point into scratchPos[0..1]: the rotated offset point for kind 2
     * segments, the plain x and y for all others.
     */
    private final static void placeSprite(Sprite spr)
    {
        if (spr.kind == 2) {
            setPositionFromSprite(spr);
        } else {
            scratchPos[0] = spr.x;
            scratchPos[1] = spr.y;
        }
    }

    /**
     * Adds anchor 0 of the segment's current frame to its reference point. This gives the standing
     * spot the player snaps to in updatePlayer state 0.
     */
    private final static void placeSegment(int segIndex)
    {
        Sprite seg;
        placeSprite(seg = segments[segIndex]);

        int[] anchor = seg.getAnchor(0);
        scratchPos[0] += anchor[0];
        scratchPos[1] += anchor[1];
    }
    /**
     * Milliseconds since the last setPhase call, accumulated from DCTriangle.elapsedMs. It drives
     * the 500 ms title blink and is added to totalTime when a track finishes.
     */
    private static int elapsed;

    /**
     * Band colors for drawGrassStrip. Bands beyond the last index reuse the last color.
     */
    private static final int[] colorPalette;
    /**
     * tileData holds one tile-index block per track piece, rowWidth bytes per row. Each
     * trackSegments row is [tileData index, tile group, kind, start angle, nitro flag], one row
     * per segment.
     */
    private static byte[][] tileData, trackSegments;
    /**
     * Slot 0 is the edge row drawn in drawGrassStrip; its frame is chosen at stage 90. Slot 1
     * supplies the seam rectangles and anchors between color bands.
     */
    private static Sprite[] menuSprites;

    /**
     * Scene mode: 0 is play, 1 the results dialog, 3 the dialog after a third fall, 5 the intro
     * camera move, and 7 the track 45 closing message. 6 is set only while showResults computes
     * the score, and -1 means setPhase has not run yet.
     */
    public static int phase = -1;

    static {
        colorPalette = new int[]{
            12966911, 11324159, 8828661, 4095428, 2511768,
            1522036, 796244, 70708, 2494515, 3348312, 4667498, 2699103,
            4667498};
    }

    /**
     * Loading step, from 0 to 100 in tens. Below 100, update and renderGame only load and show
     * progress.
     */
    public static int stage;

    /**
     * Per-track target computed in loadTrack as the segment count times 384, scaled by the speed
     * and score percents. It caps targetSpeed and is the divisor for the speed bar and the boost
     * level.
     */
    public static int[] segmentLengths;

    /**
     * Effect drawn on the player after a mid-air nitro jump. It starts finished, so nothing is
     * drawn until it is restarted.
     */
    private static Sprite timerSprite;

    /**
     * Effect started by triggerBonus. It rises above the player by 46 px per 500 ms of its
     * progress.
     */
    private static Sprite scoreSprite;

    /**
     * Forces drawScrollingBackground to repaint the whole cache, and forces renderGame to redraw
     * the scene while a panel is opening. drawView clears it after each frame.
     */
    public static boolean needsRedraw;

    /**
     * Offscreen tile buffer one to two tiles larger than the screen in each direction, used by
     * drawScrollingBackground as a wraparound scroll cache.
     */
    public static Image cachedBackground;
    /**
     * Map-pixel position of the cached tile origin, always at a multiple of 46 after each draw.
     */
    private static int scrollTileX;
    private static int scrollTileY;

    /**
     * Map grid of viewWidthUnits by viewHeightUnits bytes, filled by buildTileMap. The low 7 bits
     * index tileImagesByType, bit 7 adds an edge overlay, and the byte value 1 draws no base tile.
     */
    private static byte[] mapBuffer;

    /**
     * Running sums of stats[0..2] over finished runs, added by finishLevel.
     */
    public static int[] totals;
    public static int totalTime;
    public static int bestCombo;
    /**
     * True while updateStage is loading. update clears it each frame after loading.
     */
    public static boolean busy;

    static {
        // Runs before any method: the buffers are allocated, the screen size is read, and the
        // random seed comes from the clock, so nextRandom sequences differ between launches.
        scratchPos = new int[6];
        panelSize = new int[6];
        screenHeight = Resources.getScreenHeight();
        screenWidth = Resources.getScreenWidth();
        trackMotion = new int[7];
        spriteCache = new Hashtable();
        activeSprites = new Vector();
        randomSeed = (int) System.currentTimeMillis();
    }

    /**
     * Resource ids per segment kind for loadSprite, where -1 leaves a slot empty.
     * initSegmentSprites copies row 2's even entries into its odd ones before any sprite is built.
     */
    private static final int[][] spriteMap = new int[][]{
        {327712, 327699, 589869, 589888, -1, -1},
        {327686, 327713, 589846, 589868, -1, -1},
        {1245195, -1, 655391, -1, -1, -1},
        {655395, 720899, 589845, 589838, -1, -1},
        {-1, -1}
    };

    /**
     * Wrap offset, in tiles, of the cache origin inside cachedBackground. It resets to 0 after
     * wrapping a full cache width or height.
     */
    private static int scrollOffX;
    private static int scrollOffY;

    /**
     * Map width in tiles, set by initMap: at least the screen width in tiles and at least
     * rowWidth.
     */
    private static int viewWidthUnits;

    /**
     * Map height in tiles, set by initMap.
     */
    private static int viewHeightUnits;

    /**
     * Drops the track data, cached images and sprites so the next load starts empty. Digit sprites
     * survive, since they are neither cached nor listed. The earlier stage check wraps values of
     * 100 and more back to 0.
     */
    public static final void resetGame()
    {

        if (stage >= 100) {
            stage = 0;
        }

        titleLines = null;
        hintLines = null;

        reset();
        bannerTimer = 0;
        // cleaning
        tileData = null;
        eventData = null;
        trackSegments = null;

        releaseBackground();

        // Each listed sprite has its timer reset before the list is emptied at the end of this
        // method.
        for (int i = 0; i < activeSprites.size(); ++i) {
            ((Sprite) activeSprites.elementAt(i)).resetTimer();
        }

        spriteCache.clear();

        tileImages = null;

        sideImages = null;
        if (!Sprite.compressed) {
            groupImages = null;
        }
        tileGroups = null;
        tileImagesByType = null;

        segments = null;

        activeSprites.removeAllElements();
    }

    /**
     * Stage 0 makes the next update call start a full reload; the settings are saved first.
     */
    public static final void onRestart()
    {
        stage = 0;
        Settings.save();
    }

    /**
     * Draws the speed bar except on track 45, clipping bar 2 to the filled fraction. It then draws
     * the nitro icon and count once the mode's tips entry equals 2, and on track 45 the distance.
     */
    private static void drawHud(Graphics graphics)
    {
        int[] barRect = hudBars[3].getAnchor(0);
        int half = screenWidth >> 1;
        int barX = barRect[0] + half;
        // The filled width is barW times targetSpeed over segmentLengths[trackId]; barW 100 at
        // half the length gives 50.
        int barW = barRect[2];
        // draw speedometer
        int barEnd = barX + barW * targetSpeed / segmentLengths[trackId];
        if (trackId != 45) {
            hudBars[1].draw(graphics, half, 0);

            // Bar 3 is drawn only once per addSpeed call, because this block clears
            // layoutValues[10] after drawing it.
            graphics.setClip(0, 0, barEnd, screenHeight);
            hudBars[2].draw(graphics, half, 0);
            if (layoutValues[10] == 1) {
                hudBars[3].draw(graphics, half, 0);
                layoutValues[10] = 0;
            }
            // While hudBars[0] plays, its clip may extend past the fill by its own width, but
            // never past the end of the bar.
            if (hudBars[0].playing) {
                graphics.setClip(0, 0, Math.min(barX + barW, barEnd + hudBars[0].getWidth()), screenHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            hudBars[0].draw(graphics, barEnd, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // draw nitro
        byte[] tips = Settings.tips;
        // Uses tips[6] on track 45 and tips[7] on other tracks.
        if (hasNitro() && (
            trackId == 45 && tips[6] == 2
                || trackId != 45 && tips[7] == 2
        )) {
            int[] iconAt = hudBars[3].getAnchor(2);
            hudBars[4].draw(graphics, half + iconAt[0], iconAt[1]);
            int[] countAt = hudBars[3].getAnchor(3);
            // Flags 3: sprite set 1 with frame 11 prefixed. The count is capped at 99.
            drawNumber(
                graphics,
                // clamp to 99
                Math.min(99, layoutValues[9]),
                -1,
                half + countAt[0],
                countAt[1],
                3
            );
        }

        // draw distance
        if (trackId == 45) {
            int[] distanceAt = hudBars[3].getAnchor(1);
            // distance is stored in 1/128 units, so >>7 gives whole points. maxValue 10000 draws
            // five places with leading zeros, up to 99999.
            drawNumber(
                graphics,
                distance >> 7,
                10000,
                half + distanceAt[0],
                distanceAt[1],
                1
            );
        }
    }

    /**
     * Adds a scoring amount to targetSpeed on tracks other than 45 and flags the bar highlight.
     * The amount is split into maxStep chunks of dt/maxStep, which drops the remainder: dt 1000
     * gives maxStep 3 and chunk 333, adding 999.
     */
    private static final void addSpeed(int dt)
    {
        if (trackId != 45) {
            int maxStep = Math.min(Math.max(1, (dt / 2) >> 7), 6);

            int amount = dt / maxStep;

            layoutValues[10] = 1;

            targetSpeed += maxStep * amount;
            clampSpeed(0);
        }
    }

    /**
     * Caps targetSpeed at segmentLengths[trackId], ticks the HUD bars (updateAll skips null
     * slots), and calls setLights when hudBars[0] reports finished.
     */
    private static final void clampSpeed(int dt)
    {
        // limit speed
        targetSpeed = Math.min(targetSpeed, segmentLengths[trackId]);

        updateAll(hudBars, dt);
        if (hudBars[0].finished) {
            setLights(0, true);
        }
    }

    /**
     * Wraps the title prompt (only while titleShown is false) and the nine hint texts to the
     * screen width minus 16 px. The hint array index is the value setTimer stores in
     * layoutValues[5].
     */
    public static final void loadTexts()
    {
        TextStyle style = titleStyle;
        int width = screenWidth - 16;
        if (!titleShown) {
            titleLines = TextBox.wrapText(Resources.getText(50), style, width);
        }

        int[] ids = {
            94, 95, -2, 96, 97, 98, 99, 100, 101
        };

        hintLines = new String[9][]; // 9 messages

        for (int i = 0; i < 9; i++) {
            hintLines[i] = TextBox.wrapText(Resources.getText(ids[i]), style, width);
        }
    }

    /**
     * Performs the loading step for the current stage value, then adds 10. The step that reaches
     * 100 releases resources, builds the map, positions the segments and the camera, and starts
     * either the intro move or direct play.
     */
    private static final void updateStage()
    {
        busy = true;

        InputHandler.reset();

        refreshScreenSize();

        if (stage == 0) {
            updateHints();

            DCTriangle.sendCommand(-1, 1);

            Settings.clearFlags();

            resetGame();
            cooldown = 0;
            bestStreak = 0;
            pendingCount = 0;
            fallDelay = 0;

            eventCounts = new int[7];
            currentSegment = 0;
            fallProgress = 0;

            // Starting swing rate of the segments.
            baseSpeed = 256;

            if (trackId == 45) {
                // trackId 45 scales the base speed by 195/184, the ratio of the swing radii used
                // in swingSegment.
                baseSpeed = baseSpeed * 195 / 184;
            }

            // Stored shifted left 13 bits, so applyEvent's percent scaling keeps a fraction before
            // updatePlayer shifts back to 7 and 4.
            accelStep = (7 << 13);
            brakeStep = (4 << 13);
        } else if (stage == 10) {
            // These arrays must exist before loadTrack runs, because loadTrack marks
            // usedEventKinds while parsing events.
            stats = new int[4];
            usedEventKinds = new boolean[6];

            loadTrack(
                Resources.loadBytes(65536),
                trackId
            );

            // layoutValues[4] holds the active event kind. 5 means no event, the same value
            // applyEvent stores for type 1 rows.
            layoutValues[4] = 5;

            if (trackId != 45) {
                layoutValues[9] = Settings.nitro;
            }
        } else if (stage == 20) {
            int[] ids = {
                393220, 393227, 393228, 393229, 393230, 393231,
                393232
            };

            // trackId 45 picks a random player sprite. Other tracks take the index from
            // Settings.figure, which must stay below 7.
            int pick = trackId == 45 ? nextRandom(ids.length) : Settings.figure;
            player = getSingleSprite(ids[pick]);

            if (trackId != 45) {
                // Figures 0-2, 3-4 and 5-6 each get their own overlay sprite.
                if (pick <= 2) {
                    goalSprite = getSingleSprite(393234);
                } else if (pick <= 4) {
                    goalSprite = getSingleSprite(393235);
                } else {
                    goalSprite = getSingleSprite(393233);
                }
            }
        } else if (stage == 30) {
            // Loads the tile groups loadTrack flagged as used by this track's segments.
            for (int i = 0; i < 9; i++) {
                if (loadedGroups[i]) {
                    loadGroup(i);
                }
            }
        } else if (stage == 40) {
            // layoutValues[3] is 0, 1 or 2, set by loadTrack from the track's group. It picks the
            // border sprites and the side image.
            int track = layoutValues[3];
            if (trackId != 45) {
                int[][] ids = {
                    {393264, 393266},
                    {393269, 393271},
                    {458753, 458755}
                };

                edgeSprites = new Sprite[]{
                    getSingleSprite(ids[track][0]),
                    getSingleSprite(ids[track][1])
                };
            }
            sideImages = new Image[3];
            if (trackId != 45) {
                int[] ids = {393267, 393272, 458756};
                sideImages[track] = Sprite.loadImage(ids[track]);
            }

            // Needs sideImages and the tile groups loaded in the steps before this one. It also
            // drops loadedGroups.
            loadGroupImages();

            initHud();

            ghostSprites = new Sprite[]{
                getSingleSprite(655384),
                getSingleSprite(655385),
                getSingleSprite(655386)
            };
        } else if (stage == 50) {
            initSegmentSprites();
        } else if (stage == 60) {
            hudSprites = new Sprite[]{
                getSingleSprite(589889),
                getSingleSprite(589895),
                getSingleSprite(589896),
                getSingleSprite(655361),
                getSingleSprite(655362),
                getSingleSprite(655365),
                getSingleSprite(655365),
                getSingleSprite(655366),
                getSingleSprite(655368),
                null
            };
            timerSprite = loadSprite(
                new int[]{1507383, 1507384, 1507370, 1507379, 1507382}
            );

            scoreSprite = getSingleSprite(1507385);

            // Marked finished, so update and drawPlayer skip both effects until something restarts
            // them.
            timerSprite.finished = true;
            scoreSprite.finished = true;
        } else if (stage == 70) {
            tileImages = new Image[]{
                Sprite.loadImage(393236),
                Sprite.loadImage(393238)
            };

            landingSprite = loadSprite(
                new int[]{393240, 393246, 393255}
            );

            landingSprite.finished = true;

            menuSprites = new Sprite[]{
                getSingleSprite(458758),
                getSingleSprite(589830)
            };
        } else if (stage == 90) {
            loadTexts();
            int runStart = 0;
            int count = 0;
            int gapStart = 0;
            int gapLen = 0;
            // Settings.boostLevel is capped at 2 and used as the marker count to look for.
            int keep = Math.min(
                Settings.boostLevel,
                2
            );

            // Frames with an anchor split the sprite into runs. The run after the keep-th marker
            // is chosen, and a frame is picked within it by Settings.donePercent(keep) as a
            // percentage.
            for (int i = 0; i < menuSprites[0].frameCount(); i++) {
                menuSprites[0].setFrame(i);
                if (menuSprites[0].getAnchor(0) != null) {
                    if (count == keep) {
                        gapStart = runStart;
                        gapLen = i - gapStart;
                    }
                    runStart = i + 1;
                    ++count;
                }
            }
            // Picks the frame as the run start plus the run length times the percentage; a run
            // starting at frame 4 with length 6 and 50 percent gives frame 7.
            menuSprites[0].setFrame(
                gapStart + (gapLen * Settings.donePercent(keep) / 100)
            );
            // 12 particles
            if (usedEventKinds[0]) {
                // Particles exist only when the track has a kind 0 event at this difficulty, so
                // particle updates and drawing are gated on usedEventKinds[0] or on an active kind
                // 0 event.
                particles = new Sprite[12];
                int pi = 12;

                while (--pi >= 0) {
                    particles[pi] = loadSprite(
                        new int[]{589837, 589837, 589831, 589831}
                    );
                }
            }
        }

        // Collects garbage after each step, so the next step's allocations start with the previous
        // step's temporary data freed.
        System.gc();

        stage += 10;

        // the last stage
        if (stage == 100) {
            // Loading has finished; the loading resources and the tile cache are released before
            // the map is built.
            Resources.release();
            Sprite.tileCache = null;

            initMap(true);

            layoutSegments();

            // A track not yet completed starts with a camera move from the last segment down to
            // segment 0 in phase 5. Otherwise the camera sits on the current segment and play
            // starts at once.
            if (trackId != 45 && !Settings.completedLevels[trackId]) {
                updateCamera(trackSegments.length - 1, 0);
                setPhase(5);
            } else {
                updateCamera(currentSegment, currentSegment);
                setPhase(0);
            }

            // stage is 100 now, so update(0) takes the play path and places the player, the camera
            // and the segments.
            update(0);

            speedBoost = 256;

            resetRun();

            distance = 0;

            DCTriangle.sendCommand(262144, -1);
            DCTriangle.resetTimer();

            busy = false;
        }
    }

    final public static void refreshScreenSize()
    {
        screenWidth = Resources.getScreenWidth();
        screenHeight = Resources.getScreenHeight();
    }

    /**
     * Walks segments upward from the camera's segment, layoutValues[20], and sets firstVisible and
     * lastVisible to the range that overlaps the screen rows below the camera y. It stops at the
     * first miss after a hit. If nothing overlaps, firstVisible stays MAX_VALUE and lastVisible
     * MIN_VALUE, so the callers' loops run zero times.
     */
    private static final void findVisibleRange()
    {
        int ref = layoutValues[14];
        firstVisible = Integer.MAX_VALUE;
        lastVisible = Integer.MIN_VALUE;

        int seg;
        int segH = segmentHeight(seg = layoutValues[20]);
        int segY = segmentY(seg) - segH;

        boolean found = false;

        while (seg < trackSegments.length) {
            // Only the vertical ranges are compared; x and width are fixed at 0 and 1.
            if (rectsOverlap(0, segY, 1, segH, 0, ref, 1, screenHeight)) {
                found = true;
                firstVisible = Math.min(firstVisible, seg);
                if (seg > lastVisible) {
                    lastVisible = seg;
                    reachY = segY;
                }
            } else if (found) {
                break;
            }

            ++seg;

            if (seg == trackSegments.length) {
                break;
            }

            segH = (tileData[trackSegments[seg][0]].length / rowWidth) * 46;
            segY -= segH;
        }
    }

    /**
     * Per-frame step with dt in ms. During loading it runs one updateStage step instead. While a
     * panel grows, only the transition advances. Otherwise it ticks the effects, fall recovery,
     * camera, segments and player in that order, and then opens at most one due tutorial message.
     */
    public static final void update(int dt)
    {
        if (stage < 100) {
            updateStage();
            return;
        }
        busy = false;
        bannerTimer = Math.max(0, bannerTimer - dt);
        if (transitionProgress != 0) {
            bannerTimer = 0;
            advanceTransition(dt);
            return;
        }
        elapsed += DCTriangle.elapsedMs;
        landingSprite.tick(dt);
        landingSprite.progress += dt;
        clampSpeed(dt);
        layoutValues[17] -= dt;
        // Run time counts from the first landing, which sets it to 1, until the player reaches the
        // last segment.
        if (layoutValues[24] != 0 && currentSegment != trackSegments.length - 1) {
            layoutValues[24] += DCTriangle.elapsedMs;
        }
        Sprite current = segments[currentSegment];
        // During a fall, once fallDelay has run out, a third fall ends the run. Otherwise
        // fallProgress grows, and at 800 ms the player is put back standing on the current
        // segment.
        if (player.state == 2) {
            if (fallDelay <= 0) {
                if (stats[3] == 3) {
                    if (trackId == 45) {
                        finishLevel();
                    } else {
                        showMessage(null, 33, null, 1);
                        setPhase(3);
                    }
                } else {
                    fallProgress += dt;
                }
            }
            if (fallProgress >= 800) {
                current.state = 1;
                updateSpriteState(current);
                player.state = 0;
                updatePlayer(0);
                if (trackSegments[currentSegment][4] == 1 && layoutValues[9] == 0) {
                    triggerBonus();
                }
            }
        }
        // While standing, player.progress advances at speedBoost per ms. setSteer reads it as the
        // phase of the swing.
        if (isCurrentIdle(currentSegment)) {
            player.progress += dt * speedBoost;
            setSteer(steerValue, false);
        }
        fallDelay -= dt;
        // Shake strength in ms: the remaining fall delay, or during a kind 2 event up to 500,
        // growing by 500/3 per such event. 500 maps to a random upward offset below 46 px.
        int shake = Math.max(fallDelay, 0);
        if (layoutValues[4] == 2) {
            shake = Math.max(shake, Math.min(eventCounts[2] * 500 / 3, 500));
        }
        scrollOffset = 0;
        if (shake > 0) {
            scrollOffset = -nextRandom(Math.max(2, shake * 46 / 500));
        }
        // The camera moves before the segments update, so findVisibleRange in updateSegments
        // already uses this frame's camera.
        advanceCamera(dt);
        updateAll(hudSprites, dt);
        hudSprites[6].setFrame(0);
        updateSegments(dt);
        // updatePlayer returns the part of dt it did not use, because it stops a sub-step at the
        // jump apex and limits sub-steps to 125 ms. It is therefore called again until the whole
        // frame is used.
        int left = dt;
        while ((left = updatePlayer(left)) != 0) {
        }
        cooldown -= dt;
        gapTimer -= dt;
        // When the combo window runs out, finishRun closes the combo and stores its count in
        // bestStreak.
        if (gapTimer <= 0) {
            finishRun();
        }
        if (!ghostSprites[2].finished) {
            ghostSprites[2].tick(dt);
        }
        shakeTimer += dt;
        layoutValues[6] -= dt;
        if (usedEventKinds[0]) {
            updateParticles(dt);
        }
        if (!timerSprite.finished) {
            timerSprite.tick(dt);
        }
        if (!scoreSprite.finished) {
            scoreSprite.tick(dt);
            scoreSprite.progress += dt;
        }
        // Tutorial messages, each shown once. Each shown message returns, so at most one opens per
        // frame.
        if (phase == 0) {
            if (trackId != 45 && Settings.tipDue(8)) {
                showMessage(null, 53, null, 2);
                return;
            }
            if (trackId == 45 && Settings.tipDue(12)) {
                showMessage(null, 129, null, 2);
                return;
            }
            if (layoutValues[9] != 0) {
                if (trackId == 45) {
                    if (Settings.tipDue(6)) {
                        showMessage(hudBars[4], 103, null, 2);
                        return;
                    }
                } else if (Settings.tipDue(7)) {
                    showMessage(hudBars[4], 102, null, 2);
                }
            }
        }
    }

    /**
     * Advances the player by up to dt ms and returns the unused remainder. State 0 snaps the
     * player to the current segment's standing point. State 2 moves it along a sine arc while
     * fallProgress runs 0-800. State 1 follows the jump arc and, once past the apex, tests for a
     * landing.
     */
    private static int updatePlayer(int dt)
    {
        // groundY is the current segment's bottom plus eight times the player sprite height.
        // Reaching it while descending counts as a missed jump.
        int groundY = segmentY(currentSegment) + (player.getHeight() << 3);
        int remaining = dt;

        if (player.state == 0) {
            placeSegment(currentSegment);
            toWorld(scratchPos[0], scratchPos[1]);
            player.x = scratchPos[0];
            player.y = scratchPos[1];
        } else if (player.state == 2) {
            // Moves the player from groundY at fallProgress 0 to cameraY at 800 with a sine ease.
            // fallProgress 400 gives sine index 32, about 0.71 of the way.
            toWorld(0, groundY
                - (((groundY - cameraY)
                * interpolateSine(
                    (fallProgress << 14) / 800)
                ) >> 10));
            player.y = scratchPos[1];
        } else {
            // Each collision sweep covers at most 125 ms of motion.
            remaining = Math.min(dt, 125);
            int prevY = player.y;
            int prevX = player.x;
            // trackMotion[0] is the start velocity, and gravity adds 10030 per ms over 1000 ms.
            // The apex is where velocity + 10030 * t / 1000 = 0; for example, velocity -3927 gives
            // t = 391 ms.
            int apexT = (trackMotion[0] * -1000) / 10030; // time of the apex
            int startT;
            int endT;

            // A sub-step that crosses the apex ends exactly at it, so the landing test begins
            // right after the apex.
            if ((endT = ((startT = trackMotion[3]) + dt)) >= apexT
                && startT < apexT) {
                remaining = apexT - startT;
            }

            // At 1.6 times the apex time, the camera starts moving back toward currentSegment.
            int halfT = (apexT << 3) / 5;

            if (endT >= halfT && startT < halfT) {
                updateCamera(-1, currentSegment);
            }

            int newT = startT + remaining;
            trackMotion[3] = newT;

            // velocity * time + 1/2 * gravity * time * time
            int offsetY = trackMotion[0] * newT
                + ((10030 * ((newT * newT) / 1000)) >> 1);
            player.y = offsetY + trackMotion[1];

            // trackMotion[4] is the horizontal drift per ms, fixed at takeoff.
            player.x = trackMotion[2] + (trackMotion[4] * newT);

            // Landings are tested only while descending, after the apex.
            if (newT > apexT) {
                int px = player.x;
                int py = player.y;
                int dx = px - prevX;
                int dy = py - prevY;

                findVisibleRange();

                // Tests at least three segments, counting the current one as ahead 0, but none
                // past the last, and on track 45 at most two. ahead counts down, so the farthest
                // segment is tested first and wins.
                int ahead = Math.min(
                    Math.max(3, lastVisible - currentSegment + 1),
                    trackSegments.length - currentSegment
                );

                if (trackId == 45) {
                    ahead = Math.min(ahead, 2);
                }

                while (--ahead >= 0) {
                    int segIdx = currentSegment + ahead;
                    Sprite target = segments[segIdx];

                    int[] landBox = segmentBoxes[target.kind][target.animation][1];

                    placeSprite(target);
                    toWorld(scratchPos[0], scratchPos[1]);

                    int baseX = scratchPos[0];
                    int baseY = scratchPos[1];

                    int[] boxes;
                    // Each box is widened by the sub-step's |dx| and |dy| and moved back when the
                    // motion was positive, so it covers the whole area swept since the previous
                    // position.
                    int length = (boxes = hitBoxes[player.frame]).length;
                    while (length > 0) {
                        scratchPos[3] = boxes[--length] + Math.abs(dy);
                        scratchPos[2] = boxes[--length] + Math.abs(dx);
                        scratchPos[1] = boxes[--length] + py;
                        scratchPos[0] = boxes[--length] + px;

                        if (dy > 0) {
                            scratchPos[1] -= dy;
                        }

                        if (dx > 0) {
                            scratchPos[0] -= dx;
                        }

                        if (rectsOverlap(
                            baseX + landBox[0], baseY + landBox[1],
                            landBox[2], landBox[3],
                            scratchPos[0], scratchPos[1],
                            scratchPos[2], scratchPos[3]
                        )) {
                            placeSegment(segIdx);

                            int hitX = scratchPos[0];
                            int hitY = scratchPos[1];

                            int halfW = landBox[2] >> 1;

                            // Signed horizontal distance of the player from the center of the
                            // landing box, in world units.
                            int offset = px - (baseX + landBox[0] + halfW);

                            // A kind 2 segment bounces when the player lands on the side opposite
                            // to its swing direction.
                            if (target.kind == 2 && (offset >= 0 && target.direction < 0
                                || offset < 0 && target.direction >= 0)
                            ) {
                                bounceSegment(segIdx);
                            }

                            // Off-center distance as a percent of the half width; offset 20480 on
                            // a half width of 40960 gives 50.
                            int offPct = (Math.abs(offset) * 100) / halfW;

                            int newState = 0;
                            // A normal landing is allowed up to 85 percent off center, plus up to
                            // 30 more at full tilt. layoutValues[2] is the track's tilt limit, and
                            // |player.angle| never exceeds it.
                            int limitOff = 85 + Math.abs(player.angle) * 30 / layoutValues[2];
                            int hitKind = 0;
                            int bonusKind = 2;
                            int swing = steerValue;

                            // hitY is the landing point in map pixels. It is converted back to
                            // world units so the player never ends below that point.
                            toWorld(0, hitY);

                            player.y = Math.min(
                                player.y,
                                scratchPos[1]
                            );

                            placePlayerScreen();

                            // trackMotion[5] and [6] keep the pixel gap between the player's drawn
                            // position and the standing point. drawPlayer fades that gap out over
                            // the 400 ms cooldown.
                            trackMotion[5] = scratchPos[0] - hitX;
                            trackMotion[6] = scratchPos[1] - hitY;

                            // layoutValues[17] blocks a new jump for 100 ms after landing.
                            layoutValues[17] = 100;

                            // CHECK NORMAL JUMP
                            if (offPct < limitOff && ahead != 0) {
                                // CHECK PERFECT JUMP
                                if (offPct < (15 + Math.abs(player.angle) * 75 / layoutValues[2])) {
                                    // A perfect landing on any segment but the last opens or
                                    // renews the 6-second combo window, starts the combo animation
                                    // and lowers the swing by 15.
                                    if (segIdx != trackSegments.length - 1) {
                                        gapTimer = 6000;
                                        ghostSprites[2].setAnimation(0, false);
                                        swing = Math.max(swing - 15, 0);
                                        if (Settings.tipDue(1)) {
                                            showMessage(null, 48, null, 2);
                                        }
                                    }
                                    // On tracks other than 45, perfect landings grant one nitro
                                    // when the mode has nitro.
                                    if (hasNitro() && trackId != 45) {
                                        triggerBonus();
                                    }
                                    hitKind = 2;
                                    bonusKind = 3;
                                } else {
                                    // A good landing raises the swing by brakeStep, up to the tilt
                                    // limit.
                                    swing = Math.min(
                                        swing + (brakeStep >> 13),
                                        layoutValues[2]
                                    );
                                    hitKind = 1;
                                    bonusKind = 3;
                                }
                            } else {
                                // Off-center landings, and landings back on the current segment,
                                // raise the swing by accelStep, up to the tilt limit.
                                swing = Math.min(
                                    swing + (accelStep >> 13),
                                    layoutValues[2]
                                );
                            }

                            landingSprite.setAnimation(hitKind, false);
                            landingSprite.x = hitX;
                            landingSprite.y = hitY;
                            landingSprite.progress = 0;

                            // The first landing starts the run timer by setting it to 1.
                            layoutValues[24] = Math.max(layoutValues[24], 1);

                            // Only landings that move the player forward (ahead > 0) count and
                            // score.
                            if (ahead != 0) {
                                stats[hitKind]++;
                                // While the combo window is open, pendingCount grows by the number
                                // of segments passed, and the combo count restarts at the landing
                                // point.
                                if (gapTimer > 0) {
                                    pendingCount += ahead;
                                    ghostSprites[0].x = hitX;
                                    ghostSprites[0].y = hitY;
                                    shakeTimer = 0;
                                }
                                // Raw bonus in 1/128 units: (bonusKind + pendingCount) << 7, times
                                // 2.5 after more than one jump in the flight. A perfect landing
                                // with combo 2 gives (3 + 2) * 128 = 640, or 1600 after a double
                                // jump.
                                int bonusRaw = (bonusKind + pendingCount) << 7;
                                if (layoutValues[8] > 1 && ahead != 0) {
                                    bonusRaw = (bonusRaw * 250) / 100;
                                }

                                // Score in 1/128 units (bonusRaw), scaled by the track's
                                // score percentage.
                                int bonusScore = (bonusRaw * layoutValues[1]) / 100;

                                // Reaching the last segment within the time limit adds 5 percent
                                // of the new total and shows hint 8, with event value 6 in
                                // layoutValues[4].
                                if (trackId != 45 && segIdx == trackSegments.length - 1) {
                                    if (layoutValues[24] < layoutValues[25]) {
                                        bonusScore += ((distance + bonusScore) * 5) / 100;
                                        if (trackId != 45) {
                                            setTimer(8);
                                            layoutValues[4] = 6;
                                        }
                                    }
                                }

                                // The same amount fills the speed bar and adds to the score.
                                addSpeed(bonusScore);

                                distance += bonusScore;

                                // currentSegment advances one step at a time, so applyEvent can
                                // apply the event tied to each segment passed.
                                int passes = ahead;
                                while (--passes >= 0) {
                                    ++currentSegment;

                                    applyEvent();
                                }

                                // At the last segment the swing stops and the soft keys change.
                                if (segIdx == trackSegments.length - 1) {
                                    swing = 0;
                                    updateHints();
                                }
                            }

                            // The camera moves to the segment just landed on.
                            updateCamera(-1, segIdx);

                            // Clears the count of jumps made in this flight, so the next jump
                            // starts from the ground again.
                            layoutValues[8] = 0;

                            if (trackSegments[segIdx][4] == 1 && layoutValues[9] == 0) { // NITRO pickup
                                triggerBonus();
                            }

                            setSteer(swing, true);

                            player.state = 0;
                            cooldown = 400;

                            Sprite landed;
                            (landed = segments[currentSegment]).state = 1;

                            updateSpriteState(landed);

                            if (ahead != 0 && landed.kind == 3) { // picks the position closest to the landing x
                                int landX = landed.x;

                                // Scans 128 swing steps, half a turn starting at 192 or 64
                                // depending on direction, through swingSegment. It then keeps the
                                // step whose x is nearest the landing x. scan * 3200 is exactly
                                // one sine step, because toAngle divides by 3200.
                                int fromPos = 192;
                                if (landed.direction == -1) {
                                    fromPos = 64;
                                }
                                int bestDiff = Integer.MAX_VALUE;
                                int bestPos = -1;
                                int scan = fromPos + 128;
                                while (--scan >= fromPos) {
                                    landed.progress = scan * 3200;
                                    swingSegment(currentSegment, 0, 0);

                                    int absDiff;
                                    if ((absDiff = Math.abs(landX - landed.x)) < bestDiff) {
                                        bestDiff = absDiff;
                                        bestPos = scan;
                                    }
                                }
                                landed.progress = bestPos * 3200;

                                swingSegment(currentSegment, 0, 0);
                            }
                            // Returns 1, so update's loop calls updatePlayer once more with 1 ms,
                            // now in state 0.
                            return 1;
                        }
                    }
                }
                // has passed the ground
                toWorld(0, groundY);
                // Passing below groundY counts a fall. On track 45 the first fall ends the run,
                // because stats[3] is forced to 3.
                if (player.y >= scratchPos[1]) {
                    fallDelay = 500;
                    stats[3]++;

                    if (trackId == 45) {
                        stats[3] = 3;
                    }
                    // The camera and the current segment are evaluated with the shake removed.
                    // With fallProgress 1, updateSegments stores cameraY and player.x for
                    // recovery. fallProgress 2 then starts the 800 ms recovery count in update.
                    int savedOffset = scrollOffset;
                    scrollOffset = 0;
                    advanceCamera(0);
                    fallProgress = 1;
                    updateSegments(0);
                    fallProgress = 2;
                    scrollOffset = savedOffset;
                    advanceCamera(0);
                    player.state = 2; // fading
                    resetRun();
                    updateCamera(-1, currentSegment);
                }
            }
        }
        return (dt - remaining);
    }

    /**
     * World units to map pixels: multiply by 46 and divide by 139264, so 139264 becomes 46.
     */
    private static final void placePlayerScreen()
    {
        scratchPos[0] = (player.x * 46) / 139264;
        scratchPos[1] = (player.y * 46) / 139264;
    }

    /**
     * Map pixels to world units, the inverse of placePlayerScreen. Integer division truncates, so
     * a round trip can differ slightly from the start value.
     */
    private static final void toWorld(int x, int y)
    {
        scratchPos[0] = (x * 139264) / 46;
        scratchPos[1] = (y * 139264) / 46;
    }

    /**
     * Adds one nitro, capped at 99, and restarts the score effect from progress 0.
     */
    private static final void triggerBonus()
    {
        layoutValues[9] = Math.min(layoutValues[9] + 1, 99);
        scoreSprite.setAnimation(0, false);
        scoreSprite.progress = 0;
    }

    /**
     * Shows hint value for 3000 ms. renderGame draws it while layoutValues[6] mod 1000 is 500 or
     * more, giving three blinks.
     */
    private static final void setTimer(int value)
    {
        layoutValues[6] = 3000;
        layoutValues[5] = value;
    }

    private static final boolean applyEvent()
    {
        int length = eventData.length;
        // Searches eventData from the end for a row whose segment byte equals currentSegment, so
        // when rows repeat a segment, the last one wins.
        while (--length >= 0 && currentSegment != (0xff & eventData[length][3])) {
        }
        if (length != -1) {
            byte kind;
            // Type 1 rows become kind 5, which only shows the hint and returns false. Other kinds
            // apply their effect and return true.
            if ((kind = eventData[length][0]) == 1) {
                kind = 5;
            }

            layoutValues[4] = kind;

            setTimer(eventData[length][1]);
            if (kind != 5) {
                int param = 0xff & eventData[length][4];
                int param2 = 0xff & eventData[length][5];
                if (kind == 0) {
                    initParticles(param);
                } else if (kind == 2) {
                    // Kind 2 scales both steer steps by param percent and raises the tilt limit by
                    // 9, up to 32.
                    accelStep = (accelStep * param) / 100;
                    brakeStep = (brakeStep * param) / 100;
                    layoutValues[2] = Math.min(layoutValues[2] + 9, 32);
                } else if (kind == 3) {
                    // Later kind 3 events have less effect: after n earlier ones, the excess over
                    // 100 is divided by n + 1 (at least 1). Param 150 with one earlier event gives
                    // 125.
                    int scaled = param;
                    if (eventCounts[3] > 0) {
                        scaled = 100 + Math.max(1, ((scaled - 100) / (eventCounts[3] + 1)));
                    }
                    baseSpeed = (baseSpeed * scaled) / 100;

                    // Segment animations play at the inverse of the same percent.
                    scaleSprites(scaled);

                    scaled = param2;
                    if (eventCounts[3] > 0) {
                        scaled = 100 + Math.max(1, ((scaled - 100) / (eventCounts[3] + 1)));
                    }
                    speedBoost = (speedBoost * scaled) / 100;
                }
                eventCounts[kind]++;
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the animation speed to 10000 / scale for the first sprite of each kind found, scanning
     * from the end; scale 125 gives 80. Kind 2 skips animation 1, and kind 3 also sets animations
     * 2 and 3.
     */
    private static final void scaleSprites(int scale)
    {
        boolean[] seen = new boolean[4];
        int factor = (10000 / Math.max(1, scale));
        int length = segments.length;
        while (--length >= 0) {
            Sprite spr;
            int kindIdx = (spr = segments[length]).kind;
            if (!seen[kindIdx]) {
                spr.setAnimationSpeed(factor, 0);
                if (kindIdx != 2) {
                    spr.setAnimationSpeed(factor, 1);
                }
                if (kindIdx == 3) {
                    spr.setAnimationSpeed(factor, 2);
                    spr.setAnimationSpeed(factor, 3);
                }
                seen[kindIdx] = true;
            }
        }
    }

    /**
     * Closes the combo window, keeps the larger of bestStreak and the pending count, and stops the
     * combo animation.
     */
    private static final void finishRun()
    {
        gapTimer = 0;
        bestStreak = Math.max(bestStreak, pendingCount);
        pendingCount = 0;
        ghostSprites[2].finished = true;
    }

    /**
     * Nitro is available with any boost level above 0, and always on track 45.
     */
    private static final boolean hasNitro()
    {
        return Settings.boostLevel > 0 || trackId == 45;
    }

    /**
     * Starts a jump from the standing segment, or a mid-air jump that costs one nitro. Nothing
     * happens on the last segment or during the 100 ms lock after a landing.
     */
    private static final void tryStartJump()
    {
        int flag;
        // A mid-air jump also needs the current upward speed, velocity + 10030 * t / 1000, to have
        // fallen to 90 percent of the takeoff velocity. With -3927 that takes about 39 ms.
        if ((flag = layoutValues[8]) != 0) {
            // jump again in the air
            if (
                !hasNitro()
                    || layoutValues[9] == 0 // no remaining nitro
                    || trackMotion[0] + ((10030 * trackMotion[3]) / 1000) < trackMotion[0] * 90 / 100
            ) {
                return;
            }
        }
        if (
            (flag == 0 && isCurrentIdle(currentSegment)
                || flag >= 1)
                && currentSegment != trackSegments.length - 1
                && layoutValues[17] <= 0
        ) {
            // Launch velocity depends on the segment kind. Kind 3 also bounces its segment at
            // takeoff.
            int jumpVel = -3927;
            Sprite seg;
            int kindIdx;
            if ((kindIdx = (seg = segments[currentSegment]).kind) == 1) {
                jumpVel = -4437;
            } else if (kindIdx == 2) {
                jumpVel = -3655;
            } else if (kindIdx == 3) {
                jumpVel = -3740;
                bounceSegment(currentSegment);
            }

            player.state = 1; // JUMPING UP

            // The first jump starts at the segment's jump offset. Later jumps keep the current
            // position, use 90 percent of the velocity and spend one nitro.
            if (layoutValues[8] == 0) {
                int[] jumpOffset = segmentBoxes[seg.kind][seg.animation][0];

                placeSprite(seg);
                toWorld(scratchPos[0], scratchPos[1]);

                player.x = scratchPos[0] + jumpOffset[0];
                player.y = scratchPos[1] + jumpOffset[1];
            } else { // reduce the power of the jump: 90 vs 100
                jumpVel = (jumpVel * 90) / 100;
                layoutValues[9]--;
                timerSprite.setAnimation(
                    angleToFrame(
                        timerSprite.getFrame()
                    ),
                    false
                );
            }
            layoutValues[8]++;
            trackMotion[2] = player.x; // last x
            trackMotion[1] = player.y; // last y
            trackMotion[3] = 0; // time
            trackMotion[0] = jumpVel; // velocity
            resetSprite(seg);
            // Drift comes from the player frame's distance from the middle frame. recip is 2^22 /
            // frames, so accel = (frame - frames/2) * 64 / frames; frame 8 of 10 gives 19, and 19
            // * 5950 >> 8 gives 441.
            int recip = (4194304 / player.frameCount());
            int accel = (-(player.frameCount() >> 1) + player.frame) * recip >> 16;
            trackMotion[4] = (accel * 5950) >> 8;
            // wind from the rain event
            if (layoutValues[4] == 0) {
                // Adds 209 (9 * 5950 >> 8) per kind 0 event so far, signed by the particle
                // direction.
                int bonusAccel = (9 * eventCounts[0]) * 5950 >> 8;

                if (particles[0].direction < 0) {
                    bonusAccel = -bonusAccel;
                }

                trackMotion[4] += bonusAccel;
            }

            // During the jump the camera heads for the next segment.
            updateCamera(-1, currentSegment + 1);

            // The first jump hides the title prompt for good.
            titleShown = true;
        }
    }

    /**
     * Swings every visible segment by dt. With fallProgress 1, only the current segment is
     * evaluated, at an offset of 1300 times its curveLimit (at least 1), to find the recovery
     * spot.
     */
    private static final void updateSegments(int dt)
    {
        findVisibleRange();
        for (int seg = lastVisible; seg >= firstVisible; seg--) {
            if (fallProgress != 1) {
                swingSegment(seg, dt, 0);
            } else if (seg == currentSegment) {
                placeSegment(seg);
                swingSegment(seg, 0, Math.max(1, 1300 * curveLimit(seg)));
                cameraY = scratchPos[1];
                toWorld(scratchPos[0], 0);
                player.x = scratchPos[0];
            }
        }
    }

    private static final void bounceSegment(int segIndex)
    {
        Sprite seg;
        int angle;
        // angle is the swing position in sine steps, 0-255, and rem its place within a quarter.
        int rem = (angle = toAngle((seg = segments[segIndex]).progress) >> 8 & 0xff) & 0x3f;
        int delta;
        // Moves to the angle with the same sine on the other side of the nearest peak, reversing
        // the swing. Angle 10 moves by 107 to 117, and sineTable[117] equals sineTable[10].
        if (angle >= 128 && angle < 192 || angle < 64) {
            delta = (63 - rem << 1) + 1;
        } else {
            delta = (-rem << 1) - 1;
        }
        seg.progress += delta * 3200;
        updateSegments(0);
    }

    /**
     * Converts progress to 1/256 sine steps at 3200 progress per step; 819200 is 256 steps, a full
     * turn.
     */
    private static final int toAngle(int pos)
    {
        return (pos << 8) / 3200;
    }

    /**
     * Sets each segment's y from the map bottom upward: kind 2 at its top edge, other kinds 18 px
     * above their bottom edge.
     */
    private static final void layoutSegments()
    {
        int y = viewHeightUnits * 46;
        int seg = 0;
        while (seg < segments.length) {
            if (segments[seg].kind == 2) {
                segments[seg].y = y - segmentHeight(seg);
            } else {
                segments[seg].y = y - 18;
            }
            y -= segmentHeight(seg++);
        }
    }

    /**
     * Advances (extra 0) or probes (extra nonzero) a segment's swing. progress grows by offset
     * times curveLimit and wraps at 819200, except on the last segment. x is the lane center plus
     * sine times a radius, and direction follows the half of the turn. When probing, placeSegment
     * writes the result into scratchPos and the saved fields are restored.
     */
    private static final void swingSegment(int segIdx, int offset, int extra)
    {
        Sprite seg;
        int kindIdx = (seg = segments[segIdx]).kind;
        int isLast = segIdx == trackSegments.length - 1 ? 1 : 0;
        if (extra == 0) {
            seg.progress += offset * curveLimit(segIdx);
            if (isLast == 0) {
                while (seg.progress < 0) {
                    seg.progress += 819200;
                }
                seg.progress %= 819200;
            }
        }
        int pos = seg.progress + extra;

        int oldX = seg.x;
        int oldY = seg.y;
        int oldAngle = seg.angle;
        int oldDirection = seg.direction;
        int oldFrameOffset = seg.frameOffset;
        int oldFrame = seg.frame;
        int oldFrameTimer = seg.frameTimer;
        int oldAnimation = seg.animation;
        int direction = 1;

        if (isLast != 0) {
            // The last segment stays at its loaded start angle; its progress drives a horizontal
            // slide instead of the swing.
            pos = trackSegments[segIdx][3] * 3200;
        }

        // Swing radius in pixels: 195, or on track 45 184, and 115 for kind 3 segments ahead of
        // the player.
        int scale = 195;
        if (trackId == 45) {
            scale = 184;
            if (segIdx > currentSegment && seg.kind == 3) {
                scale = 115;
            }
        }
        int angle = toAngle(pos);

        // Progress 204800 is 64 sine steps, near the sine peak, so x lies about one radius right
        // of the lane center.
        int x = lanePosition(segIdx)
            + ((interpolateSine(angle) * scale) >> 10);

        if (isLast != 0) {
            // The last segment slides right 46 px per 128000 progress. Once it is a screen width
            // plus its pivot past the camera x, the level finishes.
            x += (seg.progress * 46) / 128000;

            if (currentSegment == segIdx && seg.x - layoutValues[23] >= screenWidth + seg.getPivotX()) {
                // FINISH
                seg.x = x;
                updatePlayer(0);
                finishLevel();
            }
        } else if ((direction = angle & 0xff00) >= 0x4000 && direction < 0xc000) {
            // Direction is -1 for angles in the second and third quarters, where the sine falls
            // and x moves left.
            direction = -1;
        }

        boolean idle = isCurrentIdle(segIdx);
        // Kind 2 eases its tilt by offset toward ten times the player's angle while occupied, and
        // toward 0 otherwise.
        if (kindIdx == 2) {
            int target = 0;
            if (idle) {
                target = player.angle * 10;
            }

            if (seg.angle < target) {
                seg.angle = Math.min(seg.angle + offset, target);
            } else {
                seg.angle = Math.max(seg.angle - offset, target);
            }
        }

        seg.x = x;

        if (idle) {
            seg.state = 1;
        }

        seg.direction = direction;

        // The animation ticks only when updateSpriteState did not just switch it.
        if (!updateSpriteState(seg)) {
            seg.tick(offset);
        }

        // A probe restores every field it changed, so probing does not disturb the segment's drawn
        // state.
        if (extra != 0) {
            placeSegment(segIdx);
            seg.x = oldX;
            seg.y = oldY;
            seg.angle = oldAngle;
            seg.direction = oldDirection;
            seg.frameOffset = oldFrameOffset;
            seg.frame = oldFrame;
            seg.frameTimer = oldFrameTimer;
            seg.animation = oldAnimation;
        }
    }

    /**
     * Returns a score only in phase 6: whole distance points plus the time bonus. Other phases
     * return -1.
     */
    public static final int currentScore()
    {
        if (phase == 6) {
            return (distance >> 7) + remainingBonus();
        }
        return -1;
    }

    /**
     * Two points per whole second under the time limit, given only once the last segment is
     * reached; 12500 ms left gives (12 * 256) >> 7 = 24.
     */
    private static final int remainingBonus()
    {
        if (currentSegment < trackSegments.length - 1) {
            return 0;
        }
        return (Math.max(0, (layoutValues[25] - layoutValues[24])) / 1000 * 256) >> 7;
    }

    /**
     * Builds the results dialog: ten format arguments, a title text id from the highest score
     * threshold met (300 passes 260 and picks 66), and body 58 when the track was finished or 59
     * otherwise.
     */
    private static final void showResults()
    {
        phase = 6;
        DCTriangle.switchState(5, 0);

        int score = currentScore();

        phase = 1;

        // Seconds split into minutes and two single digits for an m:ss display.
        int secs = layoutValues[24] / 1000;
        String[] args = new String[]{
            Integer.toString(score),
            Integer.toString(currentSegment),
            Integer.toString(bestStreak),
            Integer.toString(stats[0]),
            Integer.toString(stats[1]),
            Integer.toString(stats[2]),
            Integer.toString(secs / 60),
            Integer.toString((secs % 60) / 10),
            Integer.toString(secs % 10),
            Integer.toString(remainingBonus())
        };

        int rank = -1;
        int[] ranks = {
            0, 69,
            130, 68,
            190, 67,
            260, 66,
            340, 65,
            450, 64,
            570, 63,
            720, 62,
            900, 61,
            1110, 60
        };

        for (int i = 0; i < ranks.length; i += 2) {
            if (score >= ranks[i]) {
                rank = ranks[i | 1];
            }
        }

        if (currentSegment == trackSegments.length - 1) {
            showDialog(null, rank, 58, args);
        } else {
            showDialog(null, rank, 59, args);
        }

        setPhase(1);
    }

    /**
     * Track 45 shows a closing message (131 at the last segment, 130 otherwise) and enters phase
     * 7, whose panel leads to showResults. Other tracks park the last segment off screen, add the
     * run's stats to totals and report to Settings.
     */
    private static final void finishLevel()
    {
        if (trackId == 45) {
            if (currentSegment == trackSegments.length - 1) {
                showMessage(null, 131, null, 2);
            } else {
                showMessage(null, 130, null, 1);
            }
            setPhase(7);
        } else {
            finishRun();

            // Places the last segment exactly on the finish threshold that swingSegment tests.
            Sprite last;
            (last = segments[trackSegments.length - 1]).x = screenWidth + last.getPivotX()
                + layoutValues[23];

            totals[0] = totals[0] + stats[0];
            totals[1] = totals[1] + stats[1];
            totals[2] = totals[2] + stats[2];
            bestCombo = Math.max(bestCombo, bestStreak);
            totalTime += elapsed;
            reportResults();
        }
    }

    private static final void setLights(int lightIdx, boolean on)
    {
        hudBars[0].setAnimation(lightIdx, on);
        hudBars[2].setAnimation(0, true);
        hudBars[1].setAnimation(0, true);
    }

    /**
     * Sets the swing amplitude to target, clamped to the tilt limit, and derives player.angle from
     * player.progress as a triangle wave with period four times the amplitude. With snap and a
     * changed amplitude, progress moves to the phase of the new wave whose angle is nearest the
     * current one. The frame then follows the angle.
     */
    private static final void setSteer(int target, boolean snap)
    {
        int period;
        // phase = |period * (progress >> 8) / 2900| mod period; period 40 and progress 725000 give
        // 40 * 2832 / 2900 = 39.
        int phaseIdx = Math.abs(
            (period = Math.max(steerValue << 2, 1))
                * (player.progress >> 8)
                / 2900)
            % period;
        int clamped = Math.max(
            Math.min(target, layoutValues[2]),
            -layoutValues[2]
        );

        if (snap && clamped != steerValue) {
            int bestDiff = Integer.MAX_VALUE;
            int bestIdx;

            // Searches one quarter of the new wave, starting at the old phase's quarter number
            // scaled to the new amplitude.
            for (int k = bestIdx = phaseIdx / Math.max(steerValue, 1)
                * clamped;
                 k < bestIdx + clamped; ++k) {
                int absDiff;
                if ((absDiff = Math.abs(player.angle - steerCurve(clamped, k))) < bestDiff) {
                    bestDiff = absDiff;
                    phaseIdx = k;
                }
            }
            period = Math.max(clamped << 2, 1);
            // Turns the chosen phase back into progress, the inverse of the phase formula.
            player.progress = ((phaseIdx * 2900) << 8) / period;
        }

        int newPhase = (Math.abs(period * (player.progress >> 8) / 2900)
            % period);

        steerValue = clamped;
        player.angle = steerCurve(steerValue, newPhase);

        player.setFrame(angleToFrame(player.frameCount()));
    }

    // triangle wave over [0, 4 * lim), ranging in [-lim, lim]
    private static int steerCurve(int lim, int pos)
    {

        // With lim 10, pos 15 gives 5 and pos 35 gives -5.
        if (pos >= lim) {
            if (pos >= lim * 3) {
                pos = -lim + (pos - lim * 3);
            } else {
                pos = lim - (pos - lim);
            }
        }
        return Math.max(-lim, Math.min(pos, lim));
    }

    /**
     * Maps player.angle from -32..32 to a frame index; angle 0 with 13 frames gives 32 * 13 / 65 =
     * 6, the middle frame.
     */
    private final static int angleToFrame(int frames)
    {
        return (player.angle + 32) * frames / 65;
    }

    /**
     * The animation index is 2 for state 0, plus 1 for a non-negative direction, giving 0-3.
     * Returns true when the animation had to change.
     */
    private static final boolean updateSpriteState(Sprite spr)
    {
        int state = 0;
        if (spr.state == 0) {
            state = 2;
        }

        if (spr.direction >= 0) {
            state |= 1;
        }
        if (state != spr.animation) {
            spr.setAnimation(state, true);
            return true;
        }
        return false;
    }

    /**
     * Draws the dialog frame: two outlines, each unit pixels thick, separated by a border-wide
     * gap; a solid inner fill; striped edges on all four sides; and a one-unit shadow along the
     * right and bottom.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h)
    {
        int border = borderWidth();
        int unit = scaleUnit();

        // draw border
        graphics.setColor(3609876);
        drawOutline(graphics, x, y, w, h, unit);
        graphics.setColor(7627092);
        int inset = unit + border;
        drawOutline(graphics, x + inset, y + inset, w - (inset << 1),
            h - (inset << 1), unit);
        int inner = inset + unit;
        graphics.setColor(16777215);
        graphics.fillRect(x + inner, y + inner,
            w - (inner << 1), h - (inner << 1));
        int borderTwice = border << 1;
        int rightX = x + w - borderTwice - unit;
        int leftX = x + unit;
        int topY = y + unit;
        drawStripe(graphics, leftX, topY, rightX, true);
        drawStripe(graphics, leftX, y + (h - unit) - border, rightX, true);
        int bottomY = y + h - borderTwice - unit;
        drawStripe(graphics, leftX, topY, bottomY, false);
        drawStripe(graphics, x + (w - unit) - border, topY, bottomY, false);
        graphics.setColor(1313804);
        // draw shadow
        graphics.fillRect(x + unit, y + h,
            w - unit, unit);
        graphics.fillRect(x + w, y + unit,
            unit, h);
    }

    public static final void drawView(Graphics graphics)
    {

        if (transitionProgress > 1) {
            // While opening, the frame grows with transitionProgress over 500, so 250 draws it at
            // half size. The text appears only at 500.
            int w = (panelSize[0] * transitionProgress) / 500;
            int h = (panelSize[1] * transitionProgress) / 500;
            drawFrame(
                graphics,
                (screenWidth - w) >> 1,
                (screenHeight - h) >> 1, w, h
            );
            // if it is the last step render the final state of the panel
            if (transitionProgress == 500) {
                int tx = (screenWidth - textPanel.width) >> 1;
                int ty = (screenHeight
                    - textPanel.height) >> 1;
                textPanel.draw(graphics, tx, ty);
            }
        } else if (bannerTimer > 0) {
            int w = panelSize[0];
            // While closing, the frame keeps its width and its height shrinks with bannerTimer
            // over 300.
            int h = (panelSize[1] * bannerTimer) / 300;
            drawFrame(
                graphics,
                (screenWidth - w) >> 1,
                (screenHeight - h) >> 1, w, h
            );
        }

        needsRedraw = false;
    }

    /**
     * Draws a striped edge from x (or y) up to the absolute coordinate len. It draws an end cap
     * two borders long, then three-unit segments separated by blocks four borders long in three
     * rotating colors, and a closing cap. The clip keeps the last block from passing len.
     */
    private static final void drawStripe(Graphics graphics,
                                         int x, int y,
                                         int len, boolean horizontal)
    {
        int border = borderWidth();
        int unit = scaleUnit();
        int twice = border << 2;
        graphics.setColor(3303851);

        int half = border << 1;

        if (horizontal) {
            graphics.setClip(x, y, len - x, border);
            graphics.fillRect(x, y, half, border);
            x += half;
        } else {
            graphics.setClip(x, y, border, len - y);
            graphics.fillRect(x, y, border, half);
            y += half;
        }

        int colorIdx = -1;
        int step = unit * 3;

        while (true) {
            drawStripeSegment(graphics, x, y, horizontal);
            if (horizontal) {
                if ((x += step) >= len) {
                    break;
                }
            } else {
                if ((y += step) >= len) {
                    break;
                }
            }

            if (++colorIdx == 0) {
                graphics.setColor(13666586);
            } else if (colorIdx == 1) {
                graphics.setColor(1800226);
            } else {
                graphics.setColor(8337178);
                colorIdx = -1;
            }

            if (horizontal) {
                graphics.fillRect(x, y, twice, border);
                x += twice;
            } else {
                graphics.fillRect(x, y, border, twice);
                y += twice;
            }
        }

        // The full-screen clip is restored before the closing cap, which lies at len, outside the
        // stripe's clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(3303851);
        if (horizontal) {
            graphics.fillRect(len, y, half, border);
        } else {
            graphics.fillRect(x, len, border, half);
        }
    }

    /**
     * Three unit-long cells, the middle one in a different color.
     */
    private static final void drawStripeSegment(Graphics graphics, int x, int y, boolean horizontal)
    {
        int border = borderWidth();
        int unit = scaleUnit();
        int i = 3;
        while (--i >= 0) {
            graphics.setColor(3421235);
            if (i == 1) {
                graphics.setColor(16578523);
            }
            if (horizontal) {
                graphics.fillRect(x, y, unit, border);
                x += unit;
            } else {
                graphics.fillRect(x, y, border, unit);
                y += unit;
            }
        }
    }

    /**
     * Draws steps nested rectangles, each one pixel inside the last, giving an outline steps
     * pixels thick.
     */
    private static final void drawOutline(Graphics graphics,
                                          int x, int y, int w, int h, int steps)
    {
        while (--steps >= 0) {
            graphics.drawRect(x++, y++, w - 1, h - 1);
            w -= 2;
            h -= 2;
        }
    }

    /**
     * Shows loading progress before stage 100. Afterwards, when no panel is opening or a redraw is
     * forced, it draws the tiles, the track 45 steps or the band background, the segments,
     * effects, borders, particles, prompts and HUD. The dialog overlay is drawn last in every
     * case.
     */
    public static final void renderGame(Graphics graphics)
    {
        if (stage < 100) {

            DCTriangle.drawBackground(graphics, true);
            TextBox.drawProgress(graphics, stage, false);
            return;
        }

        if (transitionProgress == 0 || needsRedraw) {
            int camY = layoutValues[14];
            int camX;
            // Background coordinates are shifted by layoutValues[18] and [19], the offsets
            // updateLap applied when it rebuilt the map.
            int bgX = (camX = layoutValues[23]) - layoutValues[18];
            int bgY = camY + layoutValues[19];

            if (cachedBackground != null) {
                drawScrollingBackground(
                    graphics, bgX, bgY
                );
            } else {
                // Without a cache, tiles are drawn straight from mapBuffer starting at the partly
                // hidden first tile; bgX 100 gives offX -8 and tile column 2.
                int offX = -(bgX % 46);
                int endX;
                if ((endX = screenWidth - offX) % 46 != 0) {
                    endX += 46;
                }

                int offY = -(bgY % 46);
                int endY;
                if ((endY = screenHeight - offY) % 46 != 0) {
                    endY += 46;
                }
                drawGrass(
                    offX, offY,
                    bgX / 46,
                    bgY / 46,
                    endX / 46,
                    endY / 46,
                    graphics);
            }
            // Track 45 draws a grass strip for each 92 px row band up the screen, clipped on the
            // right at sy.
            if (trackId == 45) {
                int segIdx;
                int baseX = segmentX(
                    segIdx = layoutValues[20]
                ) + (460
                    - screenWidth);

                // sy starts as the screen width minus 460, minus the camera's offset from the base
                // x of the camera segment.
                int sy = screenWidth - 460
                    - (layoutValues[23] - baseX);
                int sxEnd = sy - 92;
                int rowY = segmentY(segIdx)
                    - layoutValues[14];
                int hLeft = segmentHeight(segIdx);
                int rowCount = 0;

                // Each band up the screen widens the strip by 46 px. When a segment's height is
                // used up, sy jumps ahead by the tiles still missing from that segment's
                // three-tile step.
                for (
                    int rr = rowY - 92;
                    rr > -92; rr -= 92) {
                    drawGrassStrip(graphics,
                        rr,
                        sy, 92, screenHeight);

                    sy += 46;
                    rowCount++;
                    hLeft -= 92;
                    if (hLeft == 0) {
                        segIdx++;

                        if (segIdx < trackSegments.length) {
                            hLeft = segmentHeight(segIdx);
                            sy += ((3 - rowCount) * 46);
                            rowCount = 0;
                        } else {
                            // Past the last segment, the strip covers the full width.
                            hLeft = 92;
                            sy = screenWidth;
                        }
                    }

                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                int rowIdx = layoutValues[20];

                int stripeY = rowY
                    - tileImages[0].getHeight();
                int parity = (baseX / 46) - 2;

                // Draws two edge images per segment at its top, skipping the first when the
                // previous segment's height is 276. parity advances by three per segment, matching
                // the three-tile step.
                do {
                    if (rowIdx == 0 || segmentHeight(rowIdx - 1) != 276) {
                        graphics.drawImage(
                            tileImages[parity & 1],
                            sxEnd,
                            stripeY,
                            Graphics.TOP
                                | Graphics.LEFT);
                    }
                    parity++;
                    sxEnd += 46;
                    graphics.drawImage(
                        tileImages[parity & 1],
                        sxEnd,
                        stripeY,
                        Graphics.TOP
                            | Graphics.LEFT);
                    parity += 2;
                    sxEnd += 92;
                } while ((stripeY -= segmentHeight(rowIdx++)) > -tileImages[0].getHeight()
                    && rowIdx < trackSegments.length);

            } else {
                int grassH;
                // Other tracks fill the area above the last segment with the band background, up
                // to the screen height.
                if ((grassH = segmentY(trackSegments.length - 1) - 46 - layoutValues[14]) > 0) {
                    drawGrassStrip(graphics, 0,
                        screenWidth,
                        Math.min(screenHeight, grassH), grassH);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }

            drawSegments(graphics);

            if (!landingSprite.finished) {
                landingSprite.draw(graphics,
                    landingSprite.x - camX,
                    landingSprite.y - camY);
            }

            // The frame goes from 0 toward the last as gapTimer falls from 6000; 10 frames at 3000
            // ms give frame 5.
            if (gapTimer > 0) {
                int frames = ghostSprites[1].frameCount();
                ghostSprites[1].setFrame(Math.min(
                    frames - 1, frames - (gapTimer * frames / 6000)));
                placePlayerScreen();
                drawSpriteRotated(graphics,
                    ghostSprites[1],
                    scratchPos[0] - camX,
                    scratchPos[1] - camY,
                    player.angle
                );
                if (!ghostSprites[2].finished) {
                    ghostSprites[2].draw(graphics,
                        ghostSprites[0].x - camX,
                        ghostSprites[0].y - camY
                    );
                }
            }

            if (trackId != 45) {
                drawBackdrop(graphics);
            }

            if (phase == 0) {
                if (usedEventKinds[0]) {
                    drawParticles(graphics);
                }
                // The combo count shows for the first 800 ms after a combo landing, and only when
                // more than one segment is pending.
                if (shakeTimer > 0 && shakeTimer < 800 && pendingCount > 1) {
                    drawScore(graphics,
                        ghostSprites[0].x - camX,
                        ghostSprites[0].y - camY
                    );
                }
            }

            if (phase == 0) {
                TextStyle style = titleStyle;
                if (!titleShown) {
                    // The title blinks: it is visible during the second half of each second of
                    // elapsed.
                    if (elapsed % 1000 >= 500) {
                        drawLines(graphics,
                            titleLines,
                            0, screenHeight, style
                        );
                    }
                } else if (layoutValues[6] > 0
                    && layoutValues[5] != 20
                    && layoutValues[6] % 1000 >= 500) {
                    // DISPLAY HINTS
                    drawLines(graphics,
                        hintLines[layoutValues[5]],
                        0, screenHeight, style);
                }
            }

            placePlayerScreen();
            drawHud(graphics);
        }
        drawView(graphics);
    }

    /**
     * Centers the block of lines vertically within top to top + height, and each line horizontally
     * on the screen.
     */
    public static final void drawLines(Graphics graphics, String[] lines, int top, int height, TextStyle style)
    {
        int count = lines.length;
        int lineH = style.lineHeight();
        int y0 = top + ((height - (lineH * count)) >> 1);
        while (--count >= 0) {
            style.drawString(
                graphics, lines[count],
                screenWidth >> 1,
                y0 + (count * lineH),
                Graphics.TOP | Graphics.HCENTER
            );
        }
    }

    /**
     * Draws the player at its map pixel position minus the camera, still shifted toward the
     * landing gap during cooldown. The fall overlays follow, rotated with the player, then any
     * active effects.
     */
    private static final void drawPlayer(Graphics graphics)
    {
        int camX = layoutValues[23];
        int camY = layoutValues[14];
        placePlayerScreen();
        int px = scratchPos[0] - camX;
        int py = scratchPos[1] - camY;
        if (cooldown > 0) { // landing offset
            // The offset shrinks linearly from the full gap at cooldown 400 to 0; a 20 px gap at
            // cooldown 100 gives 5.
            px += (trackMotion[5] * cooldown) / 400;
            py += (trackMotion[6] * cooldown) / 400;
        }
        player.draw(graphics, px, py);
        if (stats[3] > 0 && trackId != 45) {
            goalSprite.setFrame(0);
            drawSpriteRotated(graphics, goalSprite, px, py, player.angle);
            if (stats[3] > 1) {
                goalSprite.setFrame(1);
                drawSpriteRotated(graphics, goalSprite, px, py, player.angle);
            }
        }
        if (!timerSprite.finished) {
            timerSprite.draw(graphics, px, py);
        }
        if (!scoreSprite.finished) {
            // The score effect rises 46 px per 500 ms of its progress.
            scoreSprite.draw(graphics, px, py - (scoreSprite.progress * 46 / 500));
        }
    }

    // draws the line list of the sprite's current frame rotated by angle
    private static final void drawSpriteRotated(Graphics graphics,
                                                Sprite spr,
                                                int x, int y,
                                                int angle)
    {
        // sin and cos are scaled by 46/34, so the rotated lines are also enlarged by that ratio.
        int sin = (sineValue(angle) * 46) / 34;
        int cos = (cosineValue(angle) * 46) / 34;

        short[] data = spr.getData();

        // Frame data: the entry at frameOffset counts 5-short header entries to skip, then a line
        // count follows. Each line record has seven shorts: one not read here, the color's high
        // and low halves, and the two end points relative to the pivot.
        int idx = spr.frameOffset + (data[spr.frameOffset] * 5);
        idx++;
        int count = data[idx];

        while (--count >= 0) {
            idx += 2;

            int hi = data[idx] << 16;
            idx++;
            graphics.setColor(hi | data[idx] & 0xffff);

            int cx = spr.getPivotX();
            int cy = spr.getPivotY();

            idx++;
            int x1 = data[idx] - cx;
            idx++;
            int y1 = data[idx] - cy;
            idx++;
            int x2 = data[idx] - cx;
            idx++;
            int y2 = data[idx] - cy;

            graphics.drawLine(x + (((x1 * cos) - (y1 * sin)) >> 10),
                y + (((y1 * cos) + (x1 * sin)) >> 10),
                x + (((x2 * cos) - (y2 * sin)) >> 10),
                y + (((y2 * cos) + (x2 * sin)) >> 10)
            );
        }
    }

    /**
     * Center x of a segment's swing. On track 45 it is the segment's column base (138 px per
     * segment) plus 276, or plus 207 for kind 3 segments ahead. With the radii in swingSegment,
     * both put the leftmost reach at base + 92. Other tracks use the map center, e.g. 345 for 15
     * tiles.
     */
    private final static int lanePosition(int segIndex)
    {
        if (trackId == 45) {
            int laneX = (viewWidthUnits - 13 - 12)
                * 46 + (segIndex * 138);

            if (segIndex > currentSegment && segments[segIndex].kind == 3) {
                // 322 - 115 minus the 115 radius leaves the same left reach as 460 - 184 - 184.
                return laneX + 322 - 115;
            }

            return laneX + 460 - 184;
        }

        return (viewWidthUnits * 46) >> 1;
    }

    /**
     * Range of segment indexes on screen, and in reachY the top y of the highest one, as set by
     * findVisibleRange.
     */
    private static int firstVisible;
    private static int lastVisible;
    private static int reachY;

    /**
     * Draws the visible segments from the highest down, so lower segments overlap higher ones. A
     * standing player is drawn together with its segment: before it, or after it for kind 3. A
     * jumping or falling player is drawn after all segments.
     */
    private static final void drawSegments(Graphics graphics)
    {
        findVisibleRange();

        int camY = layoutValues[14];
        int camX = layoutValues[23];
        boolean showPlayerFirst = player.state == 0;

        int seg;

        for (seg = lastVisible; seg >= firstVisible; --seg) {
            Sprite spr;

            int kind;

            // Kind 2 segments are drawn in two passes, around the standing player.
            if ((kind = (spr = segments[seg]).kind) == 2) {
                drawCar(graphics, spr, true);
            }

            boolean isThree = kind == 3;

            if (showPlayerFirst && (seg == currentSegment) && !isThree) {
                drawPlayer(graphics);
            }

            if (kind == 2) {
                drawCar(graphics, spr, false);
            } else {
                int py;
                int px = spr.x - camX;
                py = spr.y - camY;

                // Occupied kind 0 and 1 segments first draw the hudSprites entry chosen by kind
                // and direction, then take the frame that matches the player's tilt.
                if (spr.state == 1 && (kind == 0 || kind == 1)) {
                    int idx = 1;
                    if (kind == 0) {
                        if (spr.direction < 0) {
                            idx = 0;
                        }
                    } else {
                        idx = 3;
                        if (spr.direction < 0) {
                            idx = 2;
                        }
                    }
                    if (hudSprites[idx].isVisible(graphics, px, py)) {
                        hudSprites[idx].draw(graphics, px, py);
                    }
                    spr.setFrame(angleToFrame(spr.frameCount()));
                }
                if (spr.isVisible(graphics, px, py)) {
                    spr.draw(graphics, px, py);
                }
            }

            if (seg == currentSegment && showPlayerFirst && isThree) {
                drawPlayer(graphics);
            }

            Sprite marker = null;

            // Segment 1 and the last segment show hudSprites[8] unless the player stands on them.
            // Other segments show the nitro icon while their flag is set and the player is not
            // standing on them.
            if (!(seg == 1 || seg == trackSegments.length - 1)
                || seg == currentSegment) {
                if (trackSegments[seg][4] == 1 && !isCurrentIdle(seg)) {
                    marker = hudBars[4];
                }
            } else {
                marker = hudSprites[8];
            }
            if (marker != null) {
                placeSprite(spr);
                int[] anchor = spr.getAnchor(0);
                // The marker is drawn 46 px above the segment's anchor point.
                marker.draw(graphics,
                    scratchPos[0] + anchor[0] - camX,
                    scratchPos[1] + anchor[1] - camY - 46
                );
            }
        }
        if (!showPlayerFirst) {
            drawPlayer(graphics);
        }
    }

    /**
     * Tiles image over a w by h area from x, y, in whole images only, so the last row and column
     * may extend past the area.
     */
    public static final void drawTiles(Graphics graphics,
                                       Image image,
                                       int x, int y,
                                       int w, int h)
    {
        int endX = w + x;
        int tx;
        int imgW = image.getWidth();
        int endY = h + y;
        while (y < endY) {
            tx = x;
            while (tx < endX) {
                graphics.drawImage(image, tx, y,
                    Graphics.TOP | Graphics.LEFT);
                tx += imgW;
            }

            y += image.getHeight();
        }
    }

    /**
     * Draws the border columns on both sides of a 506 px center strip, starting at the last
     * segment and going down the screen, then fills the space outside with side-image tiles. When
     * the camera is below endSeg, its distance from endSeg counts double.
     */
    private static final void drawBackdrop(Graphics graphics)
    {
        int endSeg = segmentY(trackSegments.length - 1);

        int edgeH = edgeSprites[0].getHeight();

        int xLeft;
        int xRight = (xLeft = (screenWidth - 506) >> 1) + 506;

        int camY;
        if ((camY = layoutValues[14]) > endSeg) {
            camY = endSeg + ((camY - endSeg) << 1);
        }

        int offY = endSeg - camY;

        int yStart = offY;
        int yPos = offY;

        if (offY < 0) {
            // Skips whole sprite heights that start above the screen; offY -250 with 100 px
            // sprites starts at -50.
            yPos += ((-yPos / edgeH)) * edgeH;
        }

        // vertical
        while (yPos < screenHeight) {
            edgeSprites[0].draw(graphics, xLeft, yPos);
            edgeSprites[1].draw(graphics, xRight, yPos);
            yPos += edgeH;
        }

        if (xLeft > 0 || xRight < screenWidth - 1) {

            int wSide;
            int wAlign;

            // The side fill width is rounded up to whole 46 px tiles, so 50 becomes 92.
            if ((wAlign = ((wSide = Math.max(
                xLeft, (screenWidth - 1) - xRight)) / 46) * 46) != wSide) {
                wAlign += 46;
            }

            int yDraw = yStart;
            if (yStart < 0) {
                yDraw += (-yDraw / 46) * 46;
            }
            int hAlign;
            int hRaw;
            if ((hAlign = ((hRaw = screenHeight - yDraw) / 46) * 46) != hRaw) {
                hAlign += 46;
            }

            Image image = sideImages[layoutValues[3]];

            drawTiles(graphics,
                image,
                xLeft - wAlign,
                yDraw,
                wAlign, hAlign
            );
            drawTiles(graphics,
                image,
                xRight, yDraw, wAlign, hAlign
            );
        }
    }

    /**
     * Score in 1/128 points. It also measures track progress against segmentLengths in
     * computeBoostLevel.
     */
    private static int distance;
    private static int bestStreak;

    /**
     * Speed bar fill, raised by scoring amounts and capped at segmentLengths[trackId].
     */
    public static int targetSpeed;
    private static Sprite[] hudBars;
    /**
     * Landing counts by hit kind (0 off-center, 1 good, 2 perfect); slot 3 counts falls.
     */
    public static int[] stats;
    /**
     * Milliseconds before fall recovery starts. update also uses it as the shake strength.
     */
    private static int fallDelay;
    private static int scrollOffset;
    /**
     * Set to 1 only while updateSegments samples the recovery position, then counts the recovery
     * ms from 2 up to 800.
     */
    private static int fallProgress;

    /**
     * hudBars slots: 0 is the bar fill-edge effect; 1 and 2 are the bar images, null on track 45;
     * 3 is the layout sprite whose anchors place the bar, distance, icon and count; 4 is the nitro
     * icon, null without nitro.
     */
    private static final void initHud()
    {
        targetSpeed = 0;
        int isPlayer = trackId != 45 ? 1 : 0;
        hudBars = new Sprite[]{
            loadSprite(new int[]{1114123, 1179656}),
            isPlayer != 0 ? getSingleSprite(1114128) : null,
            isPlayer != 0 ? getSingleSprite(1114134) : null,
            getSingleSprite(1114135),
            hasNitro() ? getSingleSprite(1507380) : null
        };
    }

    /**
     * Tile groups 0-8 needed by the track, flagged by loadTrack and dropped by loadGroupImages.
     */
    private static boolean[] loadedGroups;
    private static Image[] groupImages;
    private static Image[][] tileGroups;
    private static Image[] tileImagesByType;

    /**
     * Flattens the group tiles into tileImagesByType at index group * 5 + tile. A mapBuffer byte
     * of trackSegments[1] * 5 + tile value then picks its image. Slot 2 first takes the side
     * image.
     */
    private static final void loadGroupImages()
    {
        tileImagesByType = new Image[46];
        tileImagesByType[2] = sideImages[layoutValues[3]];

        for (int g = 0; g < 9; g++) {
            if (loadedGroups[g]) {
                int base = g * 5;
                int k = 0;
                while (k < tileGroups[g].length) {
                    tileImagesByType[base++] = tileGroups[g][k++];
                }
            }
        }
        loadedGroups = null;
    }

    /**
     * Draws a kind 2 segment in one of two passes. The front pass draws hudSprites[7] at the
     * offset point, one of hudSprites[4..6] at the segment position, and two bars joining their
     * anchors. The other pass draws the segment sprite at the offset point.
     */
    private static final void drawCar(Graphics graphics, Sprite car, boolean front)
    {
        int camX = layoutValues[23];
        int camY = layoutValues[14];
        setPositionFromSprite(car);
        int sx = scratchPos[0] - camX;
        int sy = scratchPos[1] - camY;
        if (front) {
            int cx = car.x - camX;
            int cy = car.y - camY;

            Sprite wheel = hudSprites[6];
            if (car.state == 1) {
                wheel = hudSprites[4];
                if (car.direction > 0) {
                    wheel = hudSprites[5];
                }
            }

            int[] leftAnchor = wheel.getAnchor(2);
            int lx = cx + leftAnchor[0];
            int ly = cy + leftAnchor[1];

            int[] rightAnchor = wheel.getAnchor(1);
            int rx = cx + rightAnchor[0];
            int ry = cy + rightAnchor[1];

            Sprite body;
            if ((body = hudSprites[7]).isVisible(graphics, sx, sy)) {
                body.draw(graphics, sx, sy);
            }

            int[] bodyAnchor1 = body.getAnchor(2);
            int bx1 = sx + bodyAnchor1[0];
            int by1 = sy + bodyAnchor1[1];

            int[] bodyAnchor2 = body.getAnchor(3);
            int bx2 = sx + bodyAnchor2[0];
            int by2 = sy + bodyAnchor2[1];

            drawBar(rx, ry, bx1, by1, graphics);
            drawBar(lx, ly, bx2, by2, graphics);

            if (wheel.isVisible(graphics, cx, cy)) {
                wheel.draw(graphics, cx, cy);
            }
        } else if (car.isVisible(graphics, sx, sy)) {
            car.draw(graphics, sx, sy);
        }
    }

    /**
     * Draws one line in a first color, then screenWidth/176 more lines in a second color, each
     * shifted one pixel right; a 352 px screen adds 2.
     */
    private static final void drawBar(int x1, int y1, int x2, int y2, Graphics graphics)
    {
        int w = screenWidth / 176;
        int left = x1 - (w >> 1);
        int right = x2 - (w >> 1);
        graphics.setColor(0);
        graphics.drawLine(left, y1, right, y2);
        graphics.setColor(4465152);
        while (--w >= 0) {
            left++;
            right++;
            graphics.drawLine(left, y1, right, y2);
        }
    }

    /**
     * Milliseconds left in the combo window, 6000 after each perfect landing.
     */
    private static int gapTimer;
    /**
     * Segments passed during the open combo window.
     */
    private static int pendingCount;
    /**
     * Milliseconds since the last combo landing. From 800 on, the combo count is hidden.
     */
    private static int shakeTimer;

    private static boolean[] usedEventKinds;
    /**
     * Number of applied events per kind. The counts reduce later kind 3 effects and set the rain
     * drift and particle count.
     */
    private static int[] eventCounts;
    private static String[][] hintLines;

    /**
     * Opens a dialog with an optional sprite and a body text, without a title.
     */
    public static final void showMessage(Sprite msgSprite, int bodyId, String[] args, int arg2)
    {
        showDialog(msgSprite, -1, bodyId, args);
    }

    /**
     * Does nothing while a panel is opening or open. Otherwise it builds the text box from an
     * optional sprite line, title and formatted body, sizes the frame to about 90 percent of the
     * width and 80 percent of the height minus a reserved band, and starts the opening at 1.
     */
    public static final void showDialog(Sprite msgSprite, int titleId, int bodyId, String[] args)
    {
        if (transitionProgress != 0) {
            return;
        }
        bannerTimer = 0;
        DCTriangle.clearKeys();
        textPanel = new TextBox();
        textPanel.setLayout(2, 3, 3);
        textPanel.setStyle(bodyStyle);
        messageArgs = args;
        int lineIdx = 0;
        messageSprite = msgSprite;
        if (messageSprite != null) {
            ++lineIdx;
            textPanel.addItem(0, 1, "\\n", msgSprite, -1);
        }
        panelSize[2] = titleId;
        if (titleId != -1) {
            textPanel.addItem(lineIdx++, 1, Resources.getText(titleId), (Image[]) null, -1);
        }
        panelSize[3] = bodyId;
        if (bodyId != -1) {
            String text = Resources.getText(bodyId);
            if (args != null) {
                text = Resources.formatText(text, args);
            }
            textPanel.addItem(lineIdx, 1, text, (Image[]) null, -1);
        }
        int border = borderWidth();
        int unit = scaleUnit();
        // 90% of the screen
        panelSize[0] = fitPanelSize(
            screenWidth * 90 / 100
        );

        // Reserves at least 208 px, or two font lines if that is more.
        int maxH = Math.max(
            Resources.getFontHeight() << 1,
            208
        );
        panelSize[1] = fitPanelSize(
            (screenHeight * 80 / 100) - maxH
        );

        // The text area leaves one border and two units on each side.
        int pad = (border + (unit << 1)) << 1;
        textPanel.setSize(panelSize[0] - pad,
            panelSize[1] - pad);
        transitionProgress = Math.max(1, transitionProgress);
        textPanel.open();
        needsRedraw = true;
        // Starts with no pending command.
        setBannerTimer(-1);
        Resources.release();
        DCTriangle.resetTimer();
    }

    public static final void setBannerTimer(int value)
    {
        panelSize[5] = value;
    }

    /**
     * Rounds target down to a whole number of stripe periods (four borders plus three units) plus
     * two units. With border 2 and unit 1 the period is 11, and target 200 gives 16 * 11 + 11 + 2
     * = 189.
     */
    private static final int fitPanelSize(int target)
    {
        int border = borderWidth();
        int unit = scaleUnit();
        int step = (border << 2) + (unit * 3);
        return (
            (((((target - (unit * 3))
                - step) / step) * step) + step)
                + (unit << 1)
            );
    }

    /**
     * Closes any panel and starts the 300 ms closing banner.
     */
    public static final void reset()
    {
        transitionProgress = 0;
        textPanel = null;
        messageArgs = null;
        bannerTimer = 300;
        messageSprite = null;
        setBannerTimer(-1);
        needsRedraw = true;
    }

    private static int randomSeed;

    /**
     * One 88th of the shorter screen side, at least 1; 240 gives 2.
     */
    private static int borderWidth()
    {
        return Math.max(Math.min(screenHeight, screenWidth) / 88, 1);
    }

    /**
     * One 176th of the shorter screen side, at least 1; 240 gives 1.
     */
    private static final int scaleUnit()
    {
        return Math.max(Math.min(screenHeight, screenWidth) / 176, 1);
    }

    /**
     * Cuts a tile group into tiles. Uncompressed images are loaded and copied into 46 px cells.
     * Compressed data gives a data id in its header; the 16-bit width and height are read, and
     * each 23 px cell is converted by Sprite.transformTile into an image.
     */
    private static final void loadGroup(int index)
    {
        int offset = 0;
        int firstId = (new int[]{
            1376261, 1376263, 1310725, 1310727, 1310729, 1310731, 1310733,
            1376257, 1376259, -1, -1, -1, -1, -1, -1, -1
        })[index];
        if (tileGroups == null) {
            tileGroups = new Image[9][];
        }
        if (!Sprite.compressed) {
            groupImages = new Image[9];
            Image image = Sprite.loadImage(firstId);
            groupImages[index] = image;
            tileGroups[index] = new Image[(image.getWidth() / 46)
                * (image.getHeight() / 46)];
            for (int ty = 0; ty < image.getHeight(); ty += 46) {
                for (int tx = 0; tx < image.getWidth(); tx += 46) {
                    tileGroups[index][offset] = Image.createImage(46, 46);
                    tileGroups[index][offset].getGraphics().drawImage(
                        image,
                        -tx, -ty,
                        Graphics.TOP | Graphics.LEFT
                    );
                    ++offset;
                }
            }
        } else {
            byte[] header;
            // The data id is the big-endian int in header bytes 1-4, and header byte 5 selects the
            // palette.
            int dataLen = (header = Resources.loadBytes(firstId))[1] << 24
                | header[2] << 16 | header[3] << 8 | header[4] & 0xff;
            int[] palette = Sprite.palettes[header[5] & 0x7ff];
            byte[] pixels;
            int tw = (pixels = Resources.loadBytes(dataLen))[0] << 8
                | pixels[1] & 0xff;
            int th = pixels[2] << 8 | pixels[3] & 0xff;
            tileGroups[index] = new Image[(tw / 23) * (th / 23)];

            byte[] tileBuf = new byte[23 * 23];
            for (int ty = 0; ty < th; ty += 23) {
                for (int tx = 0; tx < tw; tx += 23) {
                    int row = 23;
                    while (--row >= 0) {
                        // Copies the cell row by row from pixel data that begins after a 12-byte
                        // header.
                        System.arraycopy(pixels, 12 + (ty + row) * tw + tx, tileBuf, row * 23, 23);
                    }
                    byte[] png = Sprite.transformTile(palette, tileBuf, 23, 23, -1, 0, 0, 2);
                    tileGroups[index][offset] = Image.createImage(png, 0, png.length);
                    ++offset;
                }
            }
        }
    }

    /**
     * Ticks each sprite by dt from last to first, skipping null slots.
     */
    public static final void updateAll(Sprite[] sprites, int dt)
    {
        int length = sprites.length;
        while (--length >= 0) {
            if (sprites[length] != null) {
                sprites[length].tick(dt);
            }
        }
    }

    /**
     * Input. Action 0 is a key press and action 3 a pointer event. Key 5 or soft key type 0 is the
     * main action, and type 2 the second.
     */
    final public static void onKey(int keyCode, int action)
    {
        if (stage >= 100) {
            int keyAction = Resources.actionOf(keyCode);
            boolean isMain = action == 0 && keyAction == Canvas.KEY_NUM5;
            boolean isSecond = false;
            if (action == 3) {
                int softKeyType = Resources.softKeyType(keyCode);
                isMain |= softKeyType == 0;
                isSecond = softKeyType == 2;
            }

            // Once the panel is fully open, keys go to the text box, and the main or second action
            // closes it and acts according to the phase. While it is still opening, the main
            // action completes it at once.
            if (transitionProgress != 0) {
                if (transitionProgress == 500) {
                    textPanel.handleKey(keyCode, action);
                    if (isMain || isSecond) {
                        Settings.recordResult();

                        reset();
                        // Phase 7, the track 45 closing message, leads on to the results dialog.
                        if (phase == 7) {

                            showResults();
                            return;
                        }
                        if (phase == 1) {
                            if (isMain) {
                                onRestart();
                            } else {
                                DCTriangle.openScreen(3);
                            }
                        } else if (phase == 3) {
                            if (isSecond) {
                                Settings.resultState = 4;
                                Settings.save();
                                DCTriangle.stateRequest = 1;
                            } else {
                                onRestart();
                            }
                        } else {
                            updateHints();
                        }
                    }
                } else if (isMain) {
                    advanceTransition(500);
                }
            } else if (phase == 0) {
                if (isMain) {

                    // On the last segment the main action advances its swing by 65535 ms, starting
                    // the finish slide.
                    if (currentSegment == trackSegments.length - 1) {
                        updateSegments(65535);
                    } else {
                        tryStartJump();
                    }
                } else if (isSecond) {
                    DCTriangle.returnToMenu();
                } else if (DCTriangle.secretUnlocked
                    && action == 0) {
                    // With DCTriangle.secretUnlocked, star and pound either finish the track at
                    // once at full or half length, or on track 45 skip segments or add distance.
                    if (trackId != 45) {
                        if (keyAction == Canvas.KEY_STAR) {
                            targetSpeed = segmentLengths[trackId];
                        } else if (keyAction == Canvas.KEY_POUND) {
                            targetSpeed = segmentLengths[trackId] >> 1; // 50%
                        } else {
                            return;
                        }
                        distance = targetSpeed;
                        finishLevel();
                    } else {
                        if (keyAction == Canvas.KEY_STAR) {
                            // Skips up to 10 segments, stopping before the last, and applies each
                            // segment's event and lap update.
                            int min = Math.min(
                                trackSegments.length - 1,
                                currentSegment + 10
                            );

                            for (int seg = currentSegment; seg < min; seg++) {
                                ++currentSegment;
                                applyEvent();
                                updateLap();
                            }
                            layoutValues[20] = currentSegment;
                            needsRedraw = true;
                            updateCamera(currentSegment, currentSegment);
                        } else if (keyAction == Canvas.KEY_POUND) {
                            // 12800 is 100 points in 1/128 units.
                            distance += 12800;
                        }
                    }
                }
            } else if (phase == 5) {
                if (isMain) {
                    // skip the intro camera move
                    advanceCamera(16777215);
                }
            }
        }
    }

    // draws the "x" plus combo count and returns its width
    final private static int drawScore(Graphics graphics, int x, int y)
    {
        int total = 0;
        Sprite digitSprite = ghostSprites[0];
        int digits = 10;
        int shown;
        // Two digit places from 10 on; the count is capped at 99.
        if ((shown = Math.min(pendingCount, 99)) >= 10) {
            digits = 100;
        }

        // Scale in 1/256 units, starting at 1385 and shrinking to 0 over 800 ms; 400 ms gives 693.
        int scale0 = 1385 - (shakeTimer * 1385 / 800);

        // A call with null graphics only measures, and the result centers the number on x.
        if (graphics != null) {
            // Red and green stay at 255 while blue falls from 255 to 0 as shakeTimer reaches 800.
            int fade = (800 - shakeTimer);
            int cr = (255 * (shakeTimer) + 255 * (fade));
            int cg = (255 * (shakeTimer) + 255 * (fade));
            int cb = (0 * (shakeTimer) + 255 * (fade));

            graphics.setColor(((cr / 800) << 16)
                | ((cg / 800) << 8)
                | (cb / 800)
            );

            // center
            x -= drawScore(null, 0, 0) >> 1;
            y -= digitSprite.getHeight() * scale0 >> 8 >> 1;
        }

        int first = 1;

        do {
            int runW = 0;
            int digit = shown / digits;
            shown -= (digit * digits);

            // digits starts one place above the highest digit, so the first place is always 0 and
            // is replaced by frame 10, the x sign.
            if (first != 0) {
                digit = 10;
                first = 0;
            }
            digitSprite.setFrame(digit);

            short[] data = digitSprite.getData();

            int gy = y - digitSprite.getPivotY();
            int idx = digitSprite.frameOffset
                + (data[digitSprite.frameOffset] * 5);
            idx++;
            int count = data[idx];

            while (--count >= 0) {
                idx += 3;
                idx++;
                short x1 = data[idx];
                idx++;
                short y1 = data[idx];
                idx++;
                // Rectangles scale by scale0/256, and the widest right edge sets how far the next
                // glyph advances.
                int rw = ((x1 + data[idx]) * scale0) >> 8;
                idx++;
                int rh = ((y1 + data[idx]) * scale0) >> 8;
                int rx = (x1 * scale0) >> 8;
                runW = Math.max(runW, rw);
                if (graphics != null) {
                    int ry = (y1 * scale0) >> 8;
                    graphics.fillRect(x + rx, gy + ry, rw - rx, rh - ry);
                }
            }

            int adv = runW + (scale0 >> 8);
            x += adv;
            total += adv;

        } while ((digits /= 10) > 0);

        return total - (scale0 >> 13);
    }

    /**
     * Sets the soft key labels. A fully open panel gets keys by phase; the intro and the last
     * segment share one label, and normal play gets another.
     */
    private static void updateHints()
    {
        Resources.clearSoftKeys();

        if (stage >= 100) {
            if (transitionProgress != 0) {
                if (transitionProgress == 500) {
                    if (phase == 3) {
                        Resources.showSoftKey(2, 0);
                        Resources.showSoftKey(7, 0);
                    } else if (phase == 1) {
                        Resources.showSoftKey(23, 0);
                        Resources.showSoftKey(13, 0);
                    } else {
                        Resources.showSoftKey(1, 0);
                    }
                }
            } else {
                if (phase == 5) {
                    Resources.showSoftKey(14, 0);
                } else if (phase == 0) {
                    if (currentSegment == trackSegments.length - 1) {
                        Resources.showSoftKey(14, 0);
                    } else {
                        Resources.showSoftKey(9, 0);
                    }
                }
            }
        }
    }

    private static Sprite[] particles;
    private static Sprite landingSprite;

    /**
     * Resets elapsed so phase timing restarts, forces a redraw and refreshes the soft keys.
     */
    private static final void setPhase(int newPhase)
    {
        elapsed = 0;
        phase = newPhase;

        needsRedraw = true;
        updateHints();
    }

    /**
     * Starts the 12 particles for a kind 0 event: side 0 moves them left, any other value right.
     * Positions are 13-bit fixed point, spread 500 apart outside the 0-2000 span. Speeds grow with
     * the index from 1 to about 1.8 position units per ms.
     */
    private static final void initParticles(int side)
    {
        int dir;
        if (side == 0) {
            dir = -1;
        } else {
            dir = 1;
        }
        particles[0].direction = dir;
        int p = 12;
        while (--p >= 0) {
            int anim = p & 1;
            particles[p].y = nextRandom(screenHeight);
            particles[p].progress = 2000 + p * 500;
            if (dir == 1) {
                particles[p].progress = -p * 500;
                anim += 2;
            }
            particles[p].setAnimation(anim, true);
            particles[p].tick(p * 500);
            // state holds the speed: 8192 + p * 8192 / 12, in 1/8192 position units per ms.
            particles[p].state = 8192 + p * 8192 / 12;
            particles[p].progress <<= 13;
        }
        updateParticles(0);
    }

    /**
     * Moves each particle along its progress and maps positions 0-2000 to x from 0 to the screen
     * width plus the widest particle.
     */
    private static final void updateParticles(int dt)
    {
        int dir = particles[0].direction;
        int maxW = 0;
        int n = 12;
        while (--n >= 0) {
            maxW = Math.max(maxW, particles[n].getWidth());
        }
        int span = screenWidth + maxW;
        int p = 12;
        while (--p >= 0) {
            particles[p].tick(dt);
            int pos = particles[p].progress >> 13;
            particles[p].progress += dt * particles[p].state * dir;
            boolean wrapped = false;
            // While the rain event is active, particles leaving the span wrap to the other side
            // with a new random y. Afterward they are held outside the span, where drawParticles
            // skips them.
            if (layoutValues[4] == 0) {
                if (dir == 1 && pos > 2000) {
                    for (; pos > 2000; pos -= 2000) {
                    }
                    wrapped = true;
                } else if (dir == -1 && pos < 0) {
                    for (; pos < 0; pos += 2000) {
                    }
                    wrapped = true;
                }
            } else {
                wrapped = !(pos >= 0 && pos <= 2000);
            }
            if (wrapped) {
                particles[p].y = nextRandom(screenHeight);
                particles[p].progress = pos << 13;
            }
            // Position 1000 puts a particle halfway across the span.
            particles[p].x = span * pos / 2000;
        }
    }

    /**
     * Shows six particles per kind 0 event so far, up to 12, only inside the span. Each rises 138
     * px across the span in its direction of travel.
     */
    private static final void drawParticles(Graphics graphics)
    {
        int dir = particles[0].direction;
        int p = Math.min(12, 12 * eventCounts[0] / 2);
        while (--p >= 0) {
            int pos;
            if ((pos = particles[p].progress >> 13) >= 0 && pos < 2000) {
                int dy = -138 * pos / 2000;
                if (dir == -1) {
                    dy = -138 - dy;
                }
                particles[p].draw(graphics, particles[p].x, particles[p].y + dy);
            }
        }
    }

    /**
     * Track 45 only: every fourth segment change re-centers the map on the current segment.
     * layoutValues[11] counts the changes and serves as the first segment buildTileMap lays out.
     */
    private static final void updateLap()
    {
        if (trackId == 45) {
            layoutValues[11]++;
            if (layoutValues[11] % 4 == 0) {
                // Pixel offsets of the new map origin: three tiles per segment in x, and the
                // heights of all earlier segments in y; segment 8 gives x 1104.
                layoutValues[18] = currentSegment * 3 * 46;
                layoutValues[19] = 0;

                int seg = currentSegment;
                while (--seg >= 0) {
                    layoutValues[19] += segmentHeight(seg);
                }

                buildTileMap();
                needsRedraw = true;
            }
        }
    }

    /**
     * Milliseconds of landing settle, 400 after each landing, during which the drawn player eases
     * onto its spot.
     */
    private static int cooldown;
    /**
     * Slots: 0 is the jump velocity, 1 the start y, 2 the start x, 3 the ms in flight, 4 the x
     * drift per ms, and 5-6 the landing gap in pixels.
     */
    private static int[] trackMotion;

    /**
     * Masks angle to 0-255, so any int, including a negative one, indexes the table.
     */
    final public static int sineValue(int angle)
    {
        return sineTable[angle & 0xff];
    }

    /**
     * t is in 1/256 sine steps; adjacent entries are blended linearly, so 0x2080 mixes entries 32
     * and 33 equally.
     */
    final public static int interpolateSine(int t)
    {
        int frac = t & 0xff;
        int idx;
        return sineValue((idx = t >> 8) + 1) * frac + sineValue(idx) * (256 - frac) >> 8;
    }

    /**
     * Cosine is the sine a quarter turn, 64 steps, ahead.
     */
    public static final int cosineValue(int angle)
    {
        return sineTable[(angle + 64) & 0xff];
    }

    /**
     * single builds a cached, listed sprite; otherwise a fresh uncached one.
     */
    final public static Sprite getSprite(int id, boolean single)
    {
        if (single) {
            return getSingleSprite(id);
        }
        return loadSpriteNoCache(id);
    }

    final public static Sprite getSingleSprite(int id)
    {
        return loadSprite(new int[]{id});
    }

    /**
     * Builds one sprite from several resource ids. Data arrays are shared through spriteCache, and
     * -1 leaves a null slot.
     */
    final public static Sprite loadSprite(int[] ids)
    {
        short[][] data = new short[ids.length][];
        for (int i = 0; i < data.length; i++) {
            if (ids[i] != -1) {
                Integer key = new Integer(ids[i]);
                data[i] = (short[]) spriteCache.get(key);
                if (data[i] == null) {
                    data[i] = Sprite.loadShorts(ids[i]);
                    spriteCache.put(key, data[i]);
                }
            }
        }
        Sprite spr = new Sprite(data, true);
        activeSprites.addElement(spr);
        return spr;
    }

    final public static Sprite loadSpriteNoCache(int id)
    {
        return new Sprite(Sprite.loadFrames(new int[]{id}), true);
    }

    /**
     * Writes segment tiles into mapBuffer from the bottom row up, starting at segment
     * layoutValues[11] and column baseX. Each segment is copied from the last row of its tileData
     * block upward. On track 45 each next segment shifts three columns right, and the walk stops
     * at the map top or when the next step would pass the right edge. Other tracks fill the rows
     * above with 1.
     */
    private static final void buildTileMap()
    {
        int baseX = (viewWidthUnits - 11) >> 1;
        if (trackId == 45) {
            baseX = viewWidthUnits - 13 - 12;
        }
        int idx = (mapBuffer.length - viewWidthUnits) + baseX;
        int rows = trackSegments.length;
        int seg = layoutValues[11];
        loop_seg:
        while (seg < rows) {
            byte[] data;

            int rem = (data = tileData[trackSegments[seg][0]]).length - rowWidth;
            int col = 0;
            int tileBase = trackSegments[seg++][1] * 5;

            while (true) {
                if (rem < 0) {
                    if (trackId == 45) {
                        // On track 45 the map ends once the next three-column step would pass the
                        // right edge.
                        if (idx % viewWidthUnits + 3 >= viewWidthUnits) {
                            break loop_seg;
                        }
                        idx += 3;
                    }
                    continue loop_seg;
                }
                int cellCount = Math.min(
                    viewWidthUnits - idx % viewWidthUnits,
                    rowWidth
                );
                int cell = cellCount;
                while (--cell >= 0) {
                    mapBuffer[idx + cell] = (byte) (tileBase + data[rem + cell]);
                }

                // Bit 7 marks the bottom row of each segment except the last, or of every segment
                // on track 45; drawGrass overlays an edge image there.
                if (col == 0 && (trackId == 45 || seg < rows)) {
                    cell = cellCount;

                    while (--cell >= 0) {
                        mapBuffer[idx + cell] |= (1 << 7);
                    }
                }

                // The last segment's bottom row gets tile 0 across the margin on both sides of the
                // 11-column block.
                if (trackId != 45 && seg == rows && col == 0) {
                    int margin = baseX;
                    while (--margin >= 0) {
                        mapBuffer[idx - 1 - margin] = 0;
                        mapBuffer[idx + 11 + margin] = 0;
                    }
                }

                ++col;

                idx -= viewWidthUnits;
                if (idx < 0) {
                    break loop_seg;
                }
                rem -= rowWidth;
            }
        }
        // Fills every row from the top down to the row just above the last one written.
        if (trackId != 45 && idx >= 0) {
            int fill = (idx / viewWidthUnits + 1) * viewWidthUnits;
            while (--fill >= 0) {
                mapBuffer[fill] = 1;
            }
        }
    }

    /**
     * Allocates the background cache once, sized to the screen plus one or two tiles each way;
     * width 240 gives 240/46 + 1 = 6, plus 1 for the remainder, 7 tiles. With full, it also sizes
     * mapBuffer, fills it with the base byte and builds the map.
     */
    public static final void initMap(boolean full)
    {
        int tilesW = screenWidth / 46 + 1;
        if (screenWidth % 46 != 0) {
            ++tilesW;
        }
        int tilesH = screenHeight / 46 + 1;
        if (screenHeight % 46 != 0) {
            ++tilesH;
        }
        if (cachedBackground == null) {
            cachedBackground = Image.createImage(
                tilesW * 46,
                tilesH * 46
            );
            System.gc();
        }

        needsRedraw = true;

        if (full) {
            if (trackId == 45) {
                tilesW += 15;
                // Track 45 height: twice the screen in four-tile blocks plus 5 blocks, plus one
                // when screenHeight has a remainder. Height 320 gives 3 + 5 + 1 = 9 blocks, 36
                // tiles.
                viewHeightUnits = (screenHeight << 1) / (4 * 46) + 5;
                if (screenHeight % (4 * 46) != 0) {
                    ++viewHeightUnits;
                }
                viewHeightUnits *= 4;
            } else {
                viewHeightUnits = screenHeight / 46 + 1;
                int length = trackSegments.length;
                while (--length >= 0) {
                    viewHeightUnits += segmentHeight(length) / 46;
                }
            }

            viewWidthUnits = Math.max(tilesW, rowWidth);

            if (trackId != 45) {
                // Keeps viewWidthUnits - rowWidth even, so the centered 11-column block starts on
                // a whole tile in both segmentX and buildTileMap.
                if ((viewWidthUnits - rowWidth & 1) == 1) {
                    ++viewWidthUnits;
                }
            }

            mapBuffer = new byte[viewWidthUnits * viewHeightUnits];

            // Base byte 1 draws nothing; 2 draws the side image in slot 2.
            int fill = trackId == 45 ? 1 : 2;
            int length = mapBuffer.length;
            while (--length >= 0) {
                mapBuffer[length] = (byte) fill;
            }
            buildTileMap();
        }
    }

    /**
     * Draws a cols by rows window of mapBuffer, starting at tile (col, row), to pixel (x, y), cut
     * at the map edges. The byte 1 draws no base tile, and bit 7 overlays an edge image by column
     * parity, bottom-aligned with the tile.
     */
    private static final void drawGrass(int x, int y, int col, int row, int cols, int rows, Graphics graphics)
    {
        int w = Math.min(cols, viewWidthUnits - col);
        int h = Math.min(rows, viewHeightUnits - row);
        int idx = col + (row * viewWidthUnits);
        int yStart = y + 46
            - tileImages[0].getHeight();

        while (--h >= 0) {
            int xx = x;
            int c = col;
            int end = idx + w;
            while (idx < end) {
                byte tile;
                if ((tile = mapBuffer[idx++]) != 1) {
                    graphics.drawImage(
                        tileImagesByType[tile & 127],
                        xx,
                        y,
                        Graphics.TOP | Graphics.LEFT
                    );
                }

                if ((tile & 128) != 0) {
                    graphics.drawImage(
                        tileImages[c & 1],
                        xx,
                        yStart,
                        Graphics.TOP | Graphics.LEFT
                    );
                }

                ++c;
                xx += 46;
            }
            idx += viewWidthUnits - w;
            y += 46;
            yStart += 46;
        }
    }

    /**
     * As used here, x is the strip's top y, y its right edge, w its height, and h a reference y
     * for the bands. The strip is trimmed to the screen height and clipped. It is filled with
     * stacked 377 px palette bands and shaped seams between them, then a 138 px row and a row of
     * edge sprites.
     */
    private static final void drawGrassStrip(Graphics graphics,
                                             int x, int y,
                                             int w, int h)
    {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (x + w > screenHeight) {
            w = screenHeight - x;
        }
        if (y <= 0 || w <= 0 || x >= screenHeight) {
            return;
        }
        int clipW = Math.min(y, screenWidth);
        graphics.setClip(0, x, clipW, w);
        int stripeH = 377;
        // On track 45 the bands move by about a fifth of the camera's distance from its lowest
        // position, so they scroll slower than the map.
        if (trackId == 45) {
            stripeH = (viewHeightUnits * 46)
                - screenHeight
                - (layoutValues[14] - scrollOffset);
        }

        int y1 = (h - 138) + (stripeH * 51 >> 8);
        int y2 = (h - 377) + (stripeH * 50 >> 8);
        Sprite band;
        short[] data = (band = menuSprites[1]).getData();
        int pass = 2;
        while (--pass >= 0) {
            int bandIdx = 0;
            boolean alt = pass == 0;
            int yy = y2;
            // Bands step up 377 px from y2 until above the clip. Pass 1 fills solid bands. Pass 0
            // draws each seam in the average of two band colors, using menuSprites[1]'s rectangles
            // centered on the screen plus side fills at its anchors.
            while (yy > x - 377) {
                if (!alt && rectsOverlap(0, yy, clipW, 377,
                    0, x, clipW, w)
                    || alt && rectsOverlap(0, yy - 46, clipW, 92,
                    0, x, clipW, w)) {
                    int color = colorPalette[Math.min(
                        bandIdx, colorPalette.length - 1)];
                    if (alt) {
                        // average with the next band's color
                        int next = colorPalette[Math.min(
                            bandIdx + 1, colorPalette.length - 1)];
                        // Averages each color channel separately; channel values 200 and 100 give
                        // 150.
                        color = (
                            ((color >> 16)
                                + (next >> 16)
                                >> 1) << 16
                            | (((color >> 8)
                            & 255) + ((next >> 8) & 255) >> 1) << 8
                                | ((color & 255) + (next & 255)) >> 1);
                    }

                    graphics.setColor(color);

                    if (!alt) {
                        graphics.fillRect(0, yy, clipW, 377);
                    } else {

                        int bx = (screenWidth >> 1) - band.getPivotX();
                        int by = yy - band.getPivotY();
                        int pi = band.frameOffset + (data[band.frameOffset] * 5);
                        int pc;

                        pi++;
                        pc = data[pi];
                        while (--pc >= 0) {
                            int rx;
                            int ry;
                            pi += 3;
                            pi++;
                            rx = bx + data[pi];
                            pi++;
                            ry = by + data[pi];
                            pi++;
                            short rw = data[pi];
                            pi++;

                            graphics.fillRect(rx, ry, rw, data[pi]);
                        }
                        int half = screenWidth >> 1;
                        int[] leftEdge = band.getAnchor(1);
                        graphics.fillRect(0, yy + leftEdge[1],
                            half + leftEdge[0],
                            leftEdge[3]
                        );
                        int[] rightEdge = band.getAnchor(0);
                        int rightX = half + rightEdge[0];
                        graphics.fillRect(rightX, yy + rightEdge[1],
                            screenWidth - rightX,
                            rightEdge[3]
                        );
                    }
                }
                ++bandIdx;
                yy -= 377;
            }
        }

        if (rectsOverlap(0, y1, clipW, 138, 0, x, clipW, w)) {
            graphics.setColor(15381385);
            graphics.fillRect(0, y1, clipW, 138);
        }

        Sprite edge;

        if ((edge = menuSprites[0]).isVisible(graphics, 0, y1)) {
            int ew = edge.getWidth();
            int ex;
            // center and left
            for (
                ex = (screenWidth - ew) >> 1; ex > 0; ex -= ew) {
            }
            // Starts at or left of 0 and tiles the edge sprite rightward across the screen.
            while (ex < screenWidth) {
                edge.draw(graphics, ex, y1);
                ex += ew;
            }
        }
    }

    /**
     * Keeps cachedBackground as a wraparound cache of the map. With needsRedraw it is repainted at
     * the tile containing x, y. Otherwise each tile column or row crossed since the last call is
     * drawn into the cache slot being reused, tracked by scrollOffX and scrollOffY. The cache is
     * then drawn up to four times so its wrapped parts line up on screen.
     */
    private static final void drawScrollingBackground(
        Graphics graphics,
        int x,
        int y
    )
    {
        int width = cachedBackground.getWidth();
        int height = cachedBackground.getHeight();

        if (needsRedraw) {
            scrollTileX = x / 46;
            scrollTileY = y / 46;

            scrollOffX = 0;
            scrollOffY = 0;

            drawGrass(
                0, 0,
                scrollTileX,
                scrollTileY,
                cachedBackground.getWidth() / 46,
                cachedBackground.getHeight() / 46,
                cachedBackground.getGraphics()
            );

            scrollTileX *= 46;
            scrollTileY *= 46;
        } else {
            Graphics bg = cachedBackground.getGraphics();
            int dx = x - scrollTileX;
            int dy = y - scrollTileY;
            // scrollTileX stays at or left of x. Moving right needs one column per full 46 px;
            // moving left needs one more, so dx -10 repaints one column.
            int colSteps = Math.abs(dx) / 46;
            if (dx < 0) {
                colSteps++;
            }
            while (--colSteps >= 0) {
                int dstX;
                int srcX;
                if (dx >= 46) {
                    dstX = scrollTileX + width;
                    srcX = scrollOffX * 46;
                    scrollTileX += 46;
                    if (scrollOffX < 0) {
                        srcX += width;
                    }
                    scrollOffX++;
                } else {
                    srcX = (scrollOffX * 46) - 46;
                    scrollTileX -= 46;
                    if (scrollOffX <= 0) {
                        srcX += width;
                    }
                    scrollOffX--;
                    dstX = scrollTileX;
                }

                // The offset wraps to 0 after a full cache width.
                if (Math.abs(scrollOffX * 46) == width) {
                    scrollOffX = 0;
                }

                // A new column is split at the wrap row: the part below the wrap first, then the
                // part above it.
                int dstY = scrollTileY;
                int srcH;
                if ((srcH = scrollOffY * 46) < 0) {
                    dstY -= srcH;
                    srcH += height;
                } else if (srcH > 0) {
                    dstY += height - srcH;
                } else {
                    srcH = height;
                }

                drawGrass(srcX, 0,
                    dstX / 46,
                    dstY / 46,
                    1, srcH / 46, bg
                );
                if (srcH < height) {
                    drawGrass(srcX, srcH,
                        dstX / 46, scrollTileY / 46, 1, (height - srcH) / 46, bg
                    );
                }
            }

            int rowSteps = Math.abs(dy) / 46;
            if (dy < 0) {
                rowSteps++;
            }
            while (--rowSteps >= 0) {
                int dstY;
                int srcY;
                if (dy >= 46) {
                    dstY = scrollTileY + height;
                    srcY = scrollOffY * 46;
                    scrollTileY += 46;
                    if (scrollOffY < 0) {
                        srcY += height;
                    }
                    scrollOffY++;
                } else {
                    srcY = (scrollOffY * 46) - 46;
                    scrollTileY -= 46;
                    if (scrollOffY <= 0) {
                        srcY += height;
                    }
                    scrollOffY--;
                    dstY = scrollTileY;
                }
                if (Math.abs(scrollOffY * 46) == height) {
                    scrollOffY = 0;
                }

                int srcW = scrollOffX * 46;
                int dstX = scrollTileX;

                if (srcW < 0) {
                    dstX -= srcW;
                    srcW += width;
                } else if (srcW > 0) {
                    dstX += width - srcW;
                } else {
                    srcW = width;
                }

                drawGrass(0, srcY,
                    dstX / 46,
                    dstY / 46,
                    srcW / 46, 1, bg
                );
                if (srcW < width) {
                    drawGrass(srcW,
                        srcY,
                        scrollTileX / 46,
                        dstY / 46,
                        (width - srcW) / 46,
                        1, bg
                    );
                }
            }
        }

        int ry = y - scrollTileY;
        int rx = x - scrollTileX;
        // Screen position of the cache origin after the wrap is undone.
        int bx1 = (-(scrollOffX * 46)) - rx;

        int by1;
        int by2 = by1 = (-(scrollOffY * 46)) - ry;
        int by3;

        if (scrollOffY >= 0) {
            by3 = by2 + height;
        } else {
            by3 = by2 - height;
        }
        graphics.drawImage(cachedBackground, bx1, by1, Graphics.TOP
            | Graphics.LEFT);

        if (by3 < screenHeight) {
            graphics.drawImage(cachedBackground, bx1, by3, Graphics.TOP
                | Graphics.LEFT);
        }
        int bx2;
        if (scrollOffX >= 0) {
            bx2 = bx1 + width;
        } else {
            bx2 = bx1 - width;
        }
        if (bx2 < screenWidth) {
            graphics.drawImage(cachedBackground, bx2, by1, Graphics.TOP |
                Graphics.LEFT);
            if (by3 < screenHeight) {
                graphics.drawImage(cachedBackground, bx2, by3, Graphics.TOP
                    | Graphics.LEFT);
            }
        }

        if (!needsRedraw) {
            return;
        }
        DCTriangle.resetTimer();
    }

    /**
     * A press (action 0), or action 2 before any jump in this flight, anywhere inside the screen
     * acts as the main key.
     */
    public static final void onTouch(int x, int y, int action)
    {
        if (action == 0 || action == 2 && layoutValues[8] < 1) {
            if (x >= 0 && x <= Resources.getScreenWidth()) {
                if (y >= 0 && y <= Resources.getScreenHeight()) {
                    onKey(Canvas.KEY_NUM5, 0);
                    return;
                }
            }
        }
    }

    /**
     * Stores the run in Settings: the boost level in bits 4 and up of figure, the distance as
     * whole points capped at 32767, and the remaining nitro. It then requests a state change.
     */
    private static final void reportResults()
    {
        Settings.figure |= computeBoostLevel() << 4;
        distance = Math.min(distance >> 7, 32767);
        Settings.lastScore = distance;
        Settings.resultState = 1;
        Settings.hasResult = true;
        Settings.nitro = layoutValues[9];
        Settings.menuIndex = 0;
        Settings.save();
        DCTriangle.stateRequest = 1;
    }

    public static final void releaseBackground()
    {
        cachedBackground = null;
    }

    /**
     * During loading, restarts from stage 0. Otherwise it recreates the background cache if needed
     * without rebuilding the map, then refreshes the frame and the soft keys.
     */
    public static final void resume()
    {
        if (stage < 100) {
            stage = 0;
            return;
        }
        DCTriangle.sendCommand(262144, -1);
        initMap(false);
        update(0);
        updateHints();
    }

    /**
     * Sets state 0, updates the animation and ticks a random 0-1999 ms, so segments animate out of
     * step with each other.
     */
    private static final void resetSprite(Sprite spr)
    {
        spr.state = 0;
        updateSpriteState(spr);
        spr.tick(nextRandom(2000));
    }

    /**
     * Linear congruential step. Returns range times the low 16 bits over 65536, so 0 to range - 1;
     * range 10 with low bits 32768 gives 5.
     */
    public static final int nextRandom(int range)
    {
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return range * (randomSeed & 0xffff) >>> 16;
    }

    /**
     * Strict test: rectangles that only touch at an edge do not overlap.
     */
    private static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if (y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2) {
            return true;
        }
        return false;
    }

    /**
     * Grows the panel by dt up to 500. On first reaching 500 it sends any pending command, then
     * either commits Settings and stops when a state change was requested, or updates the soft
     * keys. Once the panel is open, the text box gets dt on every call.
     */
    public static final void advanceTransition(int dt)
    {
        int previous;
        transitionProgress = Math.min((previous = transitionProgress) + dt, 500);
        if (transitionProgress == 500) {
            textPanel.update(dt);
            if (previous < 500) {
                flushPendingCommand();
                if (DCTriangle.stateRequest == 1) {
                    Settings.commit();
                    return;
                }
                updateHints();
            }
        }
    }

    /**
     * Returns true when a command is pending; the command is sent only once the panel is fully
     * open.
     */
    public static final boolean flushPendingCommand()
    {
        if (panelSize[5] != -1) {
            if (transitionProgress == 500) {
                DCTriangle.sendCommand(-1, 1);
                DCTriangle.sendCommand(panelSize[5], 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the jump count and the combo, sets the swing to 0 and snaps the player to its
     * segment. shakeTimer 800 hides the combo count.
     */
    private static final void resetRun()
    {
        shakeTimer = 800;
        layoutValues[8] = 0;
        finishRun();
        setSteer(0, false);
        updatePlayer(0);
    }

    private static final boolean isCurrentIdle(int segIndex)
    {
        if (segIndex == currentSegment && player.state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Parses every track in the blob but keeps full data only for track id. Each track has a tile
     * block (two size bytes, then the tiles) and tagged records. Tag 0 holds per-difficulty tilts,
     * speed and score percents, a time limit, segments and three event lists; other tags skip two
     * bytes. segmentLengths is filled for every track.
     */
    public static final void loadTrack(byte[] bs, int id)
    {
        trackId = id;
        layoutValues = new int[26];
        int count = bs[0];
        int parsed = 0;
        tileData = new byte[count][];
        loadedGroups = new boolean[9];
        boolean[] used = new boolean[count];
        if (segmentLengths == null) {
            segmentLengths = new int[count];
        }
        // Records begin after the count byte, a four-byte big-endian length N, N more bytes and
        // four further bytes.
        int pos = 1 + (bs[4] & 0xff | (bs[3] & 0xff) << 8 | (bs[2] & 0xff) << 16 | (bs[1] & 0xff) << 24);
        pos += 4;
        for (int t = 0; t < count; t++) {
            int size = bs[pos++] * bs[pos++];
            tileData[t] = new byte[size];
            for (int b = 0; b < size; b++) {
                tileData[t][b] = bs[pos++];
            }
            int isCurrent = t == trackId ? 1 : 0;
            // The group comes from the track index as t - 36 (track 40 gives 4), with track 45
            // using group 1. The last segment of other tracks uses group 0.
            int group = t - 38 + 2;
            if (t == 45) {
                group = 1;
            }
            int blocks = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
            while (--blocks >= 0) {
                switch (bs[pos++]) {
                    case 0: {
                        scratchPos[0] = bs[pos++];
                        scratchPos[1] = bs[pos++];
                        scratchPos[2] = bs[pos++];
                        // Three tilt bytes, one per difficulty; the current difficulty's tilt
                        // becomes layoutValues[2] scaled by 256/360, so 45 gives 32.
                        scratchPos[0] = scratchPos[Settings.difficulty];
                        int speedFactor = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
                        int scoreFactor = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
                        scratchPos[1] = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
                        if (isCurrent != 0) {
                            layoutValues[2] = (scratchPos[0] << 8) / 360;
                            layoutValues[0] = speedFactor;
                            layoutValues[1] = scoreFactor;
                            // The time limit is stored in seconds and kept in ms.
                            layoutValues[25] = scratchPos[1] * 1000;
                            // layoutValues[3] picks the border set: 0 for groups 2 and 5, 1 for
                            // groups 3, 7 and 8, and 2 otherwise.
                            layoutValues[3] = 2;
                            if (group != 2 && group != 5) {
                                if (group == 3 || group == 7 || group == 8) {
                                    layoutValues[3] = 1;
                                }
                            } else {
                                layoutValues[3] = 0;
                            }
                        }
                        byte segCount = bs[pos++];
                        // With 20 segments at 100 and 100 percent this gives 7680.
                        segmentLengths[t] = segCount * 384 * speedFactor / 100 * scoreFactor / 100;
                        if (isCurrent != 0) {
                            trackSegments = new byte[segCount][5];
                        }
                        for (int s = 0; s < segCount; s++) {
                            byte tileIdx = bs[pos++];
                            byte kind = bs[pos++];
                            byte start = bs[pos++];
                            int mirrored = bs[pos++] != 0 ? 1 : 0;
                            if (isCurrent != 0) {
                                int segGroup = group;
                                if (trackId != 45 && s == segCount - 1) {
                                    segGroup = 0;
                                }
                                loadedGroups[segGroup] = true;
                                used[tileIdx] = true;
                                trackSegments[s][1] = (byte) segGroup;
                                trackSegments[s][0] = tileIdx;
                                trackSegments[s][2] = kind;
                                // Start angle in sine steps: the low 7 bits plus 64. Mirrored
                                // segments take the angle with the same sine across the peak, the
                                // same mapping bounceSegment uses.
                                int angle = (start & 0x7f) + 64;
                                if (mirrored != 0) {
                                    int rem = angle & 0x3f;
                                    if (angle < 128) {
                                        angle -= (rem << 1) + 1;
                                    } else {
                                        angle += (63 - rem << 1) + 1;
                                    }
                                }
                                trackSegments[s][3] = (byte) angle;
                            }
                        }
                        // One event list per difficulty. Only the current track's list for the
                        // current difficulty (level 0 on track 45) is kept; the others are read
                        // past.
                        for (int level = 0; level < 3; level++) {
                            byte eventCount = bs[pos++];
                            int keep = level == Settings.difficulty ? 1 : 0;
                            if (trackId == 45) {
                                keep = level == 0 ? 1 : 0;
                            }
                            if (keep != 0) {
                                keep = isCurrent;
                                if (isCurrent != 0) {
                                    eventData = new byte[eventCount][6];
                                }
                            }
                            for (int ev = 0; ev < eventCount; ev++) {
                                int k = 0;
                                while (k < 6) {
                                    scratchPos[k++] = bs[pos++];
                                }
                                if (keep != 0) {
                                    usedEventKinds[scratchPos[0]] = true;
                                    for (int b = 0; b < 6; b++) {
                                        eventData[ev][b] = (byte) scratchPos[b];
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    default:
                        pos += 2;
                        continue;
                }
            }
        }
        // Frees the tile blocks not used by the current track's segments.
        while (--count >= 0) {
            if (!used[count]) {
                tileData[count] = null;
            }
        }
        rowWidth = trackId == 45 ? 13 : 11;
    }

    /**
     * Creates one sprite per segment from spriteMap by kind: kind 4 uses row 0, and kinds 10 and
     * up lose 10 and set the nitro flag. Every segment except the last starts at its loaded angle,
     * and each starts at a random point of its animation.
     */
    private static final void initSegmentSprites()
    {
        spriteMap[2][1] = spriteMap[2][0];
        spriteMap[2][3] = spriteMap[2][2];
        spriteMap[2][5] = spriteMap[2][4];
        int length;
        segments = new Sprite[length = trackSegments.length];
        while (--length >= 0) {
            int kind;
            if ((kind = trackSegments[length][2]) == 4) {
                kind = 0;
            } else if (kind >= 10) {
                kind -= 10;
                trackSegments[length][4] = 1;
            }
            segments[length] = loadSprite(spriteMap[kind]);
            segments[length].kind = kind;
            if (length < trackSegments.length - 1) {
                segments[length].progress = trackSegments[length][3] * 3200;
            }
            resetSprite(segments[length]);
        }
    }

    /**
     * Index of the segment the player stands on or last left. It grows by one for each segment
     * passed in updatePlayer.
     */
    public static int currentSegment;

}
