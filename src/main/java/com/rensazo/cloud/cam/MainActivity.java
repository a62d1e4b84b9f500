/*
 * Hosts the camera screen and runs the native tube on its own thread, which blocks in
 * nativeTubeStart while native code calls back onTubeAvailable, onTubeStopped or onTubeError. Once
 * the tube is available, the activity registers the camera with the cloud through CameraAddRequest
 * and shows any failure in a snackbar with a retry action. The volatile tubeThread field is shared
 * by the main thread, the tube thread and the retry handler: while it is set, startTubeThread does
 * nothing. Layout button handlers forward to the VideoViewFragment through UiButtonCallbacks.
 */
package com.rensazo.cloud.cam;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.develop.PreferencesDevFragment;
import com.rensazo.cloud.cam.encoder.TextureMovieEncoder;
import com.rensazo.cloud.cam.fragments.PreferencesFragment;
import com.rensazo.cloud.cam.fragments.VideoViewFragment;
import com.rensazo.cloud.cam.handlers.RestartingExceptionHandler;
import com.rensazo.cloud.cam.interfaces.TextureEncoderCallback;
import com.rensazo.cloud.cam.interfaces.TubeCallbacks;
import com.rensazo.cloud.cam.interfaces.UiButtonCallbacks;
import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.network.request.CameraAddRequest;
import com.rensazo.cloud.cam.utils.Preferences;

public class MainActivity extends AppCompatActivity implements TextureEncoderCallback, TubeCallbacks, Response.Listener<CameraAddRequest.CloudCameraResponse>, Response.ErrorListener {
    /**
     * Action of the local broadcast that makes networkUpdateReceiver stop the tube and start it
     * again.
     */
    public static final String INTENT_NETWORK_UPDATE = "com.rensazo.cloud.cam.NETWORK_UPDATE";
    static {
        // The native library is loaded in the static initializer, so the native methods below are
        // bound before any instance calls them.
        LoginActivity.loadLibs();
    }

    private static final String TUBE_CONFIG_ASSET = "mocam.cfg";
    private static final int MAX_RECONNECT_TIMES = 10;
    private static final int TUBE_STOP_TIMEOUT = 2000;
    /**
     * Retry delays in milliseconds, indexed by tubeFailesCount. Its ten entries match
     * MAX_RECONNECT_TIMES, so the index stays in 0..9: the first retry waits 500 ms and the tenth
     * waits 60*60000 ms, one hour.
     */
    private static int[] reconnect_timeouts = new int[]{500, 1000, 5000, 10000, 30000, 60000, 5*60000, 10*60000, 20*60000, 60*60000};

    private FrameLayout contentContainer;
    private UiButtonCallbacks uiButtonCallbacks;
    /**
     * Built with this activity as its callback target and handed out through getEncoder.
     */
    private TextureMovieEncoder videoEncoder = new TextureMovieEncoder(this);
    /**
     * Volatile because the tube thread, the retry runnable and the lifecycle callbacks all read
     * and write it.
     */
    private volatile Thread tubeThread = null;
    /**
     * Counts retries since the last successful start; onTubeAvailable sets it back to zero.
     */
    private int tubeFailesCount = 0;
    /**
     * Runs the tube retries on the main thread; onDestroy drops a pending one.
     */
    private final Handler retryHandler = new Handler();

    /**
     * Time in milliseconds of the last back press on the video screen, used by onBackPressed for
     * the two-press exit.
     */
    public long touchToExitTime = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Actions come from the KeepAliveService notification; an intent with no action is
        // ignored.
        String action = intent.getAction();
        if (action != null)
            switch (action) {
                case KeepAliveService.MAXIMIZE_ACTION: {
                    Log.d(this.getClass().getSimpleName(), "Got maximize intent from background");
                    break;
                }
                case KeepAliveService.CLOSE_ACTION: {
                    Log.d(this.getClass().getSimpleName(), "Got close intent from background");
                    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    // -1 marks an intent without a NotificationId extra, in which case no
                    // notification is cancelled before finishing.
                    final int nid = intent.getIntExtra("NotificationId", -1);
                    if (nid != -1)
                        manager.cancel(nid);
                    finish();
                    break;
                }
                default:
                    Log.d(this.getClass().getSimpleName(), "Unknown intent from background");
                    break;
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("tube", "MainActivity onCreate 0");

        // Starting background keep-alive service
        Intent serviceIntent = new Intent(getApplicationContext(), KeepAliveService.class);
        // Started before the tube is set up; onDestroy stops it again.
        startService(serviceIntent);

        try {
            // A link failure here is only logged, so the activity still builds its UI.
            LoginActivity.loadLibs();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        if (tubeThread == null) {
            Log.i("tube", "MainActivity onCreate 1");
            // From here on, uncaught exceptions on any thread go to RestartingExceptionHandler,
            // which is given LoginActivity as its target class.
            Thread.setDefaultUncaughtExceptionHandler(new RestartingExceptionHandler(this, LoginActivity.class));
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main);

            contentContainer = findViewById(R.id.frame_content);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The video fragment is also the target of the button handlers; if it does not
            // implement UiButtonCallbacks, the cast fails with a message naming it.
            Fragment fragmentToSet = new VideoViewFragment();
            try {
                uiButtonCallbacks = (UiButtonCallbacks) fragmentToSet;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragmentToSet.toString() + " must implement UiButtonCallbacks");
            }
            transaction.replace(R.id.frame_content, fragmentToSet);
            transaction.commit();

            Toolbar mainToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(mainToolbar);
            // The toolbar stays hidden on the video screen; showPreferences shows it and
            // onBackPressed hides it again.
            getSupportActionBar().hide();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(networkUpdateReceiver, new IntentFilter(INTENT_NETWORK_UPDATE));
        }
    }

    private BroadcastReceiver networkUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shutdownTube();
            // The start blocks for the tube's life, so it runs on a new tube thread, which sets
            // the asset manager again before the start, because the start reads TUBE_CONFIG_ASSET.
            startTubeThread();
        }
    };

    private void addCameraToCloudIfNeeded() {
        // Each call sends a new request, and the outcome comes back through onResponse or
        // onErrorResponse.
        new CameraAddRequest(this, this, this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume. If a tube thread is still set, for example because onPause kept
        // it running for background work, no second one is started.
        startTubeThread();
    }

    private void startTubeThread() {
        if (tubeThread == null) {
            // Set on the main thread before the new thread exists, so it is in place when
            // nativeTubeStart runs.
            initAssetManager(getResources().getAssets());
            tubeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The connection ID is read on the tube thread and passed to native code
                    // together with the config asset name.
                    final String id = Connection.getInstance(MainActivity.this).getID();
                    nativeTubeStart(TUBE_CONFIG_ASSET, id);
                    Log.d(this.getClass().getSimpleName(), "tube thread finish work");
                    // Cleared so that a later onResume or retry can start a new thread, unless a
                    // newer tube thread already took the field.
                    if (tubeThread == Thread.currentThread())
                        tubeThread = null;
                }
            });
            tubeThread.setName("mobilecam-tube");
            tubeThread.start();
        }
    }

    @Override
    public void onTubeStarted() {
        addCameraToCloudIfNeeded();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The snackbar stays until the user acts on it, and its retry button sends the add request
        // again.
        Snackbar.make(contentContainer, error.getLocalizedMessage(), Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.action_retry_uppercase, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCameraToCloudIfNeeded();
                }
            })
            .show();
    }

    @Override
    public void onResponse(CameraAddRequest.CloudCameraResponse response) {
        // SUCCESS and ALREADY_ADDED both mean ready. ERROR is wrapped in a VolleyError so that it
        // gets the same retry snackbar as a network failure.
        switch (response) {
            case SUCCESS:
            case ALREADY_ADDED:
                Log.d(this.getClass().getSimpleName(), "Cloud camera ready to use");
                break;
            case ERROR:
                onErrorResponse(new VolleyError(getResources().getString(R.string.error_should_never_happened)));
                break;
        }
    }

    @Override
    public TextureMovieEncoder getEncoder() {
        return videoEncoder;
    }

    @Override
    public void onFirstAddRequest() {
        // Sends the add request as well, apart from the one sent when the tube starts.
        addCameraToCloudIfNeeded();
    }

    // UI Handlers
    public void startStream(View v) {
        // Like the other layout handlers below, this relies on onCreate having assigned
        // uiButtonCallbacks.
        uiButtonCallbacks.onStartStreamButtonPressed();
    }

    public void showInfo(View v) {
        uiButtonCallbacks.onInfoButtonPressed();
    }

    public void switchCamera(View v) {
        uiButtonCallbacks.onCameraSwitchButtonPressed();
    }

    public void toggleLight(View v) {
        uiButtonCallbacks.onLightButtonPressed();
    }

    public void networkInfo(View v) {
        uiButtonCallbacks.onBandwithButtonPressed();
    }

    public void switchMute(View v) {
        uiButtonCallbacks.onMicrophoneButtonPressed();
    }

    /**
     * PermissionSolver asks through the activity; the video fragment acts on the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The cast back to Fragment holds because uiButtonCallbacks is only ever assigned the
        // VideoViewFragment created in onCreate.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((Fragment) uiButtonCallbacks).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so it closes the settings panel the same way the back
        // key does.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void showPreferences(View v) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Settings open as a panel in settings_content over the video frame, with the toolbar
        // shown for the home button.
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getResources().getString(R.string.title_screen_settings));
        Fragment fragmentToSet = new PreferencesDevFragment();
        transaction.replace(R.id.settings_content, fragmentToSet);
        transaction.commit();
        findViewById(R.id.settings_content).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        Log.i("tube", "MainActivity onPause");
        // With background work enabled the tube keeps running while the activity is paused;
        // otherwise it is stopped, and onResume starts a new one.
        if (!Preferences.getInstance(this).workInBackground())
            shutdownTube();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A regular destroy resets the crash count kept in Preferences.
        Preferences.getInstance(this).resetCrashCount();
        // Pending retries are dropped before the shutdown, so none of them starts a tube after the
        // activity is gone.
        retryHandler.removeCallbacksAndMessages(null);
        shutdownTube();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkUpdateReceiver);
        //Stopping background keep-alive service
        Intent serviceIntent = new Intent(this, KeepAliveService.class);
        stopService(serviceIntent);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        View preferences = findViewById(R.id.settings_content);
        if (preferences.getVisibility() == View.VISIBLE) {
            getSupportActionBar().hide();
            preferences.setVisibility(View.GONE);
        } else {
            // Exiting takes two presses within 2000 ms. A press at 10000 ms shows the toast and
            // stores 10000; a press at 11500 then passes, because 12000 > 11500, and exits. A
            // press at 12500 would only show the toast again.
            if ((touchToExitTime + 2000) > System.currentTimeMillis()) {
                super.onBackPressed();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit_toast_message), Toast.LENGTH_SHORT).show();
            }
            touchToExitTime = System.currentTimeMillis();
        }
    }

    // Called by native code if Tube is started
    void onTubeAvailable() {
        Log.e("Tube","onTubeAvailable: Tube available");
        // A successful start resets the retry budget, so the next error starts over at the 500 ms
        // delay.
        tubeFailesCount = 0;
        onTubeStarted();
    }

    // Called by native code if Tube normally stopped
    void onTubeStopped() {
        Log.e("Tube","onTubeStopped: Tube stopped");
        // Cleared so that onResume can start a fresh tube thread, unless a newer one took the field.
        if (tubeThread == Thread.currentThread())
            tubeThread = null;
    }

    /////////////////////////////////
    // Called by native code if Tube
    // is stopped with error
    /////////////////////////////////
    void onTubeError(String error) {
        Log.e("Tube", "Tube was stopped with error: " + error);
        // After MAX_RECONNECT_TIMES retries, further errors are only logged. The retry runs on
        // the main thread.
        if (tubeFailesCount < MAX_RECONNECT_TIMES) {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count rises only when the retry runs, so it also picks the delay for the
                    // next error: after three retries, the next one waits reconnect_timeouts[3],
                    // 10000 ms. Clearing the field makes startTubeThread create a new thread.
                    tubeFailesCount++;
                    tubeThread = null;
                    startTubeThread();
                }
            }, reconnect_timeouts[tubeFailesCount]);
        }
    }

    void shutdownTube() {
        Log.i("tube", "MainActivity shutdown");
        // Reads the field once into a local, so a concurrent clear by the tube thread cannot turn
        // it null between the check and the calls.
        Thread tube = tubeThread;
        if (tube != null) {
            nativeTubeStop();
            tube.interrupt();
            // Waits for the tube thread to end, so that it cannot clear the field after a new
            // tube thread was started.
            try {
                tube.join(TUBE_STOP_TIMEOUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // If the join times out after TUBE_STOP_TIMEOUT, the field is still cleared here. The
            // old thread's own clear then does nothing, because the field no longer holds that
            // thread.
            tubeThread = null;
        }
    }

    /**
     * Native entry points, bound by the library load in the static initializer.
     */
    private native int initAssetManager(AssetManager mgr);
    private native int nativeTubeStart(String configasset, String id);
    private native void nativeTubeStop();
}
