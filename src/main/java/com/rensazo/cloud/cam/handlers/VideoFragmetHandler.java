/*
 * Relays camera and recording events from background threads to a VideoViewFragment on this
 * Handler's looper thread. Send methods pack values into Messages. handleMessage reaches the
 * fragment through a weak reference and calls its matching method, dropping the message if the
 * fragment is gone. Preview size, rect size, zoom area and rotate messages are accepted, but their
 * cases do nothing.
 */
package com.rensazo.cloud.cam.handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rensazo.cloud.cam.fragments.VideoViewFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoFragmetHandler extends Handler {


    private static final String TAG = VideoFragmetHandler.class.getSimpleName();

    /**
     * Weak so that pending messages do not keep a destroyed fragment alive.
     */
    private WeakReference<VideoViewFragment> mWeakFragment;

    private static final int MSG_SEND_PREVIEW_SIZE = 0;
    private static final int MSG_SEND_MAX_FPS = 1;
    private static final int MSG_SEND_RECT_SIZE = 2;
    private static final int MSG_SEND_ZOOM_AREA = 3;
    private static final int MSG_SEND_ROTATE_DEG = 4;
    private static final int MSG_SEND_FLASH_AVAILABLE = 5;
    private static final int MSG_SEND_CAMERA_ERROR = 6;
    private static final int MSG_SEND_MIC_ERROR = 7;
    private static final int MSG_SEND_MOTION_DETECT = 8;
    private static final int MSG_SEND_FOCUS_MODES = 9;
    private static final int MSG_SEND_FLASH_TOGGLE = 10;

    public VideoFragmetHandler(VideoViewFragment fragment) {
        mWeakFragment = new WeakReference<>(fragment);
    }

    /**
     * Returns null once the fragment has been collected.
     */
    public VideoViewFragment getFragment(){
        return mWeakFragment.get();
    }

    public void sendCameraParams(int previewWidth, int previewHeight, float maxFps) {
        sendMessage(obtainMessage(MSG_SEND_PREVIEW_SIZE, previewWidth, previewHeight));
        // The float rate is sent as whole thousandths to fit an int arg: 30.5 becomes 30500 here
        // and 30.5f again in handleMessage; anything finer than a thousandth is truncated.
        sendMessage(obtainMessage(MSG_SEND_MAX_FPS, (int) (maxFps * 1000), 0));
    }

    public void sendRectSize(int width, int height) {
        sendMessage(obtainMessage(MSG_SEND_RECT_SIZE, width, height));
    }

    public void sendZoomArea(int w, int h) {
        sendMessage(obtainMessage(MSG_SEND_ZOOM_AREA, w, h));
    }

    public void sendRotateDeg(int deg) {
        sendMessage(obtainMessage(MSG_SEND_ROTATE_DEG, deg, 0));
    }

    public void sendFlashAvailability(boolean available) {
        // The flag is boxed into obj and unboxed by the Boolean cast in handleMessage.
        sendMessage(obtainMessage(MSG_SEND_FLASH_AVAILABLE, Boolean.valueOf(available)));
    }

    public void sendFlashToggle(boolean isActive) {
        sendMessage(obtainMessage(MSG_SEND_FLASH_TOGGLE, Boolean.valueOf(isActive)));
    }

    public void sendCameraError(String msg) {
        sendMessage(obtainMessage(MSG_SEND_CAMERA_ERROR, msg));
    }

    public void sendMicrophoneError() {
        sendMessage(obtainMessage(MSG_SEND_MIC_ERROR));
    }

    public void sendMotionDetectMessage() {
        // Sends a message carrying only its code, with no args or object.
        sendEmptyMessage(MSG_SEND_MOTION_DETECT);
    }

    public void sendAvailableFocusModes(List<String> modes){
        sendMessage(obtainMessage(MSG_SEND_FOCUS_MODES, modes));
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;

        VideoViewFragment fragment = mWeakFragment.get();
        // Messages that arrive after the fragment is collected are logged and discarded.
        if (fragment == null) {
            Log.d(TAG, "Got message for dead fragment");
            return;
        }

        switch (what) {
            case MSG_SEND_PREVIEW_SIZE: {
                break;
            }
            case MSG_SEND_MAX_FPS: {
                float realMaxFps = msg.arg1 / 1000.0f;
                fragment.setRealCameraMaxFps(realMaxFps);
                break;
            }
            case MSG_SEND_RECT_SIZE: {
                break;
            }
            case MSG_SEND_ZOOM_AREA: {
                break;
            }
            case MSG_SEND_ROTATE_DEG: {
                break;
            }
            case MSG_SEND_FLASH_AVAILABLE: {
                fragment.setLightButtonState((Boolean) msg.obj);
                break;
            }
            case MSG_SEND_FLASH_TOGGLE: {
                getFragment().setLightButtonChecked((Boolean) msg.obj);
                break;
            }
            case MSG_SEND_CAMERA_ERROR: {
                fragment.onCameraError((String) msg.obj);
                break;
            }
            case MSG_SEND_MIC_ERROR: {
                fragment.onMicError();
                break;
            }
            case MSG_SEND_MOTION_DETECT: {
                // Motion activity is updated first, then the info display is refreshed.
                fragment.didChangedMotionActivity();
                fragment.updateInfo();
                break;
            }
            case MSG_SEND_FOCUS_MODES: {
                fragment.setSupportedFocusModes((List<String>) msg.obj);
                break;
            }
            default:
                // Any code without a case throws rather than being silently skipped.
                throw new RuntimeException("Unknown message " + what);
        }
    }
}
