/*
 * In-memory copy of the main stream's width, height, framerate, bitrate and sync interval, loaded
 * from the SharedPreferences that Preferences passes in. Each setter updates its atomic field and
 * then persists it with apply under the keys Preferences defines, so the value is readable at once
 * and written to disk in the background.
 */
package com.rensazo.cloud.cam.utils;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

class VideoSettings {
    private SharedPreferences prefs;

    AtomicInteger width;
    AtomicInteger height;
    AtomicInteger framerate;
    AtomicInteger bitrate;
    AtomicInteger sync_interval;

    VideoSettings(SharedPreferences prefs){
        this.prefs = prefs;
        // Defaults when nothing is stored: 720x1280, 30 fps, the HD rate of 2000 kbit/s and a sync
        // interval of 1.
        width = new AtomicInteger(prefs.getInt(Preferences.PREFERENCE_MAIN_STREAM_WIDTH, Preferences.DEFAULT_FRONT_CAMERA_WIDTH));
        height = new AtomicInteger(prefs.getInt(Preferences.PREFERENCE_MAIN_STREAM_HEIGHT, Preferences.DEFAULT_FRONT_CAMERA_HEIGHT));
        framerate = new AtomicInteger(prefs.getInt(Preferences.PREFERENCE_MAIN_STREAM_FRAMERATE, 30));
        bitrate = new AtomicInteger(prefs.getInt(Preferences.PREFERENCE_MAIN_STREAM_BITRATE, CameraUtils.getRecommendedBitrate(CameraUtils.Quality.HD)));
        sync_interval = new AtomicInteger(prefs.getInt(Preferences.PREFERENCE_MAIN_STREAM_SYNC_INTERVAL, 1));
    }

    public void setWidth(int width){
        this.width.set(width);
        SharedPreferences.Editor pref = prefs.edit();
        pref.putInt(Preferences.PREFERENCE_MAIN_STREAM_WIDTH, this.width.get());
        pref.apply();
    }

    public void setHeight(int height){
        this.height.set(height);
        SharedPreferences.Editor pref = prefs.edit();
        pref.putInt(Preferences.PREFERENCE_MAIN_STREAM_HEIGHT, this.height.get());
        pref.apply();
    }

    public void setBitrate(int bitrate){
        this.bitrate.set(bitrate);
        SharedPreferences.Editor pref = prefs.edit();
        pref.putInt(Preferences.PREFERENCE_MAIN_STREAM_BITRATE, this.bitrate.get());
        pref.apply();
    }

    public void setFramerate(int framerate){
        this.framerate.set(framerate);
        SharedPreferences.Editor pref = prefs.edit();
        pref.putInt(Preferences.PREFERENCE_MAIN_STREAM_FRAMERATE, this.framerate.get());
        pref.apply();
    }

    /**
     * Divides the argument by the current framerate and clamps the result to 1..4. At 30 fps, 60
     * gives 2, 15 gives 1, 300 gives 4, and 59 gives 1 because integer division truncates. A
     * framerate of 0 makes the division throw ArithmeticException.
     */
    public void setSyncInterval(int sync){
        this.sync_interval.set(Math.min(4, Math.max(sync / framerate.get(), 1)));
        SharedPreferences.Editor pref = prefs.edit();
        pref.putInt(Preferences.PREFERENCE_MAIN_STREAM_SYNC_INTERVAL, this.sync_interval.get());
        pref.apply();
    }

    public int getWidth() { return width.get(); }

    public int getHeight() { return height.get(); }

    public int getBitrate() { return bitrate.get(); }

    public int getFramerate() { return framerate.get(); }

    public int getSyncInterval() { return sync_interval.get(); }
}
