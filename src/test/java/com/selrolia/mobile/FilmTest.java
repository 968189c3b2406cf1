/*
 * Tests the LueurFilm plugin, which lays a WebView for the film site beside the bridge view, in
 * the same parent. The plugin can hide the view and keep it for later. open loads a film and
 * returns the overlay. navigate hands a main-frame URL to the overlay's WebViewClient, drains the
 * looper and returns whether the load was cancelled. The tests follow a film through opening,
 * hiding, reopening, closing and leaving. They check the scripts, intents, downloads, fullscreen
 * handling and events that pass between the overlay, the bridge and the system.
 */
package com.selrolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class FilmTest extends PageTest {
    private static final String FILM = "https://lueurtv.fr/film/1";
    private LueurFilmPlugin film;

    @Before
    public void film() {
        film = plugin("LueurFilm");
    }

    private WebView open(String options) throws Exception {
        assertTrue(call("LueurFilm", "open", options).getBoolean("success"));
        return overlay(film);
    }

    private boolean navigate(WebView view, String url) {
        boolean cancelled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, true));
        idle();
        return cancelled;
    }

    @Test
    public void openLaysTheOverlayOverTheBridgeOnlyForTheSite() throws Exception {
        // Only the exact host of FILM is accepted; the www host is refused and leaves no overlay.
        assertEquals("address", error(call("LueurFilm", "open", "{'url':'https://www.lueurtv.fr/film/1'}")));
        assertNull(overlay(film));
        WebView view = open("{'url':'" + FILM + "'}");
        assertSame(web.getParent(), view.getParent());
        assertEquals(FILM, shadowOf(view).getLastLoadedUrl());
        // The overlay's user agent gains the LUEURApp/android suffix.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" LUEURApp/android"));
        // While the film shows, the bridge is hidden from accessibility and keeps focus from its
        // children.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, web.getImportantForAccessibility());
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, web.getDescendantFocusability());
    }

    @Test
    public void reopenedWhileHiddenTheSameFilmShowsAndAnotherIsRebuilt() throws Exception {
        String leave = listen("LueurFilm", "leave");
        WebView view = open("{'url':'" + FILM + "#t=3'}");
        // A localhost settings link hides the overlay instead of closing it. It gives
        // accessibility back to the bridge and posts that URL as a leave event.
        assertTrue(navigate(view, "https://localhost/?settings=film"));
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, web.getImportantForAccessibility());
        assertEquals("https://localhost/?settings=film", events(leave).get(0).getString("url"));
        // Reopening the same film with only a lueur-prefs hash reuses the hidden view without
        // reloading, so the last URL is still the #t=3 one.
        assertSame(view, open("{'url':'" + FILM + "#lueur-prefs=%7B%7D'}"));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(FILM + "#t=3", shadowOf(view).getLastLoadedUrl());
        // The prefs from the hash are handed, still encoded, to lueurApplyPrefs.
        assertTrue(last(view).contains("lueurApplyPrefs(JSON.parse(decodeURIComponent(\"%7B%7D\")))"));
        navigate(view, "https://localhost/?settings=film");
        // A different film replaces the hidden view and destroys the old one.
        assertNotSame(view, open("{'url':'https://lueurtv.fr/film/2'}"));
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void aRecognisedInviteIsWrittenOnCommitAndAnUnknownOneKeepsIt() throws Exception {
        // invite is a JSON string nested inside the options; a known state such as later is
        // written to localStorage once the page commits.
        WebView view = open("{\"url\":\"" + FILM + "\",\"invite\":\"{\\\"state\\\":\\\"later\\\",\\\"at\\\":500}\"}");
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, FILM);
        assertTrue(last(view).contains("v.state='later';v.at=500;localStorage.setItem(k"));
        // An unknown state keeps the invite already set, so the commit still writes later and 500.
        open("{\"url\":\"" + FILM + "\",\"invite\":\"{\\\"state\\\":\\\"maybe\\\"}\"}");
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, FILM);
        assertTrue(last(view).contains("v.state='later';v.at=500;"));
    }

    @Test
    public void closeRemovesTheOverlayAndGivesFocusBack() throws Exception {
        WebView view = open("{'url':'" + FILM + "'}");
        assertTrue(call("LueurFilm", "close", "{}").getBoolean("success"));
        assertNull(overlay(film));
        assertNull(view.getParent());
        // Closing lets the bridge's children take focus again.
        assertEquals(ViewGroup.FOCUS_AFTER_DESCENDANTS, web.getDescendantFocusability());
        assertTrue(web.isFocusableInTouchMode());
    }

    @Test
    public void musicStateReachesOnlyTheSiteAndItsStartPausesTheFilm() throws Exception {
        WebView view = open("{'url':'" + FILM + "'}");
        // The http artwork is blanked in the state sent to the page, which is why art is expected
        // empty.
        call("LueurFilm", "now", "{'playing':true,'track':{'title':'Aube','artist':'Lueur','art':'http://a.example/c.png'}}");
        int sent = scripts(view).size();
        // The state script is second to last because a pause script follows it when music starts.
        assertTrue(scripts(view).get(sent - 2).startsWith(
            "window.__lueurMusicNow={\"track\":{\"title\":\"Aube\",\"artist\":\"Lueur\",\"art\":\"\"},\"playing\":true};"));
        assertTrue(last(view).contains("m.pause()"));
        // Playing again sends only the state script, with no second pause.
        call("LueurFilm", "now", "{'playing':true}");
        assertEquals(sent + 1, scripts(view).size());
        // Once the overlay is on another site, music state is no longer sent to it.
        view.loadUrl("https://elsewhere.example/");
        call("LueurFilm", "now", "{'playing':false}");
        assertEquals(sent + 1, scripts(view).size());
    }

    @Test
    public void thePageNavigationsBecomeCommandsLeavesOrOutsideViews() throws Exception {
        String command = listen("LueurFilm", "command");
        String leave = listen("LueurFilm", "leave");
        WebView view = open("{'url':'" + FILM + "'}");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A site URL carrying musique is cancelled and becomes a command with that value, while
        // the plain site URL loads.
        assertTrue(navigate(view, "https://lueurtv.fr/univers?musique=next"));
        assertEquals("next", events(command).get(0).getString("action"));
        assertFalse(navigate(view, "https://lueurtv.fr/univers"));
        // A subframe to another host is not overridden.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://ads.example/", false)));
        // Other web hosts and tel: links go to an outside activity, while intent: URLs are
        // cancelled and start nothing.
        assertTrue(navigate(view, "https://shop.example/a"));
        assertEquals("https://shop.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(navigate(view, "tel:123"));
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(navigate(view, "intent://x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // go=music on localhost closes the overlay and posts that URL as a leave.
        assertTrue(navigate(view, "https://localhost/?go=music"));
        assertNull(overlay(film));
        assertEquals("https://localhost/?go=music", events(leave).get(0).getString("url"));
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() throws Exception {
        String leave = listen("LueurFilm", "leave");
        WebView view = open("{'url':'" + FILM + "'}");
        shadowOf(view).pushEntryToHistory(FILM);
        shadowOf(view).pushEntryToHistory("https://lueurtv.fr/film/2");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        // With no history left, back closes the film and leaves with via=back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(overlay(film));
        assertEquals("https://localhost/?go=music&via=back", events(leave).get(0).getString("url"));
    }

    @Test
    public void shareWritesTheFileAndOpensTheChooser() throws Exception {
        WebView view = open("{'url':'" + FILM + "'}");
        LueurFilmPlugin.ShareInterface share = (LueurFilmPlugin.ShareInterface) shadowOf(view).getJavascriptInterface("LueurShare");
        // The space and the ! in the name each become _, and the file is saved under partage in
        // the cache folder and shared through the FileProvider.
        share.share(Base64.encodeToString("image".getBytes(), Base64.DEFAULT), "mon image!.png", "image/png");
        idle();
        File file = new File(activity.getCacheDir(), "partage/mon_image_.png");
        assertEquals("image", new String(Files.readAllBytes(file.toPath())));
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("content://com.selrolia.mobile.fileprovider/partage/mon_image_.png"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Data that is not base64 ends in a toast instead of a chooser.
        share.share("*not base64*", "a.png", "");
        idle();
        assertEquals("Partage impossible", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsFromTheSiteAreEnqueuedWithCookieAndAgent() throws Exception {
        WebView view = open("{'url':'" + FILM + "'}");
        CookieManager.getInstance().setCookie("https://lueurtv.fr", "s=1");
        // Of the two downloads, only the one from the film site is queued, carrying its cookie and
        // the page's user agent.
        shadowOf(view).getDownloadListener().onDownloadStart("https://lueurtv.fr/dl/a.mp4", "Agent/1", "", "video/mp4", 10);
        shadowOf(view).getDownloadListener().onDownloadStart("https://other.example/b.mp4", "Agent/1", "", "video/mp4", 10);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        // The queued request is read from the shadow's requestMap to get at its headers.
        Map<Long, DownloadManager.Request> requests = field(downloads, "requestMap");
        String headers = shadowOf(requests.values().iterator().next()).getRequestHeaders().toString();
        assertTrue(headers, headers.contains("Pair{Cookie s=1}") && headers.contains("Pair{User-Agent Agent/1}"));
    }

    @Test
    public void fullscreenVideoGoesOverTheWindowAndInsetsReachThePage() throws Exception {
        WebView view = open("{'url':'" + FILM + "'}");
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        int[] hidden = new int[2];
        View video = new View(activity);
        // The fullscreen view is added to the decor view, with the system bars shown by swipe.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getInsetsController().getSystemBarsBehavior());
        // Answering the last evaluated script with true switches the activity to sensor landscape.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // A second custom view while one is showing is refused at once through its own callback.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        // Hiding removes the video, frees the orientation and calls the first callback once.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(1, hidden[0]);
        // Applying insets passes them to the page as safe-area CSS variables.
        ViewCompat.dispatchApplyWindowInsets(view, new WindowInsetsCompat.Builder().build());
        assertTrue(last(view), last(view).contains("s.setProperty('--safe-area-inset-top','"));
    }
}
