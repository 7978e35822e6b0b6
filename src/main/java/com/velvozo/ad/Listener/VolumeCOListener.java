/*
 * VolumeContentObserver hands it the music stream volume on each observed change.
 */
package com.velvozo.ad.Listener;

public interface VolumeCOListener {
    void getVolume(int volume);
}
