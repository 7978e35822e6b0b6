/*
 * Connects a VideoView to ad-server progress tracking and to a mute toggle on the music stream.
 * setPlayVideoURL reads the zone and request IDs from the item's colon-separated parameter string.
 * When the video is prepared, it starts a background thread that passes elapsed and total seconds
 * to sendTrack every 500 ms. sendTrack fires each progress milestone URL once through onTrackurl.
 * The running flag is shared between the player callbacks and that thread, and completion clears
 * it to end polling.
 */
package com.velvozo.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.velvozo.ad.Listener.AdVideoViewListener;
import com.velvozo.ad.Listener.VolumeCOListener;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.UUID;

public class AdVideoView {

    private Context adContext;
    /**
     * Decides what the next setMute call does: true means it mutes. Mute sets it false and unMute
     * sets it true, so repeated setMute(isUseMute) calls toggle the sound.
     */
    private boolean isUseMute = true;

    /**
     * Written by the player callbacks and read by the polling thread's loop condition.
     */
    boolean running = false;

    private AudioManager mAudioManager;

    /**
     * Last volume reported through VolumeContentObserver; zero selects the mute icon.
     */
    int currentVolume;

    private ImageButton imageButton, replayButton;

    private AdVideoViewListener mAdVideoViewListener;

    /**
     * Per-milestone counters: an event fires only when its counter first reaches 1, so later polls
     * in the same range send nothing.
     */
    private int startNum = 0, firstNum = 0, midNum = 0, thirdNum = 0, fiveNum = 0, activeViewNum = 0;

    private String adParams, zoneId, feebackVideoUrl;

    public AdVideoView(Context mContext) {
        this.adContext = mContext;
        mAudioManager = (AudioManager) adContext.getSystemService(Context.AUDIO_SERVICE);
        imageButton = new ImageButton(adContext);
        replayButton = new ImageButton(adContext);
    }

    /**
     * Hooks tracking into the video: the preparation starts a polling thread and completion
     * ends it and restarts playback so the video loops.
     */
    public void setPlayVideoURL(final VideoView adVideoView, final WebServiceDO.ResultDO rdo) {

        // Mutes on the first call, because isUseMute starts true.
        setMute(isUseMute);

        adParams = rdo.item.p;

        // Field 0 is the zone ID and field 3 the request ID, so a parameter string with fewer than
        // four fields throws here.
        String[] textSplit = adParams.split(":");

        String requestID = textSplit[3];
        String zoneID = zoneId = textSplit[0];

        adVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                running = true;

                // Duration is in milliseconds; it is divided by 1000 below so tracking works in
                // whole seconds.
                final int total = adVideoView.getDuration();

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Polls about twice a second until completion clears running or the
                        // position reaches the duration.
                        do {
                            sendTrack(total / 1000, adVideoView.getCurrentPosition() / 1000,
                                    getVideoVTrack("https://ad.adserver.example/adserver/v?",
                                            requestID, String.valueOf(total / 1000), zoneID));

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // An interrupted sleep is reported to the server with device, OS
                                // and stack trace, and then the loop carries on.
                                AdManage ad = new AdManage();
                                String deviceName = DeviceInfo.getDeviceName();
                                if (deviceName == null || deviceName.length() < 0)
                                    deviceName = "No Data";
                                String osVersion = Build.VERSION.RELEASE;
                                if (osVersion == null || osVersion.length() < 0)
                                    osVersion = "No Data";
                                String param = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
                                        "", adParams, "3.8.1", deviceName, osVersion);
                                CharArrayWriter writer = new CharArrayWriter();
                                PrintWriter target = new PrintWriter(writer);
                                e.printStackTrace(target);
                                target.close();
                                param = String.format("%s\n%s", param, writer.toString());
                                ad.sendException(zoneID, "", param, "InterruptedException");
                            }
                        } while (running && adVideoView.getCurrentPosition() < total);
                    }
                }).start();
            }
        });

        adVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ends the polling loop before playback is restarted.
                running = false;
                // Loop the video
                mp.start();
            }
        });

    }

    /**
     * Registers a volume observer that swaps the icon whenever the volume changes, sets the icon
     * from the last known volume, and toggles the sound on each click.
     */
    public ImageButton setMutButton() {
        imageButton
                .setImageBitmap(Bitmap.createScaledBitmap(AdImage.mute(), 80, 80,
                        true));

        VolumeContentObserver.setVastListener(new VolumeCOListener() {
            @Override
            public void getVolume(int volume) {
                currentVolume = volume;

                if (volume != 0)
                    imageButton
                            .setImageBitmap(Bitmap.createScaledBitmap(
                                    AdImage.Unmute(),
                                    80, 80, true));
                else
                    imageButton.setImageBitmap(Bitmap.createScaledBitmap(
                            AdImage.mute(), 80, 80, true));
            }
        });

        if (currentVolume != 0)
            imageButton.setImageBitmap(Bitmap.createScaledBitmap(
                    AdImage.Unmute(),
                    80, 80, true));
        else
            imageButton
                    .setImageBitmap(Bitmap.createScaledBitmap(AdImage.mute(),
                            80, 80, true));

        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setMute(isUseMute);
            }
        });

        return imageButton;
    }

    private void setMute(Boolean ismute) {
        if (ismute) {
            Mute();
            imageButton
                    .setImageBitmap(Bitmap.createScaledBitmap(AdImage.mute(),
                            80, 80, true));
        } else {
            unMute();
            imageButton.setImageBitmap(Bitmap.createScaledBitmap(
                    AdImage.Unmute(), 80, 80, true));
        }
    }

    private void Mute() {
        // Flag 0 adjusts the volume without showing the system volume UI.
        mAudioManager
                .adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_MUTE, 0);
        isUseMute = false;
    }

    private void unMute() {
        mAudioManager
                .adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_UNMUTE, 0);
        isUseMute = true;
    }

    public ImageButton setReplayButton() {
        replayButton
                .setImageBitmap(Bitmap.createScaledBitmap(AdImage.replay(), 80,
                        80, true));
        replayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        return replayButton;
    }

    private String getVideoVTrack(String baseurl, String adid, String version,
                                  String zoneID) {
        // For example, adid r1, zone z9 and duration 30 give "...v?id=r1-z9&duration=30&track=",
        // and feebackVideo later appends the milestone number.
        return baseurl + "id=" + adid + "-" + zoneID + "&duration=" + version + "&track=";
    }

    private void sendTrack(int total_int, int current_int, String str) {
        // For example, total 20 and current 5 give 25.0. Milestones are 1 at 0%, 2 at 25–49%, 3 at
        // 50–74%, 4 at 75–99% and 5 at exactly 100%; 1–24% fires nothing.
        float track = ((float) current_int / (float) total_int) * 100;

        // The active-view ping is sent once, when the position reads 2 seconds.
        if (current_int == 2)
            if (++activeViewNum == 1)
                onTrackurl(MessageFormat
                        .format("https://ad.adserver.example/adserver/av?p={0}&type=1", adParams));

        if ((int) track == 0) {
            if (++startNum == 1)
                feebackVideo(str, 1);
        } else if ((int) track >= 25 && (int) track < 50) {
            if (++firstNum == 1)
                feebackVideo(str, 2);
        } else if ((int) track >= 50 && (int) track < 75) {
            if (++midNum == 1)
                feebackVideo(str, 3);
        } else if ((int) track >= 75 && (int) track < 100) {
            if (++thirdNum == 1)
                feebackVideo(str, 4);
        } else if ((int) track == 100) {
            if (++fiveNum == 1)
                feebackVideo(str, 5);
        }
    }

    private void onTrackurl(String message) {
        AdManage.feebackURL runitem = new AdManage.feebackURL();
        // Each request gets a fresh random ID.
        runitem.setAdid(UUID.randomUUID().toString());
        runitem.setZoneId(String.valueOf(zoneId));
        // An empty URL is dropped before the request task runs.
        if (message.length() == 0 || message.length() < 1)
            return;
        runitem.execute(message);
    }

    private void feebackVideo(String track_url, int num) {

        String str = track_url + String.valueOf(num);
        onTrackurl(str);
    }

    public void setAdVideoViewListener(
            AdVideoViewListener mAdVideoViewListener) {
        this.mAdVideoViewListener = mAdVideoViewListener;
    }
}
