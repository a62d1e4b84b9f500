/*
 * Tests three motion detectors on synthetic frames. The native detector is run through its
 * listener thread with NV21 frames; the luma and RGB detectors are called directly on int arrays.
 * Each test pins the change thresholds and the 32x32 mask with exact pixel counts, so the
 * rectangles are sized to fall just below or just above a limit. The luma and RGB detectors keep
 * static state, which their tests reset before use.
 */
package com.rensazo.cloud.cam.md;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rensazo.cloud.cam.LoginActivity;
import com.rensazo.cloud.cam.model.md.Area;
import com.rensazo.cloud.cam.model.md.BoxPoint;
import com.rensazo.cloud.cam.model.md.DetectorZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {
    /**
     * A 32x32 mask over 128x96 pixels gives cells of 4x3 pixels, indexed as row * 32 + column.
     */
    private static final int W = 128, H = 96; // mask cells are 4x3 pixels
    /**
     * The queue cannot hold null, so a null mask is queued as this marker and turned back into
     * null by identity.
     */
    private static final byte[] NONE = new byte[0];
    /**
     * Filled from the detector's thread by the listener and drained by analyse, one result per
     * frame.
     */
    private final LinkedBlockingQueue<byte[]> results = new LinkedBlockingQueue<>();
    private final AtomicInteger ready = new AtomicInteger();

    /** NV21 frame, luma 100, with a 200 block over mask rows 2..5 and columns col..col+7. */
    private static byte[] nv21(int col) {
        // An NV21 frame is W*H luma bytes plus half as many chroma bytes; filling every byte with
        // 100 covers both.
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, (byte) 100);
        // Rows y 6..17 are mask rows 2..5, and 32 pixels from col*4 span 8 cells, so nv21(3)
        // covers columns 3..10 and nv21(20) covers columns 20..27.
        for (int y = 6; y < 18; y++)
            Arrays.fill(f, y * W + col * 4, y * W + col * 4 + 32, (byte) 200);
        return f;
    }

    /**
     * Sensitivity is fixed at 50; enable 0 builds a disabled zone.
     */
    private static DetectorZone zone(double x0, double y0, double x1, double y1, int enable) {
        DetectorZone z = new DetectorZone();
        z.Sensitivity = 50;
        z.Enable = enable;
        z.Area = new Area();
        z.Area.TopLeft = new BoxPoint();
        z.Area.TopLeft.X = x0;
        z.Area.TopLeft.Y = y0;
        z.Area.BotRight = new BoxPoint();
        z.Area.BotRight.X = x1;
        z.Area.BotRight.Y = y1;
        return z;
    }

    private byte[] analyse(NativeMotionDetection d, byte[] frame) throws InterruptedException {
        // Rotation 90 is passed, yet mask positions follow the frame's own orientation; a reply
        // must arrive within 5 seconds.
        d.analyzeThisFrame(frame, W, H, 90, false);
        byte[] r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("detector answered", r);
        return r == NONE ? null : r;
    }

    @Test
    public void nativeDetectorFindsMovedBlockWithinZonesAndRequeuesBuffer() throws Exception {
        // Loads the native code before the detector is built.
        LoginActivity.loadLibs();
        NativeMotionDetection d = new NativeMotionDetection(W, H);
        d.setZones(new ArrayList<>()); // zones are native state: start without
        d.setListener(new IMotionDetectorListener() {
            public void motionDetectorDidReady() { ready.incrementAndGet(); }
            public void motionDetectionMaskWasChanged(byte[] mask) { results.add(mask == null ? NONE : mask); }
        });
        // A daemon thread, so the detector cannot keep the test JVM alive.
        d.setDaemon(true);
        d.start();
        // Each block is 32x12 = 384 pixels, and a move changes both places: 768 of 12288 pixels,
        // the 6.25% noted.
        byte[] a = nv21(3), b = nv21(20); // a move changes 6.25% of the frame

        assertNull("first frame is the reference", analyse(d, a));
        assertNull("still frame", analyse(d, a));
        byte[] m = analyse(d, b);
        assertNotNull("moved block is motion", m);
        assertEquals(1, m[5 * 32 + 6]);  // where it was
        assertEquals(1, m[5 * 32 + 23]); // where it went, in the frame's orientation (rotate 90 ignored)
        assertEquals(0, m[5 * 32 + 15]);
        // Column 15 lies between the blocks and row 23 lies below them, so both stay 0.
        assertEquals(0, m[23 * 32 + 5]);

        // The corners 0,50 and 25,100 are x 0..32 and y 48..96, mask rows 16 and down, away from
        // the blocks in rows 2..5, so the move back to a gives no mask.
        d.setZones(Arrays.asList(zone(0, 50, 25, 100, 1)));
        assertNull("motion outside the zone", analyse(d, a));
        d.setZones(null);
        assertNull("a null list keeps the zone", analyse(d, b));

        // This zone is x 80..112 and y 6..18, mask columns 20..27 and rows 2..5, which is exactly
        // block b. Moving back from b is therefore motion inside it: the corner cells (2,20) and
        // (5,27) read 7 and the moved cell (4,23) reads 1.
        d.setZones(Arrays.asList(zone(62.5, 6.25, 87.5, 18.75, 1)));
        m = analyse(d, a);
        assertNotNull("motion inside the zone", m);
        assertEquals(7, m[2 * 32 + 20]);
        assertEquals(7, m[5 * 32 + 27]);
        assertEquals(1, m[4 * 32 + 23]);

        d.setZones(new ArrayList<>());
        m = analyse(d, b);
        assertNotNull("empty list: whole frame again", m);
        assertEquals(1, m[5 * 32 + 6]);
        for (byte c : m) assertTrue(c != 7);
        // analyse ran 7 times, so motionDetectorDidReady must fire once per frame.
        assertEquals("camera buffer re-queued once per frame", 7, ready.get());
    }

    /**
     * Luma frames of 352x288 give 11x9-pixel mask cells and 101376 pixels, 5% of which is 5068.8.
     */
    private static final int LW = 352, LH = 288;

    /** Luma frame of 100 with a rectangle of v. */
    private static int[] luma(int v, int w, int h) {
        int[] f = new int[LW * LH];
        Arrays.fill(f, 100);
        // The rectangle starts at the top-left corner and spans w by h pixels.
        for (int y = 0; y < h; y++) Arrays.fill(f, y * LW, y * LW + w, v);
        return f;
    }

    /** Detects f after the plain frame. */
    private static boolean after(LumaMotionDetection l, int[] f) {
        // The plain frame sets the previous frame first, so the result depends only on f.
        l.detect(luma(100, 0, 0), LW, LH, 0);
        return l.detect(f, LW, LH, 0);
    }

    @Test
    public void lumaDetectorRules() {
        LumaMotionDetection l = new LumaMotionDetection();
        l.setZones(null); // static state: whole frame, then a known previous frame
        assertFalse("still", after(l, luma(100, 0, 0)));
        // A difference of 14 over 137x37 = 5069 pixels is not counted, while 15 over the same area
        // is.
        assertFalse("14 levels is no change", after(l, luma(114, 137, 37)));
        // 181x28 = 5068 pixels is just under 5068.8, and 137x37 = 5069 just reaches it.
        assertFalse("5068 pixels < 5%", after(l, luma(115, 181, 28)));
        assertTrue("5069 pixels = 5%", after(l, luma(115, 137, 37)));
        byte[] m = l.getMotionMask();
        assertEquals(99, m[0]);           // a full 11x9 cell
        // Cell (4,12) spans x 132..142 and y 36..44; the rectangle ends at x 136 and y 36, which
        // leaves 5 x 1 = 5 changed pixels.
        assertEquals(5, m[4 * 32 + 12]);  // x 132..136, y 36
        assertEquals(0, m[5 * 32]);
        // Swapped dimensions, 288 by 352, count as motion and leave an all-zero mask.
        assertTrue("size change is motion", l.detect(luma(100, 0, 0), LH, LW, 0));
        assertArrayEquals(new byte[32 * 32], l.getMotionMask());

        // An enabled zone over the top-left quarter, x below 176 and y below 144, plus a disabled
        // full-frame zone that must be skipped.
        l.setZones(Arrays.asList(zone(0, 0, 50, 50, 1), zone(0, 0, 100, 100, 0)));
        assertFalse("outside the zone (disabled one skipped)", after(l, lumaRightOfZone()));
        // Inside the zone, 100x30 = 3000 changed pixels are not motion and 91x33 = 3003 are,
        // though both are under the 5069 needed for the whole frame; a frame without motion leaves
        // an all-zero mask.
        assertFalse("3000 pixels", after(l, luma(200, 100, 30)));
        assertArrayEquals(new byte[32 * 32], l.getMotionMask());
        assertTrue("3003 pixels, under 5% of the frame", after(l, luma(200, 91, 33)));
        assertEquals(99, l.getMotionMask()[0]);
        l.setZones(new ArrayList<>());
        assertFalse("empty list: whole frame 5%", after(l, luma(200, 91, 33)));
    }

    /** 10000 changed pixels right of the zone (x >= 176). */
    private static int[] lumaRightOfZone() {
        int[] f = luma(100, 0, 0);
        for (int y = 0; y < 100; y++) Arrays.fill(f, y * LW + 200, y * LW + 300, 200);
        return f;
    }

    private static int[] rgb(int lowByte, int w, int h) {
        // A 200x200 frame of 0xFF646464 with a top-left w by h rectangle whose blue byte is
        // lowByte.
        int[] f = new int[200 * 200];
        Arrays.fill(f, 0xFF646464);
        for (int y = 0; y < h; y++) Arrays.fill(f, y * 200, y * 200 + w, 0xFF646400 | lowByte);
        return f;
    }

    @Test
    public void rgbDetectorRules() throws Exception {
        ReflectionHelpers.setStaticField(RgbMotionDetection.class, "mPrevious", null); // static state: no previous frame
        RgbMotionDetection r = new RgbMotionDetection();
        assertFalse("first frame", r.detect(rgb(250, 200, 200), 200, 200, 0));

        // The result is ignored; this call only sets a plain previous frame.
        r.detect(rgb(100, 0, 0), 200, 200, 0);
        int[] f = rgb(150, 100, 100);
        assertFalse("10000 pixels", r.detect(f, 200, 200, 0));
        // The passed array is painted in place: changed pixels become opaque red and the others
        // stay as they were.
        assertEquals(0xFFFF0000, f[0]);           // changed: painted red
        assertEquals(0xFF646464, f[100]);         // unchanged
        int[] same = rgb(150, 100, 100);
        assertFalse("still", r.detect(same, 200, 200, 0));
        assertArrayEquals(rgb(150, 100, 100), same); // nothing painted: previous kept unpainted

        r.detect(rgb(100, 0, 0), 200, 200, 0);
        // At 137x73 = 10001 pixels, a blue difference of 49 is not a change but 50 is; 10001 of
        // 40000 pixels, just over a quarter, is motion, while 10000 was not.
        assertFalse("49 levels is no change", r.detect(rgb(149, 137, 73), 200, 200, 0));
        r.detect(rgb(100, 0, 0), 200, 200, 0);
        assertTrue("10001 pixels", r.detect(rgb(150, 137, 73), 200, 200, 0));
        // 100x400 has the same 40000 pixels, so the change is detected from the dimensions, not
        // from the array length.
        assertTrue("size change", r.detect(rgb(150, 137, 73), 100, 400, 0));
    }
}
