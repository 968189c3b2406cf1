/*
 * Static helpers that build and adjust notification channels and configuration values, one
 * property per method. The two factories fix the channel ids "playback" and "island" with low and
 * default importance. The setters change a channel object only in memory. They take effect once it
 * is passed to NotificationManager, and the system keeps the user's settings for an id that
 * already exists.
 */
package com.selrolia.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;

public abstract class NotificationChannels {

    public static NotificationChannel createPlaybackChannel() {
        return new NotificationChannel("playback",
                "Playback", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createIslandChannel() {
        return new NotificationChannel("island",
                "Now playing in the island", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setControlsDescription(NotificationChannel channel) {
        channel.setDescription("The song that's playing, with play, pause and skip");
    }

    public static void setLiveUpdateDescription(NotificationChannel channel) {
        channel.setDescription("The song at the top of the screen while it plays (an Android 16 live update)");
    }

    /**
     * Writes the given mode straight into the Configuration passed in; no other field is touched.
     */
    public static void setColorMode(Configuration cfg, int mode) {
        cfg.colorMode = mode;
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void disableLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void setLockscreenPublic(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
