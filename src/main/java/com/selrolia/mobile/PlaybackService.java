/*
 * Keeps the media notification on screen and relays its buttons to MediaControlsPlugin through
 * that plugin's static instance, playing and notification fields. Each start command either
 * forwards a button action or refreshes the notification. show posts the notification as a
 * foreground service while playing or when the start intent asks for it. When paused in the
 * foreground, a ten-minute timer drops foreground status but leaves the notification up. Swiping
 * the task away or the dismiss action stops the service.
 */
package com.selrolia.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;

/**
 * Service qui tient la notification de lecture, au premier plan quand il le faut.
 */
public class PlaybackService extends Service {
    /** Actions relayées aux boutons de la notification média. */
    static final String ACTION_TOGGLE = "com.selrolia.mobile.TOGGLE";
    static final String ACTION_NEXT = "com.selrolia.mobile.NEXT";
    static final String ACTION_PREV = "com.selrolia.mobile.PREV";

    /** L'îlot a été effacé. */
    static final String ACTION_ISLAND_DISMISSED = "com.selrolia.mobile.ISLAND_DISMISSED";
    /** Arrête le service. */
    static final String ACTION_DISMISS = "com.selrolia.mobile.DISMISS";
    /** Non lu ici : le réveil passe par {@link #EXTRA_FOREGROUND}. */
    static final String ACTION_REFRESH = "com.selrolia.mobile.REFRESH";
    /** Boutons aléatoire / répétition de la notification = du player. */
    static final String ACTION_SHUFFLE = "com.selrolia.mobile.SHUFFLE_BUTTON";
    static final String ACTION_REPEAT = "com.selrolia.mobile.REPEAT_BUTTON";

    /** Vrai tant que le service tourne. */
    static volatile boolean running;

    /** Vrai si le service est au premier plan. */
    private boolean foreground;

    /** Clé d'extra : le réveil demande-t-il un premier plan ? */
    static final String EXTRA_FOREGROUND = "foreground";
    /** En pause au premier plan : délai avant d'en sortir (10 min). */
    static final long PAUSED_FOREGROUND_MS = 10 * 60 * 1000L;

    private static final int NOTIFICATION_ID = 7041;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kind 2 reaches ActionRunnable's default branch, which calls runLeaveForeground on this
     * service. The single instance lets removeCallbacks cancel it.
     */
    private final Runnable leaveForeground = new ActionRunnable(2, this);

    public static void runLeaveForeground(PlaybackService service) {
        service.leaveForegroundNow();
    }

    /** Sort du premier plan en laissant la notification affichée. */
    private void leaveForegroundNow() {
        stopForeground(STOP_FOREGROUND_DETACH);
        // Clearing the flag lets the next show call promote the service again when playback
        // resumes.
        foreground = false;
    }

    /**
     * Builds the button intents that start this service with the given action. FLAG_IMMUTABLE
     * stops the receiver from changing them. Distinct request codes keep one PendingIntent per
     * button.
     */
    public static PendingIntent intent(Context c, String action, int requestCode) {
        return PendingIntent.getService(c, requestCode,
                new Intent(c, PlaybackService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Drops a pending exit timer so it cannot run against a destroyed service.
        handler.removeCallbacks(leaveForeground);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read before the flag is set, so the island branch can tell whether this start created
        // the service.
        boolean wasRunning = running;
        running = true;
        String action = (intent != null) ? intent.getAction() : null;
        MediaControlsPlugin plugin = MediaControlsPlugin.instance;

        if (ACTION_ISLAND_DISMISSED.equals(action)) {
            if (plugin != null) plugin.islandDismissed();
            // Démarré par ce seul effacement : rien d'autre à garder en vie.
            if (!wasRunning) stopSelf(startId);
            return START_NOT_STICKY;
        }

        if (ACTION_TOGGLE.equals(action)) {
            if (plugin != null) {
                // Toggle chooses pause or play from the plugin's last known playing state.
                if (MediaControlsPlugin.playing) plugin.send("pause", -1.0);
                else plugin.start("play");
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (plugin != null) plugin.start("next");
        } else if (ACTION_PREV.equals(action)) {
            if (plugin != null) plugin.start("prev");
        } else if (ACTION_SHUFFLE.equals(action)) {
            if (plugin != null) plugin.send("shuffle", -1.0);
        } else if (ACTION_REPEAT.equals(action)) {
            if (plugin != null) plugin.send("repeat", -1.0);
        } else if (ACTION_DISMISS.equals(action)) {
            // Returns before show so the notification is not posted again on a stopping service.
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent or a missing extra counts as no foreground request.
        show(intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false));

        return START_NOT_STICKY;
    }

    /**
     * Publie ou rafraîchit la notification. {@code foreground} = le réveil
     * demande le premier plan. Si le premier plan est refusé, on se replie sur
     * une notification normale.
     */
    private void show(boolean foreground) {
        Notification n = MediaControlsPlugin.notification;
        // Pas encore de notification : on arrête le service.
        if (n == null) {
            stopSelf();
            return;
        }
        boolean playing = MediaControlsPlugin.playing;

        // Cancelling first keeps at most one timer queued, and a resumed track keeps its
        // foreground status.
        handler.removeCallbacks(leaveForeground);
        try {
            // Promotion happens only once; later calls while in the foreground just notify again
            // under the same id. Example: paused with the extra true, the service enters the
            // foreground. Playing and already in the foreground, it takes the notify branch.
            if (!this.foreground && (playing || foreground)) {
                // The media playback type exists only from Android 10. Below that, the
                // two-argument startForeground is used.
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, n, type);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, n, type);
                } else {
                    startForeground(NOTIFICATION_ID, n);
                }
                this.foreground = true;
            } else {
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, n);
            }
        } catch (Exception ignored) {
            // Premier plan refusé : notification normale.
            try {
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, n);
            } catch (Exception ignored2) { }
        }

        // En pause au premier plan : on en sort après PAUSED_FOREGROUND_MS.
        if (this.foreground && !playing) {
            handler.postDelayed(leaveForeground, PAUSED_FOREGROUND_MS);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // L'utilisateur a balayé l'app : on arrête tout.
        MediaControlsPlugin plugin = MediaControlsPlugin.instance;
        if (plugin != null) plugin.shutdown();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

}
