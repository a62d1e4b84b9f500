/*
 * Process-wide store of the app's settings, backed by the default SharedPreferences.
 * getInstance(Context) creates the single instance on its first call and loads every value into
 * atomic fields. Getters read only those in-memory copies. Each setter updates its field and
 * writes the same value back, mostly with apply, but with a synchronous commit for the crash
 * counter, the authorization type and the information flag. Main-stream video values go through
 * VideoSettings, which shares the same SharedPreferences object. The two clear methods reset
 * sign-in state, one for logout and one for forgetting the account.
 */
package com.rensazo.cloud.cam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensazo.cloud.cam.interfaces.AuthorizationType;
import com.rensazo.cloud.cam.model.RemoteVideoSettings;
import com.rensazo.cloud.cam.model.StreamConfig;
import com.rensazo.cloud.cam.model.md.DetectorZone;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class Preferences {
    /**
     * isEnoughCrashes turns true once the persisted counter reaches 30.
     */
    private static final int MAX_ALLOWED_CRASHES_IN_A_RAW = 30;

    public static final String PREFERENCE_REMEMBER_ME = "remember_me";
    public static final String PREFERENCE_EMAIL = "email";
    public static final String PREFERENCE_PASSWORD = "password";
    public static final String PREFERENCE_CAMERA_FACING = "camera_facing";
    public static final String PREFERENCE_MUTE_SOUND = "mute_sound";
    public static final String PREFERENCE_WORK_IN_BACKGROUND = "background_mode";
    public static final String PREFERENCE_AUTO_TURN_ON = "auto_turn_on";
    public static final String PREFERENCE_START_ON_BOOT = "start_on_boot";
    public static final String PREFERENCE_LAST_STREAM_STATE = "last_stream_state";
    public static final String PREFERENCE_DETECTION_ZONES = "detection_zones";
    public static final String PREFERENCE_MAIN_STREAM_WIDTH = "main_width";
    public static final String PREFERENCE_MAIN_STREAM_HEIGHT = "main_height";
    public static final String PREFERENCE_MAIN_STREAM_BITRATE = "bitrate";
    public static final String PREFERENCE_MAIN_STREAM_FRAMERATE = "framerate";
    public static final String PREFERENCE_MAIN_STREAM_SYNC_INTERVAL = "gop";
    public static final String PREFERENCE_CRASH_COUNT_SINCE_CLEAN_EXIT = "crash_count";

    private static final String PREFERENCE_AUTH_TYPE = "auth_type";
    private static final String PREFERENCE_VIEW_INFORMATION_SHOWN = "view_information_shown";
    private static final String PREFERENCE_SHOW_MOTION_MASK = "show_motion_mask";

    /**
     * Default main-stream size, portrait: 720 wide by 1280 high. VideoSettings uses these when no
     * width or height is stored.
     */
    public static final int DEFAULT_FRONT_CAMERA_WIDTH = 720;

    public static final int DEFAULT_FRONT_CAMERA_HEIGHT = 1280;

    private AtomicReference<VideoSettings> videoSettings;

    private Context application_context;

    private SharedPreferences shared_prefs;

    private AtomicBoolean remember_me;

    private AtomicReference<String> login;
    private AtomicReference<String> password;

    private AtomicReference<AuthorizationType> authorization_type;
    private AtomicBoolean view_information_shown;

    private AtomicInteger camera_facing;
    private AtomicBoolean mute_sound;
    private AtomicBoolean background_work;
    private AtomicBoolean auto_turn_on;
    private AtomicBoolean start_on_boot;
    private AtomicBoolean last_stream_state;
    private AtomicBoolean show_motion_mask;
    private AtomicInteger crash_count;

    /**
     * Null when no zones have been saved, because Gson parses the empty default string to null.
     */
    private List<DetectorZone> detection_zones;

    /**
     * Regex that accepts either '*' or 'x' between width and height, so "1280x720" and "1280*720"
     * both split into two parts.
     */
    private static final String RESOLUTION_IN_STRING_DELIMETER = "[\\*x]";

    public static enum StreamType {
        MAIN,
        SUB
    }

    private static Preferences instance;

    /**
     * Only the first call's context matters. Its application context is kept, so the singleton
     * does not hold on to an activity, and synchronized stops two threads from creating two
     * instances.
     */
    @NonNull
    public synchronized static Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences();
            instance.application_context = context.getApplicationContext();
            instance.initFromSharedPreferences();
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    @Nullable
    public synchronized static Preferences getInstance() {
        return instance;
    }

    /**
     * Defaults: remember me, muted sound, last stream on, background work and auto turn-on are
     * true, start on boot and the motion mask are false. The back camera is used, and login and
     * password are empty.
     */
    private void initFromSharedPreferences(){
        shared_prefs = PreferenceManager.getDefaultSharedPreferences(application_context);

        videoSettings = new AtomicReference<>(new VideoSettings(shared_prefs));

        remember_me = new AtomicBoolean(shared_prefs.getBoolean(PREFERENCE_REMEMBER_ME, true));

        login = new AtomicReference<>(shared_prefs.getString(PREFERENCE_EMAIL, ""));
        password = new AtomicReference<>(shared_prefs.getString(PREFERENCE_PASSWORD, ""));

        camera_facing = new AtomicInteger(shared_prefs.getInt(PREFERENCE_CAMERA_FACING, Camera.CameraInfo.CAMERA_FACING_BACK));
        mute_sound = new AtomicBoolean(shared_prefs.getBoolean(PREFERENCE_MUTE_SOUND, true));
        last_stream_state = new AtomicBoolean(shared_prefs.getBoolean(PREFERENCE_LAST_STREAM_STATE , true));

        show_motion_mask = new AtomicBoolean(shared_prefs.getBoolean(PREFERENCE_SHOW_MOTION_MASK, false));

        // valueOf throws IllegalArgumentException if the stored name matches no AuthorizationType
        // constant. UNKNOWN is used only when nothing is stored.
        authorization_type = new AtomicReference<>(AuthorizationType.valueOf(shared_prefs.getString(PREFERENCE_AUTH_TYPE, AuthorizationType.UNKNOWN.name())));
        view_information_shown = new AtomicBoolean(shared_prefs.getBoolean(PREFERENCE_VIEW_INFORMATION_SHOWN, false));

        Type typeOfObjectsList = new TypeToken<ArrayList<DetectorZone>>(){}.getType();
        detection_zones = new Gson().fromJson(shared_prefs.getString(PREFERENCE_DETECTION_ZONES, ""), typeOfObjectsList);
        background_work = new AtomicBoolean(shared_prefs.getBoolean(PREFERENCE_WORK_IN_BACKGROUND, true));
        auto_turn_on = new AtomicBoolean(shared_prefs.getBoolean(PREFERENCE_AUTO_TURN_ON, true));
        start_on_boot = new AtomicBoolean(shared_prefs.getBoolean(PREFERENCE_START_ON_BOOT, false));

        crash_count = new AtomicInteger(shared_prefs.getInt(PREFERENCE_CRASH_COUNT_SINCE_CLEAN_EXIT, 0));
    }

    /**
     * Uses commit, so the new count is on disk before the method returns.
     */
    public void incrementCrashCount(){
        crash_count.getAndIncrement();
        SharedPreferences.Editor prefs = shared_prefs.edit();
        prefs.putInt(PREFERENCE_CRASH_COUNT_SINCE_CLEAN_EXIT, crash_count.get());
        prefs.commit();
    }

    public boolean isEnoughCrashes(){
        return crash_count.get() >= MAX_ALLOWED_CRASHES_IN_A_RAW;
    }

    /**
     * Written synchronously, like the increment.
     */
    public void resetCrashCount(){
        crash_count.set(0);
        SharedPreferences.Editor prefs = shared_prefs.edit();
        prefs.putInt(PREFERENCE_CRASH_COUNT_SINCE_CLEAN_EXIT, crash_count.get());
        prefs.commit();
    }

    public boolean isRememberMe(){
        return remember_me.get();
    }

    /**
     * apply persists in the background, while the in-memory value is visible at once.
     */
    public void setRememberMe(boolean r){
        this.remember_me.set(r);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putBoolean(PREFERENCE_REMEMBER_ME, remember_me.get());
        pref.apply();
    }

    public boolean showMotionMask(){
        return show_motion_mask.get();
    }

    public void setShowMotionMask(boolean show){
        this.show_motion_mask.set(show);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putBoolean(PREFERENCE_SHOW_MOTION_MASK, show_motion_mask.get());
        pref.apply();
    }

    @NonNull
    public String getLogin(){
        return login.get();
    }

    public void setLogin(String new_login){
        login.set(new_login);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putString(PREFERENCE_EMAIL, login.get());
        pref.apply();
    }

    public boolean workInBackground(){
        return background_work.get();
    }

    public void setBackgroundWork(boolean work){
        background_work.set(work);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putBoolean(PREFERENCE_WORK_IN_BACKGROUND, work);
        pref.apply();
    }

    public boolean isAutoTurnOn(){
        return auto_turn_on.get();
    }

    public void setAutoTurnOn(boolean auto){
        auto_turn_on.set(auto);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putBoolean(PREFERENCE_AUTO_TURN_ON, auto);
        pref.apply();
    }

    public boolean startOnBoot(){
        return start_on_boot.get();
    }

    public void setStartOnBoot(boolean start){
        start_on_boot.set(start);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putBoolean(PREFERENCE_START_ON_BOOT, start);
        pref.apply();
    }

    @NonNull
    public String getPassword(){
        return password.get();
    }

    public void setPassword(String new_password){
        password.set(new_password);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putString(PREFERENCE_PASSWORD, password.get());
        pref.apply();
    }

    public AuthorizationType getAuthorizationType(){
        return authorization_type.get();
    }

    /**
     * Stores toString and reads it back with valueOf at startup, so the enum's toString must keep
     * returning the constant name.
     */
    public void setAuthorizationType(AuthorizationType auth){
        this.authorization_type.set(auth);
        final SharedPreferences.Editor prefs = shared_prefs.edit();
        prefs.putString(PREFERENCE_AUTH_TYPE, authorization_type.get().toString());
        prefs.commit();

    }

    public boolean getViewInformationShown(){
        return view_information_shown.get();
    }

    public void setViewInformationShown(boolean shown){
        this.view_information_shown.set(shown);
        final SharedPreferences.Editor prefs = shared_prefs.edit();
        prefs.putBoolean(PREFERENCE_VIEW_INFORMATION_SHOWN, view_information_shown.get());
        prefs.commit();

    }

    public int getCameraFacing(){
        return camera_facing.get();
    }

    public void setCameraFacing(int facing){
        camera_facing.set(facing);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putInt(PREFERENCE_CAMERA_FACING, camera_facing.get());
        pref.apply();
    }

    public boolean lastStreamState(){
        return last_stream_state.get();
    }

    public void setLastStreamState(boolean on){
        last_stream_state.set(on);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putBoolean(PREFERENCE_LAST_STREAM_STATE, last_stream_state.get());
        pref.apply();
    }

    public boolean isMuted(){
        return mute_sound.get();
    }

    public void setMuted(boolean muted){
        mute_sound.set(muted);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putBoolean(PREFERENCE_MUTE_SOUND, mute_sound.get());
        pref.apply();
    }

    public List<DetectorZone> getDetectorZones(){
        return this.detection_zones;
    }

    /**
     * The argument is JSON for a list of DetectorZone. It is parsed and then re-serialized before
     * storing, so JSON properties Gson does not map to DetectorZone are dropped. An empty string
     * leaves zones null and stores "null".
     */
    public void setDetectorZones(String j_zones){
        Type typeOfObjectsList = new TypeToken<ArrayList<DetectorZone>>(){}.getType();
        this.detection_zones = new Gson().fromJson(j_zones, typeOfObjectsList);
        SharedPreferences.Editor pref = shared_prefs.edit();
        pref.putString(PREFERENCE_DETECTION_ZONES, new Gson().toJson(detection_zones));
        pref.apply();
    }

    public int getMainStreamWidth() { return videoSettings.get().getWidth(); }

    public int getMainStreamHeight() { return videoSettings.get().getHeight(); }

    public int getMainStreamFramerate(){
        return videoSettings.get().getFramerate();
    }

    /**
     * The stored rate is in kbit/s and the result is in bit/s, e.g. the default 2000 gives
     * 2,000,000.
     */
    public int getMainStreamBitrate(){
        return videoSettings.get().getBitrate() * 1000;
    }

    public int getMainStreamSyncInterval(){
        return videoSettings.get().getSyncInterval();
    }

    /**
     * Applies only the fields the server sent: a null or empty resolution and zero numbers leave
     * the current values. "1280x720" sets width 1280 and height 720, while a resolution with fewer
     * than two numeric parts throws. Framerate is stored before the sync interval because
     * VideoSettings divides the interval by the current framerate, so 60 at 30 fps becomes 2.
     */
    public void setVideoSettings(RemoteVideoSettings remoteSettings){
        StreamConfig mainSettings = remoteSettings.getMainStreamConfig();
        if((mainSettings.resolution != null) && (!"".equals(mainSettings.resolution))) {
            String[] sRes = mainSettings.resolution.split(RESOLUTION_IN_STRING_DELIMETER);
            videoSettings.get().setWidth(Integer.parseInt(sRes[0]));
            videoSettings.get().setHeight(Integer.parseInt(sRes[1]));
        }
        if(mainSettings.bitrate != 0)
            videoSettings.get().setBitrate(mainSettings.bitrate);
        if(mainSettings.framerate != 0)
            videoSettings.get().setFramerate(mainSettings.framerate);
        if(mainSettings.sync_interval != 0)
            videoSettings.get().setSyncInterval(mainSettings.sync_interval);
    }

    /**
     * Each setter persists its value first. The removals then delete the remember-me and password
     * keys, so on the next load remember me reverts to its default of true. The login and the
     * stored NONE auth type remain.
     */
    public void clearForLogout(){
        setRememberMe(false);
        setPassword("");
        setAuthorizationType(AuthorizationType.NONE);
        SharedPreferences.Editor prefs = shared_prefs.edit();
        prefs.remove(PREFERENCE_REMEMBER_ME);
        prefs.remove(PREFERENCE_PASSWORD);
        prefs.commit();
    }

    /**
     * clear() erases every key in the default preferences, including stream settings, zones and
     * crash count, so the next load uses defaults everywhere, e.g. UNKNOWN auth type rather than
     * NONE. In-memory fields other than the four reset here keep their values until then.
     */
    public void clearForForget(){
        setRememberMe(false);
        setPassword("");
        setLogin("");
        setAuthorizationType(AuthorizationType.NONE);
        SharedPreferences.Editor prefs = shared_prefs.edit();
        prefs.clear();
        prefs.commit();
    }
}
