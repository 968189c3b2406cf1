/*
 * Tests the SelroLiaMedia plugin and PlaybackService. The plugin mirrors the page's player into a
 * media session, a playback notification, and wake and wifi locks. The service carries the
 * notification and turns its buttons into events. Setup takes the plugin's session, finds its
 * framework session's shadow and listens for action events. service builds PlaybackService with an
 * intent action and runs one start command. Shared static state such as
 * MediaControlsPlugin.playing and PlaybackService.running is set directly where a test needs a
 * branch.
 */
package com.selrolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.PowerManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowMediaSession;

@Config(shadows = MediaTest.Session.class)
public class MediaTest extends PageTest {
    private MediaControlsPlugin media;
    private MediaSessionCompat session;
    private Session published;
    private String actions;

    @Before
    public void media() throws Exception {
        media = plugin("SelroLiaMedia");
        session = field(media, "session");
        // The framework session behind the compat one is where the Session shadow records what the
        // plugin sets.
        published = Shadow.extract(session.impl.frameworkSession);
        actions = listen("SelroLiaMedia", "action");
    }

    private String events() {
        // Double quotes become single so the expected JSON reads easily inside Java strings.
        return events(actions).toString().replace('"', '\'');
    }

    private boolean locksHeld() throws Exception {
        // True only when the wake lock and the wifi lock are both held.
        return this.<PowerManager.WakeLock>field(media, "wakeLock").isHeld() && this.<WifiManager.WifiLock>field(media, "wifiLock").isHeld();
    }

    private String labels(Notification n) {
        StringBuilder out = new StringBuilder();
        for (Notification.Action action : n.actions) out.append(action.title).append('|');
        return out.toString();
    }

    private PlaybackService service(String action) {
        Intent intent = new Intent(activity, PlaybackService.class).setAction(action);
        // create then startCommand runs onCreate and one onStartCommand for the given action.
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class, intent).create();
        controller.startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void updatePublishesSessionNotificationAndArtwork() throws Exception {
        // Serves a real PNG at the artwork URL so a bitmap can be decoded from it.
        Served.put("art.example/cover.png", Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_lv_or.png")));
        call("SelroLiaMedia", "update", "{'title':'Aube','artist':'Lueur','album':'Nuit','duration':180,'position':12,"
            + "'playing':true,'shuffle':true,'repeat':'one','artwork':'https://art.example/cover.png'}");
        assertEquals("Aube", published.metadata.getText(MediaMetadata.METADATA_KEY_TITLE).toString());
        assertEquals("Nuit", published.metadata.getText(MediaMetadata.METADATA_KEY_ALBUM).toString());
        // Seconds from the page become milliseconds: 180 gives 180000, and position 12 gives
        // 12000.
        assertEquals(180000, published.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, published.state.getState());
        assertEquals(12000, published.state.getPosition());
        // Custom action 0 is shuffle and 1 is repeat, and repeat 'one' reads as Repeat this song.
        assertEquals("Shuffle on", published.state.getCustomActions().get(0).getName().toString());
        assertEquals("Repeat this song", published.state.getCustomActions().get(1).getName().toString());
        assertTrue(published.active);
        assertTrue(locksHeld());

        // The update starts the service with ACTION_REFRESH and the foreground flag.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(PlaybackService.ACTION_REFRESH, start.getAction());
        assertTrue(start.getBooleanExtra(PlaybackService.EXTRA_FOREGROUND, false));
        PlaybackService service = service(start.getAction());
        // While playing, the middle button reads Pause between Previous and Next.
        assertEquals("Shuffle on|Previous|Pause|Next|Repeat this song|", labels(shadowOf(service).getLastForegroundNotification()));
        assertEquals("Aube", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // The worker publishes the art on the session first, then rebuilds the notification.
        await(() -> MediaControlsPlugin.notification.getLargeIcon() != null);
        assertNotNull(published.metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
    }

    @Test
    public void pausedUpdateLetsTheLocksGoAfter15Seconds() throws Exception {
        call("SelroLiaMedia", "update", "{'title':'Aube','playing':true}");
        // loading maps to buffering.
        call("SelroLiaMedia", "update", "{'title':'Aube','loading':true}");
        assertEquals(PlaybackState.STATE_BUFFERING, published.state.getState());
        // Neither playing nor loading means paused; an unknown repeat falls back to off, and an
        // unknown island mode to auto.
        call("SelroLiaMedia", "update", "{'title':'Aube','repeat':'sometimes','island':'maybe'}");
        assertEquals(PlaybackState.STATE_PAUSED, published.state.getState());
        assertEquals("Repeat off", published.state.getCustomActions().get(1).getName().toString());
        assertEquals("auto", field(media, "islandMode"));
        assertEquals("Shuffle off|Previous|Play|Next|Repeat off|", labels(MediaControlsPlugin.notification));
        // The locks are still held after 14 seconds of pause and are gone at 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(locksHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(this.<PowerManager.WakeLock>field(media, "wakeLock").isHeld());
        assertFalse(this.<WifiManager.WifiLock>field(media, "wifiLock").isHeld());
    }

    @Test
    public void stopLetsEverythingGo() throws Exception {
        call("SelroLiaMedia", "update", "{'title':'Aube','playing':true}");
        // The notification is posted by hand so the test can see stop remove it.
        activity.getSystemService(NotificationManager.class).notify(MediaControlsPlugin.NOTIFICATION_ID, MediaControlsPlugin.notification);
        call("SelroLiaMedia", "stop", "{}");
        assertFalse(MediaControlsPlugin.playing);
        assertFalse(this.<PowerManager.WakeLock>field(media, "wakeLock").isHeld());
        assertFalse(published.active);
        assertEquals(PlaybackService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void sessionButtonsReachThePage() {
        MediaControlsPlugin.playing = true;
        MediaSession.Callback buttons = session.impl.callback;
        // onPause and onStop both send pause.
        buttons.onPause();
        buttons.onStop();
        // 90500 milliseconds reach the page as 90.5 seconds.
        buttons.onSeekTo(90500);
        buttons.onCustomAction(MediaControlsPlugin.CUSTOM_SHUFFLE, null);
        buttons.onCustomAction(MediaControlsPlugin.CUSTOM_REPEAT, null);
        // An unknown custom action adds no event.
        buttons.onCustomAction("other", null);
        buttons.onSkipToNext();
        buttons.onSkipToPrevious();
        MediaControlsPlugin.playing = false;
        // With playing false, play is sent, and the flag ends true.
        buttons.onPlay();
        idle();
        assertEquals("[{'action':'pause'}, {'action':'pause'}, {'action':'seek','position':90.5}, {'action':'shuffle'}, "
            + "{'action':'repeat'}, {'action':'next'}, {'action':'prev'}, {'action':'play'}]", events());
        assertTrue(MediaControlsPlugin.playing);
    }

    @Test
    public void notificationButtonsDoWhatTheirBranchSays() throws Exception {
        call("SelroLiaMedia", "update", "{'title':'Aube','playing':true}");
        // TOGGLE sends pause or play depending on MediaControlsPlugin.playing, as the first and
        // last toggles show.
        service(PlaybackService.ACTION_TOGGLE);
        service(PlaybackService.ACTION_NEXT);
        service(PlaybackService.ACTION_PREV);
        service(PlaybackService.ACTION_SHUFFLE);
        service(PlaybackService.ACTION_REPEAT);
        MediaControlsPlugin.playing = false;
        service(PlaybackService.ACTION_TOGGLE);
        idle();
        assertEquals("[{'action':'pause'}, {'action':'next'}, {'action':'prev'}, {'action':'shuffle'}, {'action':'repeat'}, "
            + "{'action':'play'}]", events());
        assertTrue(shadowOf(service(PlaybackService.ACTION_DISMISS)).isStoppedBySelf());
        // running is cleared before the island dismissal, which stops the service and marks
        // islandDismissed on the plugin.
        PlaybackService.running = false;
        assertTrue(shadowOf(service(PlaybackService.ACTION_ISLAND_DISMISSED)).isStoppedBySelf());
        assertTrue(field(media, "islandDismissed"));
    }

    @Test
    public void pausedInTheForegroundTheServiceLeavesItAfterTenMinutes() {
        // A paused update, then a service started with only the foreground extra.
        call("SelroLiaMedia", "update", "{'title':'Aube'}");
        Intent wake = new Intent(activity, PlaybackService.class).putExtra(PlaybackService.EXTRA_FOREGROUND, true);
        PlaybackService service = Robolectric.buildService(PlaybackService.class, wake).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Foreground survives nine minutes of pause and is dropped at ten, with the notification
        // left in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertFalse(shadowOf(service).isForegroundStopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void swipingTheTaskAwayShutsPlaybackDown() throws Exception {
        call("SelroLiaMedia", "update", "{'title':'Aube','playing':true}");
        PlaybackService service = service(PlaybackService.ACTION_REFRESH);
        // Removing the task shuts playback down even while it is playing.
        service.onTaskRemoved(null);
        assertFalse(MediaControlsPlugin.playing);
        assertFalse(published.active);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backgroundIsAskedForAndAnswered() throws Exception {
        String pkg = activity.getPackageName();
        // The status reports whether this package ignores battery optimisation.
        assertEquals("{\"unrestricted\":false}", call("SelroLiaMedia", "backgroundStatus", "{}").getString("data"));
        // allowBackground opens the system request for this package and answers only after the
        // activity result, reporting the new status.
        String id = post("SelroLiaMedia", "allowBackground", "{}");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + pkg, request.getDataString());
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals("{\"unrestricted\":true}", answers(id).get(0).getString("data"));
    }

    @Test
    public void islandRequestsNotificationsThenOpensTheirSettings() throws Exception {
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications off, allowIsland asks for POST_NOTIFICATIONS and holds its answer
        // until the permission result.
        String id = post("SelroLiaMedia", "allowIsland", "{}");
        assertTrue(answers(id).isEmpty());
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals("[android.permission.POST_NOTIFICATIONS]", Arrays.toString(ask.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {0});
        idle();
        assertTrue(answers(id).get(0).getJSONObject("data").has("notifications"));
        // Called again, it opens this app's notification settings instead.
        call("SelroLiaMedia", "allowIsland", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        String status = call("SelroLiaMedia", "islandStatus", "{}").getString("data");
        assertEquals("{\"supported\":false,\"vendor\":\"other\",\"defaultOn\":false,\"notifications\":false,\"promoted\":false}", status);
    }

    @Test
    public void scanFileTakesPathsAndFileUrls() throws Exception {
        // A file URL is decoded to a path, with %20 becoming a space; a file URL with no path is
        // an error.
        call("SelroLiaMedia", "scanFile", "{'path':'file:///sdcard/Music/a%20b.mp3'}");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Music/a b.mp3"));
        assertEquals("no path", call("SelroLiaMedia", "scanFile", "{'path':'file:'}").getJSONObject("error").getString("message"));
    }

    /** Keeps what the plugin publishes on its framework session, which Robolectric drops. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * The last values the plugin handed to the framework session.
         */
        MediaMetadata metadata;
        PlaybackState state;
        boolean active;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
        }

        @Implementation
        protected void setActive(boolean active) {
            this.active = active;
        }
    }
}
