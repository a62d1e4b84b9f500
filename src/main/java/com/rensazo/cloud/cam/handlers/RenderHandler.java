/*
 * Hands render and camera requests from other threads to a RenderThread. Each send method packs
 * its values into a Message: ints and flags go in arg1/arg2, and objects go in obj. handleMessage
 * then unpacks each Message and calls the matching RenderThread method on this Handler's looper
 * thread, in queue order. Some senders use sendMessageAtFrontOfQueue, and some first remove
 * pending frame or orientation messages, so their request runs before work already queued. The
 * RenderThread is held weakly, so once it is collected or cleared by shutdown, every later message
 * is logged and dropped.
 */
package com.rensazo.cloud.cam.handlers;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.rensazo.cloud.cam.fragments.VideoViewFragment;
import com.rensazo.cloud.cam.gles.RenderThread;
import com.rensazo.cloud.cam.model.md.DetectorZone;

import java.lang.ref.WeakReference;
import java.util.List;

public class RenderHandler extends Handler {

    private static final String TAG = RenderHandler.class.getSimpleName();

    /**
     * Message codes; each one needs a matching case in handleMessage, because any other code
     * reaches the default branch and throws.
     */
    private static final int MSG_SURFACE_AVAILABLE = 0;
    private static final int MSG_SURFACE_CHANGED = 1;
    private static final int MSG_SURFACE_DESTROYED = 2;
    private static final int MSG_SHUTDOWN = 3;
    private static final int MSG_FRAME_AVAILABLE = 4;
    private static final int MSG_ZOOM_VALUE = 5;
    private static final int MSG_SIZE_VALUE = 6;
    private static final int MSG_ROTATE_VALUE = 7;
    private static final int MSG_POSITION = 8;
    private static final int MSG_REDRAW = 9;
    private static final int MSG_ORIENTATION_CHANGED = 10;
    private static final int MSG_SWITCH_CAMERA = 11;
    private static final int MSG_UNPAUSE = 12;
    private static final int MSG_STREAM_STATE_CHANGED = 13;
    private static final int MSG_VIDEO_SIZE_CHANGED = 14;
    private static final int MSG_MD_ZONE_UPDATED = 15;
    private static final int MSG_SWITCH_LIGHT = 16;
    private static final int MSG_REOPEN_CAMERA = 17;
    private static final int MSG_START_AUDIO_RECORD = 18;
    private static final int MSG_FOCUS_CAMERA = 19;
    private static final int MSG_ENABLE_AUTOFOCUS = 20;
    private static final int MSG_PAUSE = 21;

    /**
     * Weak so that queued messages do not keep the RenderThread alive; shutdown clears it.
     */
    private WeakReference<RenderThread> mWeakRenderThread;

    /**
     * The no-argument Handler constructor binds to the looper of the calling thread, so this must
     * be built on the thread meant to run the RenderThread calls.
     */
    public RenderHandler(RenderThread rt) {
        mWeakRenderThread = new WeakReference<>(rt);
    }

    public void sendSurfaceAvailable(SurfaceHolder holder, boolean landscape, boolean newSurface) {
        // newSurface travels in arg1 and landscape in arg2; for example landscape true and
        // newSurface false gives arg1 0 and arg2 1, and handleMessage turns them back into
        // booleans with != 0.
        int newSurfaceFlag = newSurface ? 1 : 0;
        int landscapeFlag = landscape ? 1 : 0;
        sendMessage(obtainMessage(MSG_SURFACE_AVAILABLE, newSurfaceFlag, landscapeFlag, holder));
    }

    public void sendSurfaceChanged(@SuppressWarnings("unused") int format, int width, int height) {
        // format is dropped; only width (arg1) and height (arg2) reach surfaceChanged.
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
    }

    public void sendSurfaceDestroyed() {
        sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
    }

    /**
     * Sends the "shutdown" message, which tells the render thread to halt.
     */
    public void sendShutdown() {
        // Drops every pending message and posted Runnable first, so nothing queued earlier runs
        // after the shutdown message placed at the front.
        removeCallbacksAndMessages(null);
        sendMessageAtFrontOfQueue(obtainMessage(MSG_SHUTDOWN));
    }

    public void sendUnpause() {
        sendMessage(obtainMessage(MSG_UNPAUSE));
    }

    public void sendPause() {
        sendMessage(obtainMessage(MSG_PAUSE));
    }

    /**
     * Sends the "frame available" message.
     */
    public void sendFrameAvailable() {
        sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
    }

    /**
     * Sends the "zoom value updated" message.
     */
    public void sendZoomValue(int progress) {
        // The slider value rides in arg1; arg2 is unused, as in the size and rotate senders.
        sendMessage(obtainMessage(MSG_ZOOM_VALUE, progress, 0));
    }

    /**
     * Sends the "size value updated" message.
     */
    public void sendSizeValue(int progress) {
        sendMessage(obtainMessage(MSG_SIZE_VALUE, progress, 0));
    }

    /**
     * Sends the "rotate value updated" message.
     */
    public void sendRotateValue(int progress) {
        sendMessage(obtainMessage(MSG_ROTATE_VALUE, progress, 0));
    }

    /**
     * Sends the "position updated" message.
     */
    public void sendPosition(int x, int y) {
        // x goes in arg1 and y in arg2, read back in the same order for setPosition.
        sendMessage(obtainMessage(MSG_POSITION, x, y));
    }

    public void sendRedraw() {
        sendMessage(obtainMessage(MSG_REDRAW));
    }

    public void sendSwitchCamera() {
        // Pending frames of the old camera are discarded and the switch runs first; surface
        // events and the rest still run after it.
        removeMessages(MSG_FRAME_AVAILABLE);
        sendMessageAtFrontOfQueue(obtainMessage(MSG_SWITCH_CAMERA));
    }

    /**
     * Sends the "orientation changed" message.
     *
     * @param currentUiDegree current ui degree (it is in degrees of rotation of phone)
     */
    public void sendOrientationChanged(VideoViewFragment.Orientation currentUiDegree) {
        // Removes any older orientation message so only the newest degree is applied; the degree
        // is boxed into obj as an Integer.
        removeMessages(MSG_ORIENTATION_CHANGED);
        sendMessageAtFrontOfQueue(obtainMessage(MSG_ORIENTATION_CHANGED, currentUiDegree.getDegree()));
    }

    public void changeRecordingState(boolean needRecord) {
        // Queued frames are discarded so the stream state change runs before any further frame
        // work; the boolean travels boxed in obj.
        removeMessages(MSG_FRAME_AVAILABLE);
        sendMessageAtFrontOfQueue(obtainMessage(MSG_STREAM_STATE_CHANGED, needRecord));
    }

    public void sendVideoSizeChanged(int mainStreamWidth, int mainStreamHeight) {
        sendMessage(obtainMessage(MSG_VIDEO_SIZE_CHANGED, mainStreamWidth, mainStreamHeight));
    }

    public void sendMdZonesUpdate(List<DetectorZone> zoneList) {
        // The list reference itself is placed in obj without copying here, and it jumps ahead of
        // pending messages.
        sendMessageAtFrontOfQueue(obtainMessage(MSG_MD_ZONE_UPDATED, zoneList));
    }

    public void sendSwitchLight() {
        // Jumps the queue like reopen below, but unlike the camera switch it removes no pending
        // messages.
        sendMessageAtFrontOfQueue(obtainMessage(MSG_SWITCH_LIGHT));
    }

    public void sendReopenCamera() {
        sendMessageAtFrontOfQueue(obtainMessage(MSG_REOPEN_CAMERA));
    }

    public void sendStartAudioRecord() {
        sendMessage(obtainMessage(MSG_START_AUDIO_RECORD));
    }

    public void sendUserFocusTo(Rect r) {
        // The focus Rect travels in obj and is cast back in handleMessage.
        sendMessage(obtainMessage(MSG_FOCUS_CAMERA, r));
    }

    public void sendEnableAutoFocus() {
        sendMessage(obtainMessage(MSG_ENABLE_AUTOFOCUS));
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;

        RenderThread renderThread = mWeakRenderThread.get();
        // Reached when the RenderThread was collected or the reference was cleared by shutdown;
        // the message is ignored.
        if (renderThread == null) {
            Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        switch (what) {
            case MSG_SURFACE_AVAILABLE:
                renderThread.surfaceAvailable((SurfaceHolder) msg.obj, msg.arg1 != 0,
                        msg.arg2 != 0);
                break;
            case MSG_SURFACE_CHANGED:
                renderThread.surfaceChanged(msg.arg1, msg.arg2);
                break;
            case MSG_SURFACE_DESTROYED:
                renderThread.surfaceDestroyed();
                break;
            case MSG_SHUTDOWN:
                renderThread.shutdown();
                // Clearing after shutdown makes every message that arrives later take the null
                // branch above.
                mWeakRenderThread.clear();
                break;
            case MSG_FRAME_AVAILABLE:
                renderThread.frameAvailable();
                break;
            case MSG_ZOOM_VALUE:
                renderThread.setZoom(msg.arg1);
                break;
            case MSG_SIZE_VALUE:
                renderThread.setSize(msg.arg1);
                break;
            case MSG_ROTATE_VALUE:
                renderThread.setRotate(msg.arg1);
                break;
            case MSG_POSITION:
                renderThread.setPosition(msg.arg1, msg.arg2);
                break;
            case MSG_REDRAW:
                renderThread.draw();
                break;
            case MSG_SWITCH_CAMERA:
                renderThread.switchCamera();
                break;
            case MSG_ORIENTATION_CHANGED:
                // obj holds the Integer from getDegree(); the rotation, camera display orientation
                // and stream dimension swap are applied in this order.
                int rotateDegree = (int) msg.obj;
                renderThread.setRotateDegrees(rotateDegree);
                renderThread.setCameraDisplayOrientation(rotateDegree);
                renderThread.swapStreamDimensions();
                break;
            case MSG_UNPAUSE:
                renderThread.unpauseRender();
                break;
            case MSG_STREAM_STATE_CHANGED: {
                renderThread.changeStreamState((boolean) msg.obj);
                break;
            }
            case MSG_VIDEO_SIZE_CHANGED: {
                renderThread.setCameraStreamingSize(msg.arg1, msg.arg2);
                break;
            }
            case MSG_MD_ZONE_UPDATED: {
                renderThread.setMdZones((List<DetectorZone>) msg.obj);
                break;
            }
            case MSG_SWITCH_LIGHT: {
                renderThread.switchLight();
                break;
            }
            case MSG_REOPEN_CAMERA: {
                renderThread.openCamera();
                break;
            }
            case MSG_START_AUDIO_RECORD: {
                renderThread.startAudioRecordThread();
                break;
            }
            case MSG_FOCUS_CAMERA: {
                renderThread.focusCamera((Rect) msg.obj);
                break;
            }
            case MSG_ENABLE_AUTOFOCUS: {
                renderThread.enableAutofocus();
                break;
            }
            case MSG_PAUSE: {
                // MSG_PAUSE is mapped to setInBackground rather than to a render pause call.
                renderThread.setInBackground();
                break;
            }
            default:
                // An unknown code throws on the looper thread instead of being ignored.
                throw new RuntimeException("unknown message " + what);
        }
    }

}
