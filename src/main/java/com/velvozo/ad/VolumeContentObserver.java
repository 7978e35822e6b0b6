package com.velvozo.ad;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.velvozo.ad.Listener.VolumeCOListener;

/**
 * Watches the system settings and hands the music stream volume to the listener set last, so a
 * mute button follows volume changes made outside the ad.
 */
public class VolumeContentObserver extends ContentObserver {

    /**
     * Static, so one listener serves every observer, and setting a new one replaces the old one.
     */
    private static VolumeCOListener mVolumeCOListener;
    private Context context;

    public VolumeContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    /**
     * Passing null stops delivery, because onChange checks for null.
     */
    public static void setVastListener(VolumeCOListener volumeCOListener) {
        mVolumeCOListener = volumeCOListener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The volume is read fresh on each notification, so the listener can get the same value
        // twice.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mVolumeCOListener != null) {
            mVolumeCOListener.getVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }
}
