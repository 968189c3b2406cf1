/*
 * Mirrors a web player's state into the system as a media session, an ongoing playback
 * notification and an optional promoted "island" notification, and relays system button presses
 * back to the web side as "action" events. The usual path starts at update(): it stores the track
 * fields, starts an artwork download when the URL changes, takes locks or schedules their release,
 * publishes metadata and playback state, then calls refreshNotification(). That method rebuilds
 * the notification into the static field, hands it to PlaybackService or posts it directly, and
 * ends in scheduleIsland(), which debounces postIsland() on the main-thread handler. load() must
 * run first because it creates the session that update(), shutdown() and buildNotification() use.
 */
package com.selrolia.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.IMediaControllerCallback;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "SelroLiaMedia",
    permissions = {@Permission(strings = {Manifest.permission.POST_NOTIFICATIONS}, alias = "notifications")}
)
public class MediaControlsPlugin extends Plugin {
    // Channel id used by buildNotification; load() creates the channel on API 26 and above.
    static final String CHANNEL = "playback";
    // Id for notify and cancel of the playback notification, kept apart from ISLAND_ID so both
    // notifications can exist together.
    static final int NOTIFICATION_ID = 7041;
    // Longest edge, in pixels, that downloaded artwork may keep; download() subsamples and then
    // scales to reach it.
    static final int ART_SIZE = 320;

    // 1,800,000 ms timeout for each wake lock acquire; holdLocks() re-acquires on every playing
    // update, so the timeout only runs out when updates stop.
    static final long WAKE_LOCK_MS = 30 * 60 * 1000L;

    // 15,000 ms grace before locks are released after a non-playing update; a playing update
    // inside that window cancels the pending release.
    static final long LOCK_RELEASE_MS = 15 * 1000L;

    // True while playing or loading. It is volatile because refreshNotification() and islandNow()
    // read it on the artwork worker thread as well.
    static volatile boolean playing = false;
    // Last notification built by refreshNotification(); it is always rebuilt before the REFRESH
    // intent is sent.
    static volatile Notification notification;
    // Set in load() and cleared in handleOnDestroy() only while it still points at this plugin.
    static volatile MediaControlsPlugin instance;

    // Custom action ids; onCustomAction compares against these, and update() attaches them to the
    // playback state.
    static final String CUSTOM_SHUFFLE = "com.selrolia.mobile.SHUFFLE";
    static final String CUSTOM_REPEAT = "com.selrolia.mobile.REPEAT";


    // Evaluated once at class load from Build fields, so it never changes at runtime.
    static final String VENDOR = vendor();
    // For these vendor keys the island carries the title as short text and never a ticking clock
    // (see islandNow).
    static final boolean ISLAND_SHOWS_TEXT =
        "vivo".equals(VENDOR) || "oplus".equals(VENDOR) || "xiaomi".equals(VENDOR);
    static final String ISLAND_CHANNEL = "island";
    // Separate id so the island can be cancelled without touching the playback notification.
    static final int ISLAND_ID = 7042;

    // Debounce window: scheduleIsland() calls within 500 ms collapse into one postIsland().
    static final long ISLAND_DELAY_MS = 500;

    // A single thread, so downloads run one at a time in request order; handleOnDestroy() shuts it
    // down.
    private final ExecutorService artLoader = Executors.newSingleThreadExecutor();
    private MediaSessionCompat session;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    // Null until the download for the current artworkUrl succeeds; update() resets it whenever the
    // URL changes.
    private Bitmap artwork;

    // An empty title makes islandNow() return null, so no island is shown.
    private String title = "";
    private String artist = "";
    private String album = "";
    // Track length in milliseconds; 0 means unknown and gives the island the 30-minute lifetime.
    private long durationMs = 0;
    private String artworkUrl = "";
    // Always one of "off", "all" or "one" after update() normalizes it.
    private String repeat = "off";
    private boolean shuffle = false;

    // Creates the island channel once per plugin. The flag is set only after creation, so below
    // API 26 this check repeats but does nothing.
    private void ensureIslandChannel(NotificationManager nm) {
        if (islandChannel) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = NotificationChannels.createIslandChannel();
            NotificationChannels.setLiveUpdateDescription(ch);
            NotificationChannels.silenceChannel(ch);
            NotificationChannels.disableVibration(ch);
            NotificationChannels.disableLights(ch);
            NotificationChannels.hideBadge(ch);
            NotificationChannels.setLockscreenPublic(ch);
            nm.createNotificationChannel(ch);
            islandChannel = true;
        }
    }

    // If the query throws, notifications count as enabled, so a failed check never hides the
    // playback notification or island.
    private boolean notificationsOn() {
        try { return NotificationManagerCompat.from(getContext()).areNotificationsEnabled(); }
        catch (Throwable ignored) { return true; }
    }
    // True only on API 36 and above when the manager says the app may post promoted notifications;
    // any failure counts as not promoted.
    private boolean promotedOn() {
        try {
            NotificationManagerCompat compat = NotificationManagerCompat.from(getContext());
            if (Build.VERSION.SDK_INT >= 36) return compat.canPostPromotedNotifications();
        } catch (Throwable ignored) {}
        return false;
    }

    // Immutable snapshot of what the island should show. clockBase is the wall-clock start for a
    // ticking clock, or 0 for none, and expires is the wall-clock millisecond after which the
    // island is out of date.
    public static final class Island {
        final String title, artist;
        final Bitmap art;
        final String shortText;
        final long clockBase;
        final long expires;
        public Island(String title, String artist, Bitmap art, String shortText, long clockBase, long expires) {
            this.title = title; this.artist = artist; this.art = art;
            this.shortText = shortText; this.clockBase = clockBase; this.expires = expires;
        }
        /**
         * Treats two islands as the same when the text matches, the Bitmap is the same instance,
         * both have a clock or both lack one, and the bases differ by under 1.5 s. For example,
         * bases 940,000 and 941,200 differ by 1,200, so small drift in reported positions does not
         * cause a re-post.
         */
        public boolean looksLike(Island o) {
            return o != null && title.equals(o.title) && artist.equals(o.artist) && art == o.art
                && Objects.equals(shortText, o.shortText)
                && (clockBase == 0) == (o.clockBase == 0) && Math.abs(clockBase - o.clockBase) < 1500;
        }
    }
    // Last island posted, or null when none is up; postIsland() and islandDismissed() update it.
    private Island islandShown;
    // Latest target computed by scheduleIsland(); postIsland() reads it after the debounce delay.
    private volatile Island islandWanted;
    // Set by a user dismissal; islandNow() then returns null until playback stops, which clears
    // it.
    private volatile boolean islandDismissed;
    private boolean islandChannel;
    // Main-looper handler on which both the delayed lock release and the debounced island posting
    // run.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable releaseLater = new MediaRunnable(this, 0);
    private final Runnable islandPost = new MediaRunnable(this, 1);
    // True only when the web side reports actual playback; loading alone leaves it false, so the
    // island position does not advance.
    private boolean nowPlaying = false;
    // positionMs and positionAt anchor a playback position to a wall-clock time, so islandNow()
    // can extrapolate the current position.
    private long positionMs = 0;
    private long positionAt = 0;
    private float rate = 1f;
    // Always "on", "off" or "auto" after update() normalizes it.
    private String islandMode = "auto";

    // Creates the playback channel, clears any island left from an earlier process, builds the
    // session and wires its callbacks. Play, next and previous go through start(), which raises
    // the playing state at once; pause, stop, seek and custom actions only forward an event to the
    // web side.
    @Override
    public void load() {
        instance = this;
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createPlaybackChannel();
            NotificationChannels.setControlsDescription(channel);
            NotificationChannels.hideBadge(channel);
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The island id is cancelled at startup because islandShown is null here, so postIsland()
        // would never cancel a leftover island.
        try { ctx.getSystemService(NotificationManager.class).cancel(ISLAND_ID); } catch (Exception ignored) {}

        session = new MediaSessionCompat(ctx);
        session.impl.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { start("play"); }
            @Override public void onPause() { send("pause", -1); }
            // Stop is reported as a pause, so the web side sees only one kind of halt.
            @Override public void onStop() { send("pause", -1); }
            // The session gives milliseconds while events use seconds: 90,500 becomes 90.5.
            @Override public void onSeekTo(long pos) { send("seek", pos / 1000.0); }
            @Override public void onSkipToNext() { start("next"); }
            @Override public void onSkipToPrevious() { start("prev"); }
            @Override public void onCustomAction(String action, android.os.Bundle extras) {
                if (CUSTOM_SHUFFLE.equals(action)) send("shuffle", -1);
                else if (CUSTOM_REPEAT.equals(action)) send("repeat", -1);
            }
        }, new Handler());
    }

    // Calls shutdown() first, so locks, the service and both notifications are dropped while the
    // session still exists. It then tears down the session's internals, clears the framework
    // callback before releasing the MediaSession, and stops the artwork thread.
    @Override
    public void handleOnDestroy() {
        shutdown();

        if (session != null) {
            MediaSessionCompat.MediaSessionImpl impl = session.impl;
            MediaSession mediaSession = impl.frameworkSession;
            impl.controllerCallbacks.kill();
            // clear the framework session's callback handler on API 27
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                try {
                    Field f = mediaSession.getClass().getDeclaredField("mCallback");
                    f.setAccessible(true);
                    Handler h = (Handler) f.get(mediaSession);
                    if (h != null) h.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    Log.w("MediaSessionCompat", "Exception happened while accessing MediaSession.mCallback.", e);
                }
            }
            // The callback is cleared before release, so no further button presses reach this
            // plugin during teardown.
            mediaSession.setCallback(null);
            impl.callback.sessionImpl.set(null);
            mediaSession.release();
        }
        // shutdownNow interrupts a running download and discards queued ones, so no worker touches
        // the session after release.
        artLoader.shutdownNow();
        // Leaves a newer plugin's registration in place if one has already replaced this instance.
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }

    // Handles the island being swiped away. Within the last 10 s before expiry, or after it, the
    // removal counts as the island timing out and it is scheduled again; otherwise it is a user
    // dismissal. For example, with expires at 100,000 a dismissal at 95,000 is past 90,000 and is
    // re-posted.
    public void islandDismissed() {
        Island was = islandShown;
        islandShown = null;
        if (was != null && System.currentTimeMillis() >= was.expires - 10_000) {
            scheduleIsland();
        } else {
            islandDismissed = true;
            islandWanted = null;
        }
    }


    @PluginMethod
    public void update(PluginCall call) {
        title = call.getString("title", "");
        artist = call.getString("artist", "");
        album = call.getString("album", "");
        durationMs = (long) (call.getDouble("duration", 0d) * 1000);

        positionMs = (long) (call.getDouble("position", 0d) * 1000);
        // Records when the position was sampled, so islandNow() can advance it by the elapsed
        // wall-clock time.
        positionAt = System.currentTimeMillis();

        boolean pl = Boolean.TRUE.equals(call.getBoolean("playing", false));
        nowPlaying = pl;
        // Loading only counts when not playing, so the state below is never both playing and
        // buffering.
        boolean loading = !pl && Boolean.TRUE.equals(call.getBoolean("loading", false));
        rate = call.getFloat("rate", 1f);
        shuffle = Boolean.TRUE.equals(call.getBoolean("shuffle", false));
        repeat = call.getString("repeat", "off");
        if (!"all".equals(repeat) && !"one".equals(repeat)) repeat = "off";
        islandMode = call.getString("island", "auto");
        // Any unknown mode falls back to "auto".
        if (!"on".equals(islandMode) && !"off".equals(islandMode)) islandMode = "auto";

        String url = call.getString("artwork", "");
        // The URL is compared and stored below, so a null value is turned into an empty string
        // first.
        if (url == null) url = "";
        // A new download starts only when the URL changes, and old art is cleared at once so it is
        // never shown with the new track. An empty or non-https URL clears the art and loads
        // nothing.
        if (!url.equals(artworkUrl)) {
            artworkUrl = url;
            artwork = null;
            loadArtwork(url);
        }
        // Loading counts as playing, so locks and the foreground notification stay up while
        // buffering.
        playing = pl || loading;
        if (playing) holdLocks();
        else {
            // Removing before posting keeps only one pending release, 15 s after the latest
            // non-playing update.
            handler.removeCallbacks(releaseLater);
            handler.postDelayed(releaseLater, LOCK_RELEASE_MS);
        }

        session.setMetadata(metadata());
        PlaybackStateCompat state;
        {

            // The list order sets the button order for controllers: shuffle first, then repeat.
            ArrayList<PlaybackStateCompat.CustomAction> custom = new ArrayList<>();
            String shuffleLabel = shuffle ? "Shuffle on" : "Shuffle off";
            int shuffleIcon = shuffle ? R.drawable.ic_shuffle_on : R.drawable.ic_shuffle_off;
            if (TextUtils.isEmpty(CUSTOM_SHUFFLE)) throw new IllegalArgumentException("You must specify an action to build a CustomAction");
            if (TextUtils.isEmpty(shuffleLabel)) throw new IllegalArgumentException("You must specify a name to build a CustomAction");
            if (shuffleIcon == 0) throw new IllegalArgumentException("You must specify an icon resource id to build a CustomAction");
            custom.add(new PlaybackStateCompat.CustomAction(shuffleIcon, CUSTOM_SHUFFLE, shuffleLabel));
            String repeatLabel = repeatLabel();
            int repeatIcon = repeatIcon();
            if (TextUtils.isEmpty(CUSTOM_REPEAT)) throw new IllegalArgumentException("You must specify an action to build a CustomAction");
            if (TextUtils.isEmpty(repeatLabel)) throw new IllegalArgumentException("You must specify a name to build a CustomAction");
            if (repeatIcon == 0) throw new IllegalArgumentException("You must specify an icon resource id to build a CustomAction");
            custom.add(new PlaybackStateCompat.CustomAction(repeatIcon, CUSTOM_REPEAT, repeatLabel));

            // The state is PLAYING, BUFFERING when loading, and otherwise PAUSED. The speed is 0
            // unless playing, so controllers do not advance the position, and the elapsedRealtime
            // timestamp anchors positionMs.
            state = new PlaybackStateCompat(
                pl ? PlaybackStateCompat.STATE_PLAYING : loading ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED,
                positionMs, 0, pl ? rate : 0f,
                PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE, 0, null,
                SystemClock.elapsedRealtime(), custom, -1, null);
        }
        // The new state is stored on the session implementation before controllers are told about
        // it.
        MediaSessionCompat.MediaSessionImpl impl = session.impl;
        impl.playbackState = state;
        // push the new state to connected controllers
        synchronized (impl.lock) {
            // Walks the registered controllers from the last index down; a RemoteException from
            // one is ignored, so the others still receive the state.
            for (int index = impl.controllerCallbacks.beginBroadcast() - 1; index >= 0; index--) {
                IMediaControllerCallback controller = impl.controllerCallbacks.getBroadcastItem(index);
                try { controller.onPlaybackStateChanged(state); } catch (RemoteException ignored) {}
            }
            impl.controllerCallbacks.finishBroadcast();
        }
        MediaSession mediaSession = impl.frameworkSession;
        // build and cache the framework playback state
        if (state.frameworkState == null) {
            PlaybackState.Builder builder = new PlaybackState.Builder();
            builder.setState(state.state, state.position, state.speed, state.updateTime);
            builder.setBufferedPosition(state.bufferedPosition);
            builder.setActions(state.actions);
            builder.setErrorMessage(state.errorMessage);
            ArrayList<PlaybackStateCompat.CustomAction> actions = state.customActions;
            int size = actions.size();
            // Each custom action is copied in list order, so framework controllers see the same
            // button order.
            for (int index = 0; index < size; index++) {
                PlaybackStateCompat.CustomAction action = actions.get(index);
                PlaybackState.CustomAction.Builder actionBuilder =
                    new PlaybackState.CustomAction.Builder(action.action, action.name, action.icon);
                actionBuilder.setExtras(action.extras);
                builder.addCustomAction(actionBuilder.build());
            }
            builder.setActiveQueueItemId(state.activeItemId);
            builder.setExtras(state.extras);
            state.frameworkState = builder.build();
        }
        // The state is published before activation, so the active session never shows the previous
        // state.
        mediaSession.setPlaybackState(state.frameworkState);
        session.impl.frameworkSession.setActive(true);
        // registered listeners are not supported
        Iterator listeners = session.activeListeners.iterator();
        if (listeners.hasNext()) {
            listeners.next().getClass();
            throw new ClassCastException();
        }

        // The notification is rebuilt last so it reflects every field set above, including shuffle
        // and repeat.
        refreshNotification();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        shutdown();
        call.resolve();
    }


    // Used for session play, next and previous. When playback is not yet marked as playing, it
    // takes locks and refreshes the notification before forwarding the command, so the service
    // goes foreground without waiting for the next update().
    public void start(String command) {
        if (!playing) {
            playing = true;
            holdLocks();
            refreshNotification();
        }
        send(command, -1);
    }

    // A negative position means none, so the event carries only the action; positions are in
    // seconds.
    public void send(String action, double position) {
        JSObject data = new JSObject();
        data.put("action", action);
        if (position >= 0) data.put("position", position);
        notifyListeners("action", data);
    }

    // Clears the playing state, releases locks, deactivates the session, stops the service and
    // cancels both notifications. It can run before load(), in which case session is null and only
    // the session step is skipped.
    public void shutdown() {
        playing = false;
        releaseLocks();
        Context ctx = getContext();
        if (session != null) {
            session.impl.frameworkSession.setActive(false);
            // registered listeners are not supported
            Iterator listeners = session.activeListeners.iterator();
            if (listeners.hasNext()) {
                listeners.next().getClass();
                throw new ClassCastException();
            }
        }
        // Each system call is wrapped on its own, so one failure does not stop the later cleanup.
        try { ctx.stopService(new Intent(ctx, PlaybackService.class)); } catch (Exception ignored) {}
        try { ctx.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID); } catch (Exception ignored) {}
        islandWanted = null;
        handler.removeCallbacks(islandPost);
        // Replaces any pending debounced post with an immediate one; postIsland() then sees no
        // target and clears islandShown.
        handler.post(islandPost);
        try { ctx.getSystemService(NotificationManager.class).cancel(ISLAND_ID); } catch (Exception ignored) {}
    }


    @PermissionCallback
    private void notificationsAnswered(PluginCall call) {
        if (call == null) return;
        call.resolve(islandState());
        refreshNotification();
    }

    // Starts from the activity when one exists, otherwise from the context with NEW_TASK, which
    // Android requires outside an activity. The fallback is tried only if the primary intent
    // throws.
    private void openSettings(Intent primary, Intent fallback) {
        Activity act = getActivity();
        try {
            if (act != null) act.startActivity(primary);
            else getContext().startActivity(primary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            if (fallback == null) return;
            try {
                if (act != null) act.startActivity(fallback);
                else getContext().startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }
    }

    @PluginMethod
    public void backgroundStatus(PluginCall call) {
        JSObject data = new JSObject();
        data.put("unrestricted", unrestricted());
        call.resolve(data);
    }

    @PluginMethod
    public void allowBackground(PluginCall call) {
        if (unrestricted() || getActivity() == null) { backgroundStatus(call); return; }
        try {
            startActivityForResult(call,
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + getContext().getPackageName())),
                "backgroundAnswered");
        } catch (Exception e) {
            try { getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ignored) {}
            getBridge().releaseCall(call);
            backgroundStatus(call);
        }
    }

    @ActivityCallback
    private void backgroundAnswered(PluginCall call, ActivityResult result) {
        if (call == null) return;
        getBridge().releaseCall(call);
        backgroundStatus(call);
    }

    private boolean unrestricted() {
        // A missing PowerManager counts as restricted.
        PowerManager pm = getContext().getSystemService(PowerManager.class);
        return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    @PluginMethod
    public void allowIsland(PluginCall call) {
        boolean openSettings = !Boolean.FALSE.equals(call.getBoolean("settings", true));
        String pkg = getContext().getPackageName();
        if (!notificationsOn()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getActivity() == null
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                || getPermissionState("notifications") == PermissionState.DENIED) {
                if (openSettings) openSettings(
                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg),
                    null);
            } else {
                requestPermissionForAlias("notifications", call, "notificationsAnswered");
                return;
            }
        } else if (openSettings && Build.VERSION.SDK_INT >= 36 && !promotedOn()) {
            // The promotion screen action is given as a string; the app notification settings act
            // as the fallback if it fails to open.
            Intent promotion = new Intent("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS")
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
            Intent fallback = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
            // jump straight to the live alert switch in oplus settings
            if ("oplus".equals(VENDOR)) {
                promotion.putExtra(":settings:fragment_args_key", "shown_as_live_alert_enable_key");
                fallback.putExtra(":settings:fragment_args_key", "shown_as_live_alert_enable_key");
            }
            openSettings(promotion, fallback);
        }
        // Resolves as soon as any settings screen opens, so the result shows the state from before
        // the user acts there.
        call.resolve(islandState());
    }

    @PluginMethod
    public void islandStatus(PluginCall call) {
        call.resolve(islandState());
    }

    @PluginMethod
    public void scanFile(PluginCall call) {
        String path = call.getString("path", "");
        if (path != null && path.startsWith("file:")) path = Uri.parse(path).getPath();
        if (path == null || path.isEmpty()) {
            call.reject("no path");
            return;
        }
        MediaScannerConnection.scanFile(getContext(), new String[]{path}, null, null);
        call.resolve();
    }

    private JSObject islandState() {
        // Support depends only on the API level; the notifications and promoted flags are reported
        // so the web side can explain what is missing.
        boolean supported = Build.VERSION.SDK_INT >= 36;
        JSObject data = new JSObject();
        data.put("supported", supported);
        data.put("vendor", VENDOR);
        // Matches the "auto" branch of islandOn(), so defaultOn tells whether "auto" shows the
        // island.
        data.put("defaultOn", supported && "vivo".equals(VENDOR));
        data.put("notifications", notificationsOn());
        data.put("promoted", supported && promotedOn());
        return data;
    }

    // "on" always shows the island and "auto" shows it for one vendor key only; "off", or any API
    // below 36, never does.
    private boolean islandOn() {
        if (Build.VERSION.SDK_INT < 36) return false;
        return "on".equals(islandMode) || "auto".equals(islandMode) && "vivo".equals(VENDOR);
    }

    // Computes the island for this moment, or null. For example, with positionMs 60,000 sampled at
    // 1,000,000 and now 1,010,000 at rate 1, the position is 70,000 and clockBase is 940,000, so a
    // clock counting from there shows 70 s. With a duration of 200,000 the lifetime is 130,000 +
    // 120,000 = 250,000 ms; when paused or with unknown duration it is 30 minutes.
    private Island islandNow() {
        // Stopping clears a past dismissal, so the next playback shows the island again.
        if (!playing) islandDismissed = false;
        if (!playing || islandDismissed || !islandOn() || title.isEmpty()) return null;
        long now = System.currentTimeMillis();
        // Rates of 0.05 or less are treated as 1, so the lifetime division never blows up near
        // zero.
        float speed = rate > 0.05f ? rate : 1f;
        long position = positionMs + (nowPlaying ? (long) ((now - positionAt) * speed) : 0);
        // a ticking clock only works when playback runs at normal speed and no text is shown
        long clockBase = nowPlaying && !ISLAND_SHOWS_TEXT && Math.abs(speed - 1f) < 0.01f
            ? positionAt - positionMs : 0;
        long lifetime = nowPlaying && durationMs > 0
            ? (long) (Math.max(0L, durationMs - position) / speed) + 120_000
            : 30 * 60 * 1000L;
        return new Island(title, artist, artwork, ISLAND_SHOWS_TEXT ? title : null, clockBase, now + lifetime);
    }

    // Synchronized because refreshNotification() reaches it from both the plugin call thread and
    // the artwork worker.
    private synchronized void scheduleIsland() {
        islandWanted = islandNow();
        handler.removeCallbacks(islandPost);
        handler.postDelayed(islandPost, ISLAND_DELAY_MS);
    }

    static void postIslandFor(MediaControlsPlugin plugin) { plugin.postIsland(); }

    // Runs on the main thread after the debounce delay. The island is dropped when notifications
    // are off or the app is not promoted. It is re-posted only when it differs or its expiry moves
    // more than 5 s later, and every error is swallowed.
    private void postIsland() {
        try {
            Island wanted = islandWanted;
            NotificationManager manager = getContext().getSystemService(NotificationManager.class);
            if (wanted != null && (!notificationsOn() || !promotedOn())) wanted = null;
            if (wanted == null) {
                if (islandShown != null) manager.cancel(ISLAND_ID);
                islandShown = null;
                return;
            }
            // When islandShown is null, looksLike() returns false and the condition
            // short-circuits, so islandShown.expires is never read.
            if (!wanted.looksLike(islandShown) || wanted.expires > islandShown.expires + 5000) {
                ensureIslandChannel(manager);
                manager.notify(ISLAND_ID, buildIsland(getContext(), wanted));
                islandShown = wanted;
            }
        } catch (Throwable ignored) {}
    }

    // Builds the island on its own channel with Pause and Next buttons. Its delete intent reports
    // ISLAND_DISMISSED to PlaybackService, and the promoted-ongoing extra is always set.
    private Notification buildIsland(Context ctx, Island island) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, ISLAND_CHANNEL);
        builder.setSmallIcon(R.drawable.ic_stat_selrolia);
        builder.setContentTitle(island.title);
        builder.setContentText(island.artist);
        builder.setLargeIcon(island.art);
        builder.setContentIntent(openApp(ctx));
        builder.setDeleteIntent(PlaybackService.intent(ctx, "com.selrolia.mobile.ISLAND_DISMISSED", 7));
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setLocalOnly(true);
        builder.getExtras().putBoolean("android.requestPromotedOngoing", true);
        // Given at least 60,000 ms, or the time left until the island expires if that is longer.
        builder.setTimeoutAfter(Math.max(60_000L, island.expires - System.currentTimeMillis()));
        builder.addAction(android.R.drawable.ic_media_pause, "Pause",
            PlaybackService.intent(ctx, "com.selrolia.mobile.TOGGLE", 2));
        builder.addAction(android.R.drawable.ic_media_next, "Next",
            PlaybackService.intent(ctx, "com.selrolia.mobile.NEXT", 3));
        // Short text is present only for the vendor keys in ISLAND_SHOWS_TEXT.
        String shortText = island.shortText;
        if (shortText != null) {
            builder.setShortCriticalText(shortText);
            if (Build.VERSION.SDK_INT < 36) builder.getExtras().putString("android.shortCriticalText", shortText);
        }
        // A positive clockBase becomes the notification time; otherwise no clock is shown.
        if (island.clockBase > 0) {
            builder.setShowWhen(true);
            builder.setWhen(island.clockBase);
            builder.setUsesChronometer(true);
        } else {
            builder.setShowWhen(false);
        }
        return builder.build();
    }

    // Builds the playback notification from the current fields. The five actions are added as
    // shuffle, previous, play/pause, next and repeat, each with its own request code, and the
    // play/pause icon and label follow the playing flag.
    private Notification buildNotification(Context ctx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL);
        builder.setSmallIcon(R.drawable.ic_stat_selrolia);
        builder.setContentTitle(title);
        builder.setContentText(artist);
        builder.setLargeIcon(artwork);
        builder.setContentIntent(openApp(ctx));
        builder.setDeleteIntent(PlaybackService.intent(ctx, "com.selrolia.mobile.DISMISS", 4));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        builder.setColorized(true);
        builder.setOngoing(playing);
        boolean on = shuffle;
        builder.addAction(on ? R.drawable.ic_shuffle_on : R.drawable.ic_shuffle_off, on ? "Shuffle on" : "Shuffle off",
            PlaybackService.intent(ctx, "com.selrolia.mobile.SHUFFLE_BUTTON", 5));
        builder.addAction(android.R.drawable.ic_media_previous, "Previous",
            PlaybackService.intent(ctx, "com.selrolia.mobile.PREV", 1));
        builder.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
            playing ? "Pause" : "Play",
            PlaybackService.intent(ctx, "com.selrolia.mobile.TOGGLE", 2));
        builder.addAction(android.R.drawable.ic_media_next, "Next",
            PlaybackService.intent(ctx, "com.selrolia.mobile.NEXT", 3));
        builder.addAction(repeatIcon(), repeatLabel(),
            PlaybackService.intent(ctx, "com.selrolia.mobile.REPEAT_BUTTON", 6));
        MediaStyle style = new MediaStyle();
        style.token = session.impl.token;
        // previous, play/pause and next in the compact view
        style.compactActions = new int[]{1, 2, 3};
        builder.setStyle(style);
        return builder.build();
    }

    // Opens the app's launch intent; the intent is immutable, and the extras are updated whenever
    // it is rebuilt.
    private static PendingIntent openApp(Context ctx) {
        return PendingIntent.getActivity(ctx, 0,
            ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Stores the new notification, then starts PlaybackService in foreground mode while playing,
    // sends it a plain REFRESH while it is running, or else posts the notification itself. If
    // starting the service throws, it falls back to posting directly. The island is always
    // rescheduled last.
    private synchronized void refreshNotification() {
        Context ctx = getContext();
        notification = buildNotification(ctx);
        Intent intent = new Intent(ctx, PlaybackService.class).setAction("com.selrolia.mobile.REFRESH");
        try {
            if (playing) {
                Intent foreground = intent.putExtra("foreground", true);
                // API 26 and above start the service through a separate call; older versions use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(ctx, foreground);
                else ctx.startService(foreground);
            } else if (PlaybackService.running) {
                ctx.startService(intent);
            } else {
                ctx.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            try { ctx.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification); }
            catch (Exception ignored) {}
        }
        scheduleIsland();
    }

    // Anything other than "one" or "all" shows the off icon; repeatLabel() follows the same rule.
    private int repeatIcon() {
        if ("one".equals(repeat)) return R.drawable.ic_repeat_one_on;
        if ("all".equals(repeat)) return R.drawable.ic_repeat_on;
        return R.drawable.ic_repeat_off;
    }

    private String repeatLabel() {
        if ("one".equals(repeat)) return "Repeat this song";
        if ("all".equals(repeat)) return "Repeat playlist";
        return "Repeat off";
    }

    // Builds metadata from the current fields: title, artist, album, and duration in milliseconds.
    // The art is added only once it has loaded, so the metadata has no art until the download
    // finishes.
    private MediaMetadataCompat metadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        Bundle extras = builder.bundle;
        builder.putString("android.media.metadata.TITLE", title);
        builder.putString("android.media.metadata.ARTIST", artist);
        builder.putString("android.media.metadata.ALBUM", album);
        if (MediaMetadataCompat.METADATA_KEYS_TYPE.containsKey("android.media.metadata.DURATION")
            && MediaMetadataCompat.METADATA_KEYS_TYPE.get("android.media.metadata.DURATION") != 0) {
            throw new IllegalArgumentException("The android.media.metadata.DURATION key cannot be used to put a long");
        }
        extras.putLong("android.media.metadata.DURATION", durationMs);
        Bitmap art = artwork;
        if (art != null) {
            if (MediaMetadataCompat.METADATA_KEYS_TYPE.containsKey("android.media.metadata.ALBUM_ART")
                && MediaMetadataCompat.METADATA_KEYS_TYPE.get("android.media.metadata.ALBUM_ART") != 2) {
                throw new IllegalArgumentException("The android.media.metadata.ALBUM_ART key cannot be used to put a Bitmap");
            }
            extras.putParcelable("android.media.metadata.ALBUM_ART", art);
        }
        return new MediaMetadataCompat(extras);
    }

    // Only https URLs are fetched. The result is used only if the URL is still current when the
    // download ends, and it then refreshes both the session metadata and the notification.
    private void loadArtwork(String url) {
        if (!url.startsWith("https://")) return;
        artLoader.execute(new PluginRunnable(this, url, 2));
    }

    static void deliverArtwork(MediaControlsPlugin plugin, String url) {
        Bitmap bitmap = download(url);
        // ignore results for artwork that has been replaced meanwhile
        if (bitmap != null && url.equals(plugin.artworkUrl)) {
            plugin.artwork = bitmap;
            plugin.session.setMetadata(plugin.metadata());
            plugin.refreshNotification();
        }
    }

    // Returns a bitmap at most ART_SIZE on its longest edge, or null on any failure. Each
    // connection step has an 8 s timeout. The bounds are decoded first so the full image is never
    // decoded at full size.
    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                bytes = readAll(in);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // Doubles the sample size while half of the current step is still at least 320. For
            // 1200x1200: 1200/2 = 600 gives 2, then 1200/4 = 300 stops, so the image is decoded at
            // 600x600.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= ART_SIZE) {
                opts.inSampleSize *= 2;
            }
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (bitmap == null) return null;
            // Continuing the 1200x1200 case, 320/600 gives a 0.533 scale and a 320x320 result;
            // images already at 320 or smaller are returned unchanged.
            float scale = Math.min(1f, (float) ART_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale >= 1f) return bitmap;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
            // The intermediate bitmap is recycled only when scaling produced a new object.
            if (scaled != bitmap) bitmap.recycle();
            return scaled;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Reads until the stream ends, stopping once the total passes 8 MiB. The check runs after each
    // write, so the result can exceed the cap by up to one 16,384-byte buffer, and a truncated
    // image is passed on as is.
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            if (out.size() > 8 * 1024 * 1024) break;
        }
        return out.toByteArray();
    }

    // Cancels any pending release, then lazily creates both locks on the application context.
    // Neither lock is reference counted, so repeated calls never stack. Each call renews the wake
    // lock's 30-minute timeout, while the Wi-Fi lock is acquired only when not already held.
    // Failures are ignored so playback continues without them.
    private synchronized void holdLocks() {
        handler.removeCallbacks(releaseLater);
        Context app = getContext().getApplicationContext();
        try {
            if (wakeLock == null) {
                wakeLock = app.getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SelroLia:playback");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire(WAKE_LOCK_MS);
        } catch (Exception ignored) {}
        try {
            if (wifiLock == null) {
                wifiLock = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SelroLia:playback");
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception ignored) {}
    }

    static void releaseLocksFor(MediaControlsPlugin plugin) { plugin.releaseLocks(); }

    // Safe to call repeatedly; only locks that are held are released, and any pending delayed
    // release is cancelled first.
    private synchronized void releaseLocks() {
        handler.removeCallbacks(releaseLater);
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {}
    }

    private static String vendor() {
        // Manufacturer and brand are combined and lowercased, so a match in either one counts; the
        // first matching check wins, and anything unmatched is "other".
        String s = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (s.contains("vivo") || s.contains("iqoo")) return "vivo";
        if (s.contains("oppo") || s.contains("oneplus") || s.contains("realme")) return "oplus";
        if (s.contains("xiaomi") || s.contains("redmi") || s.contains("poco")) return "xiaomi";
        if (s.contains("samsung")) return "samsung";
        if (s.contains("honor")) return "honor";
        return "other";
    }

}
