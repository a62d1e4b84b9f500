/*
 * Robolectric tests of the main screen's streaming. Each test boots a signed-in phone and starts
 * MainActivity. It then toggles the stream and sends remote settings, zone and talk commands
 * through the phone. Results are checked in the encoder, the render thread, the stored preferences
 * and the native frame counters. Private fields of the video object and the encoder are read by
 * reflection by name, so renaming those fields breaks these tests only at run time.
 */
package com.rensazo.cloud.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.rensazo.cloud.cam.encoder.TextureMovieEncoder;
import com.rensazo.cloud.cam.gles.RenderThread;
import com.rensazo.cloud.cam.stubs.NativeProbe;
import com.rensazo.cloud.cam.stubs.Phone;
import com.rensazo.cloud.cam.stubs.ShadowPhoneCamera;
import com.rensazo.cloud.cam.stubs.ShadowPhoneSurfaceView;
import com.rensazo.cloud.cam.utils.NetworkUtils;
import com.rensazo.cloud.cam.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private Phone phone;

    private void bootSignedIn() {
        // Boots with an account already signed in, so startMain can expect MainActivity; tearDown
        // shuts down the phone assigned here, so every test calls this before anything can fail.
        phone = Phone.boot().signedInBefore("camera@example.com", "secret");
    }

    private void startMain() {
        phone.start();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 10000));
        // Later asserts read the streaming sizes, so this second wait holds until the render
        // thread exists and reports a positive width.
        assertTrue(phone.waitUntil(() -> renderThread() != null && renderThread().getStreamingWidth() > 0, 10000));
    }

    @After
    public void tearDown() {
        phone.shutdown();
    }

    private RenderThread renderThread() {
        // The field is read by name from phone.video() and can be null before rendering starts,
        // which callers check.
        return ReflectionHelpers.getField(phone.video(), "mRenderThread");
    }

    private TextureMovieEncoder encoder() {
        // Valid only while MainActivity is on top; the cast fails for any other activity.
        return ((MainActivity) phone.top()).getEncoder();
    }

    /** The encoder records at the render thread's streaming size. */
    private boolean recordingAtStreamSize() {
        // The thread is fetched once, so the null check and both size reads use the same object;
        // reflection returns the encoder's sizes boxed, so equals compares them with the autoboxed
        // int sizes.
        RenderThread thread = renderThread();
        return encoder().isRecording() && thread != null
                && ReflectionHelpers.getField(encoder(), "mWidth").equals(thread.getStreamingWidth())
                && ReflectionHelpers.getField(encoder(), "mHeight").equals(thread.getStreamingHeight());
    }

    @Test
    public void streamSwitchPushesVideoAndSoundToServersAndIsRestored() throws Exception {
        bootSignedIn();
        // The stream starts off because the last stream state is false; background work is turned
        // off before the screen is left, here and in the settings test.
        Preferences.getInstance().setLastStreamState(false);
        Preferences.getInstance().setBackgroundWork(false);
        startMain();
        Checkable stream = (Checkable) phone.find("toggle_button");
        View rec = phone.top().findViewById(R.id.rec_image);
        assertFalse(stream.isChecked());
        phone.waitFor(500);
        assertFalse(encoder().isRecording());
        // While the stream is off, the RTSP address reported by the native side must already be
        // the device's active IP.
        assertEquals(NetworkUtils.getActiveIp(phone.top()), NativeProbe.rtspAddress());

        // The microphone is tapped before the counters are sampled, so audio frames are expected
        // to grow once streaming starts.
        phone.tap("microphone_button");
        int video = NativeProbe.videoFrames();
        int audio = NativeProbe.audioFrames();
        phone.tap("toggle_button");
        // The recording marker is checked without a wait, so it must show at once on the tap,
        // before the encoder is confirmed running.
        assertEquals(View.VISIBLE, rec.getVisibility());
        // More than three new video frames and at least one new audio frame show that both tracks
        // reach the native side; from 10 video frames, for example, the wait needs 14 or more.
        assertTrue(phone.waitUntil(() -> recordingAtStreamSize() && NativeProbe.videoFrames() > video + 3
                && NativeProbe.audioFrames() > audio, 10000));
        assertTrue(Preferences.getInstance().lastStreamState());

        // Leaving the screen stops the stream; coming back turns it on again.
        phone.away(() -> assertFalse(encoder().isRecording()));
        // The switch keeps its checked state across the away step, and recording must resume at
        // the current streaming size.
        assertTrue(stream.isChecked());
        assertTrue(phone.waitUntil(this::recordingAtStreamSize, 10000));

        phone.tap("toggle_button");
        assertTrue(phone.waitUntil(() -> !encoder().isRecording(), 5000));
        assertEquals(View.GONE, rec.getVisibility());
        assertFalse(Preferences.getInstance().lastStreamState());
    }

    @Test
    public void remoteVideoSettingsAreSavedAndResizeStream() throws Exception {
        bootSignedIn();
        startMain();
        // No toggle is tapped: the test expects recording to be running with the preferences the
        // boot leaves, at 480 wide and 640 high.
        assertTrue(phone.waitUntil(this::recordingAtStreamSize, 10000));
        assertEquals(480, renderThread().getStreamingWidth());
        assertEquals(640, renderThread().getStreamingHeight());
        // The render thread reports the requested size with width and height swapped, so 320x240
        // is expected as 240 wide and 320 high.
        phone.command("settings " + resolution("320x240"));
        assertTrue(phone.waitUntil(() -> renderThread().getStreamingWidth() == 240
                && renderThread().getStreamingHeight() == 320 && recordingAtStreamSize(), 10000));
        Preferences preferences = Preferences.getInstance();
        // The stored values follow the JSON sent: resolution 320x240, FrameRate 25, BitRate 1024
        // stored as 1024000, and a sync interval of 2 for IInterval 50.
        assertEquals(320, preferences.getMainStreamWidth());
        assertEquals(240, preferences.getMainStreamHeight());
        assertEquals(25, preferences.getMainStreamFramerate());
        assertEquals(1024000, preferences.getMainStreamBitrate());
        assertEquals(2, preferences.getMainStreamSyncInterval());

        // A size the camera lacks: the largest one that fits is taken.
        Camera camera = ShadowPhoneCamera.opened();
        Camera.Parameters parameters = camera.getParameters();
        // The Robolectric shadow of the parameters adds 720x480, so a request for 800x600 must
        // settle on it, seen on the render thread as 480 wide and 720 high.
        shadowOf(parameters).addSupportedPreviewSize(720, 480);
        camera.setParameters(parameters);
        phone.command("settings " + resolution("800x600"));
        assertTrue(phone.waitUntil(() -> renderThread().getStreamingWidth() == 480
                && renderThread().getStreamingHeight() == 720, 10000));
        // Settings that come while the screen is away wait for its return. The camera then has
        // no size as small, and its larger frames are looked at whole for motion.
        preferences.setBackgroundWork(false);
        phone.away(() -> {
            try {
                // Run inside the away callback so it is handled while the screen is away; the
                // IOException is rethrown as an AssertionError because the lambda cannot throw
                // checked exceptions.
                phone.command("settings " + resolution("160x120"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(160, preferences.getMainStreamWidth());
        // The new width is stored at once; a crash_count of 0, which is also the default for a
        // missing key, shows no crash was counted on the way back.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(phone.top()).getInt("crash_count", 0));
        // renderThread() is read again on each poll and null-checked, since the thread can be
        // absent until rendering resumes.
        assertTrue(phone.waitUntil(() -> renderThread() != null && renderThread().getCurrentMotionMask() != null, 10000));
    }

    private static String resolution(String size) {
        // Builds the main stream's settings JSON. Only the resolution varies; FrameRate 25,
        // IInterval 50 and BitRate 1024 are fixed.
        return "{\"VideoEncoderCfg\":[{\"StreamID\":\"main\",\"VideoStreamCfg\":"
                + "{\"Resolution\":\"" + size + "\",\"FrameRate\":25,\"IInterval\":50,\"BitRate\":1024}}]}";
    }

    private static boolean drawn(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // pixel >>> 24 is the alpha byte: 0x00FFFFFF gives 0 and 0x80000000 gives 128, so a
            // fully transparent bitmap, like null, counts as not drawn.
            if (pixel >>> 24 != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(byte[] mask, int value) {
        // A null mask gives false, so the check also works before the render thread has built a
        // mask.
        if (mask != null) {
            for (byte cell : mask) {
                if (cell == value) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void motionMaskOverlayAndZonesFromCloud() throws Exception {
        bootSignedIn();
        Preferences.getInstance().setShowMotionMask(true);
        startMain();
        // The overlay's shadow gives the last bitmap posted to it; while the mask is shown, the
        // OSD text must be the streaming size written as WxH.
        ShadowPhoneSurfaceView overlay = Shadow.extract(phone.top().findViewById(R.id.motionPreview_surfaceView));
        TextView osd = phone.top().findViewById(R.id.osd_info);
        assertTrue(phone.waitUntil(() -> drawn(overlay.posted()), 10000));
        RenderThread thread = renderThread();
        assertEquals(thread.getStreamingWidth() + "x" + thread.getStreamingHeight(), osd.getText().toString().trim());

        Preferences.getInstance().setShowMotionMask(false);
        // Turning the preference off at run time must clear both: no pixel with alpha is posted
        // and the OSD text is empty.
        assertTrue(phone.waitUntil(() -> !drawn(overlay.posted()) && osd.getText().length() == 0, 10000));

        // One enabled zone with Sensitivity 50, from the top-left corner to 50,50; mask cells of 7
        // are expected only after it arrives.
        String zones = "[{\"Sensitivity\":50,\"AreaID\":1,\"Enable\":1,"
                + "\"Area\":{\"TopLeft\":{\"X\":0,\"Y\":0},\"BotRight\":{\"X\":50,\"Y\":50}}}]";
        assertFalse(holds(thread.getCurrentMotionMask(), 7));
        phone.command("zones " + zones);
        // The zone list is stored in preferences as soon as the command returns, and the corner's
        // X reads back as 50.
        assertEquals(1, Preferences.getInstance().getDetectorZones().size());
        assertEquals(50, Preferences.getInstance().getDetectorZones().get(0).Area.BotRight.X, 0);
        assertTrue(phone.waitUntil(() -> holds(thread.getCurrentMotionMask(), 7), 10000));
    }

    @Test
    public void talkBackPlaysCloudAudio() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Registered before boot so every byte written to any AudioTrack is counted.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        bootSignedIn();
        startMain();
        phone.command("talk start");
        AudioTrack track = ReflectionHelpers.getField(phone.video(), "track");
        // Starting talk creates an 8000 Hz track held in the video object's track field.
        assertEquals(8000, track.getSampleRate());
        // The first sound starts the playback; what follows is played.
        phone.command("talk 200");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        phone.command("talk 200");
        // Only the second command's audio is counted in these 3200 bytes, since the first chunk
        // only starts playback.
        assertEquals(3200, played.get());
        phone.command("talk stop");
        // Stopping clears the field and releases the track, which then reports
        // STATE_UNINITIALIZED.
        assertNull(ReflectionHelpers.getField(phone.video(), "track"));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
