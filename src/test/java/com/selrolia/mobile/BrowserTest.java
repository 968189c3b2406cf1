/*
 * Tests the LueurBrowser plugin. The plugin shows a second WebView over the bridge view and locks
 * it to the host of the URL it was shown with. Each test calls the plugin through the bridge and
 * takes the overlay with overlay(browser). It then checks what the overlay loads, where it sits,
 * which scripts reach the page and which events come back. The xhdpi qualifier gives a density of
 * 2, so bounds given in page pixels double in the view: a width of 100 becomes 200, and y 20 sits
 * 40 below the bridge's top.
 */
package com.selrolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "xhdpi")
public class BrowserTest extends PageTest {
    /**
     * Its host starts with www, but the lock is expected to be site.example without it.
     */
    private static final String HOME = "https://www.site.example/home";
    /**
     * Thirty-two hex characters, which look accepts as the music token; a short non-hex token is
     * ignored.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    private LueurBrowserPlugin browser;

    @Before
    public void browser() {
        browser = plugin("LueurBrowser");
    }

    private WebView show() throws Exception {
        // Asks for a 100 by 50 box at (10, 20), which lays out as 200 by 100 at (20, 40).
        assertTrue(call("LueurBrowser", "show", "{'url':'" + HOME + "','x':10,'y':20,'width':100,'height':50}").getBoolean("success"));
        return overlay(browser);
    }

    @Test
    public void showPlacesAnOverlayLockedToTheHostAndStartsTheBlocker() throws Exception {
        // started is reset so this test can see show start the blocker, which creates the browser
        // folder under files.
        Field started = BrowserBlocker.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        // A plain http URL is refused before any overlay exists.
        assertEquals("address", error(call("LueurBrowser", "show", "{'url':'http://www.site.example/'}")));
        WebView view = show();
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        assertEquals("site.example", field(browser, "lock"));
        assertEquals(200, view.getLayoutParams().width);
        assertEquals(100, view.getLayoutParams().height);
        assertEquals(web.getX() + 20, view.getX(), 0);
        assertEquals(web.getY() + 40, view.getY(), 0);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The folder appears asynchronously, so await polls until it is there.
        await(() -> new File(activity.getFilesDir(), "browser").isDirectory());
    }

    @Test
    public void hideAndBoundsMoveOrPutAwayTheOverlay() throws Exception {
        WebView view = show();
        // New bounds of 30 by 40 at (1, 2) become 60 wide and 4 below the bridge.
        call("LueurBrowser", "bounds", "{'x':1,'y':2,'width':30,'height':40}");
        assertEquals(60, view.getLayoutParams().width);
        assertEquals(web.getY() + 4, view.getY(), 0);
        assertTrue(call("LueurBrowser", "hide", "{}").getBoolean("success"));
        // Hiding also runs a script that pauses the page's media.
        assertTrue(last(view).contains("m.pause()"));
        assertEquals(View.GONE, view.getVisibility());
        shadowOf(view).pushEntryToHistory(HOME);
        shadowOf(view).pushEntryToHistory(HOME + "/2");
        // Once the overlay is hidden, back must not walk its history.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void lookKeepsItsScriptAndTakesOnlyValidTokenAndColour() throws Exception {
        // A script of more than 100000 characters is refused.
        assertEquals("bad script", error(call("LueurBrowser", "look", "{'script':'" + "x".repeat(100001) + "'}")));
        // Settings given before show are kept and applied when the overlay is created.
        call("LueurBrowser", "look", "{'script':'first()','tok':'" + TOKEN + "','bg':'#112233'}");
        WebView view = show();
        assertEquals(0xff112233, shadowOf(view).getBackgroundColor());
        // A non-hex token and a named colour are ignored, while the new script is still stored and
        // run at once.
        call("LueurBrowser", "look", "{'script':'second()','tok':'XYZ','bg':'red'}");
        assertEquals("second()", last(view));
        assertEquals(0xff112233, shadowOf(view).getBackgroundColor());
        assertEquals(TOKEN, field(browser, "musicTok"));
        // On page commit the stored script runs again, so it survives navigation.
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, HOME);
        assertEquals("second()", last(view));
    }

    @Test
    public void navGoesThroughHistoryHomeAndPathsOfTheLockedHost() throws Exception {
        WebView view = show();
        shadowOf(view).pushEntryToHistory(HOME);
        shadowOf(view).pushEntryToHistory(HOME + "/2");
        // Each of these maps to one goBack, goForward or reload.
        call("LueurBrowser", "nav", "{'action':'back'}");
        call("LueurBrowser", "nav", "{'action':'forward'}");
        call("LueurBrowser", "nav", "{'action':'retry'}");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // A path is joined to the origin of the shown URL, www included.
        call("LueurBrowser", "nav", "{'action':'open','path':'watch/1'}");
        assertEquals("https://www.site.example/watch/1", shadowOf(view).getLastLoadedUrl());
        call("LueurBrowser", "nav", "{'action':'home'}");
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void musicStartPausesThePageOnceAndMusicBarResolves() throws Exception {
        WebView view = show();
        // The first playing true sends a pause script; the second sends nothing, as the unchanged
        // count shows.
        call("LueurBrowser", "now", "{'playing':true}");
        int sent = scripts(view).size();
        assertTrue(last(view).contains("m.pause()"));
        call("LueurBrowser", "now", "{'playing':true}");
        assertEquals(sent, scripts(view).size());
        assertTrue(call("LueurBrowser", "musicBar", "{}").getBoolean("success"));
    }

    @Test
    public void captureGivesAJpegOfTheShownOverlayOnly() throws Exception {
        WebView view = show();
        // Setting mRight and mBottom to 100 gives the view a non-empty frame for capture to draw.
        for (String edge : new String[] {"mRight", "mBottom"}) {
            Field frame = View.class.getDeclaredField(edge); // Robolectric's WebView takes no frame
            frame.setAccessible(true);
            frame.setInt(view, 100);
        }
        assertTrue(call("LueurBrowser", "capture", "{}").getJSONObject("data").getString("url").startsWith("data:image/jpeg;base64,"));
        call("LueurBrowser", "hide", "{}");
        // A hidden overlay gives empty data instead of an error.
        assertEquals(0, call("LueurBrowser", "capture", "{}").getJSONObject("data").length());
    }

    @Test
    public void requestsOffTheLockAreRefusedAndOthersGoThroughTheBlocker() throws Exception {
        WebView view = show();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Main-frame loads off the lock are cancelled, while a subdomain of the lock and a
        // subframe to another host go through.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://m.site.example/", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://other.example/", false)));
        // Main-frame requests off the lock get an empty 204, and first-party ones load;
        // third-party subframe requests get 204 only when the blocker matches them.
        assertEquals(204, client.shouldInterceptRequest(view, request("https://other.example/", true)).getStatusCode());
        assertNull(client.shouldInterceptRequest(view, request("https://site.example/a", true)));
        assertEquals(204, client.shouldInterceptRequest(view, request("https://ad.doubleclick.net/a.js", false)).getStatusCode());
        assertNull(client.shouldInterceptRequest(view, request("https://cdn.other.example/a.js", false)));
    }

    @Test
    public void consoleMarksBecomeCommandsBehindTheToken() throws Exception {
        String commands = listen("LueurBrowser", "command");
        call("LueurBrowser", "look", "{'script':'','tok':'" + TOKEN + "'}");
        WebChromeClient chrome = shadowOf(show()).getWebChromeClient();
        // Commands arrive as console logs: this prefix, then the token, then the command.
        String mark = "lueur-browser:music:" + TOKEN + ":";
        // next passes through, w: becomes watch with the rest as data, and stop becomes pause; the
        // wrong token and the bare play are consumed but yield no command.
        for (String message : new String[] {mark + "next", mark + "w:ep=2", mark + "stop", "lueur-browser:music:" + TOKEN.replace('0', '1') + ":play",
                "lueur-browser:play"}) {
            assertTrue(chrome.onConsoleMessage(new ConsoleMessage(message, "", 0, ConsoleMessage.MessageLevel.LOG)));
        }
        call("LueurBrowser", "now", "{'playing':true}");
        // A bare play log yields no command even while music plays, as the final list shows.
        chrome.onConsoleMessage(new ConsoleMessage("lueur-browser:play", "", 0, ConsoleMessage.MessageLevel.LOG));
        idle();
        assertEquals("[{\"action\":\"next\"}, {\"action\":\"watch\",\"data\":\"ep=2\"}, {\"action\":\"pause\"}]",
            events(commands).toString());
    }

    @Test
    public void statesDialogsBackAndAGoneRenderer() throws Exception {
        String states = listen("LueurBrowser", "state");
        String back = listen("LueurBrowser", "back");
        WebView view = show();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, HOME, null);
        // The subframe error adds no state, so the list holds only false from the page start and
        // true from the main-frame error.
        client.onReceivedError(view, request("https://site.example/a.js", false), null);
        client.onReceivedError(view, request(HOME, true), null);
        idle();
        assertEquals("[false, true]", events(states).stream().map(s -> s.optString("failed")).toList().toString());
        JsResult dialog = new JsResult(null);
        // A confirm dialog is handled by cancelling it, so the page gets no yes.
        assertTrue(shadowOf(view).getWebChromeClient().onJsConfirm(view, HOME, "?", dialog));
        assertTrue(shadowOf(dialog).wasCancelled());
        shadowOf(view).pushEntryToHistory(HOME);
        shadowOf(view).pushEntryToHistory(HOME + "/2");
        // The first back goes back in the overlay's history; the second finds none left, hides the
        // overlay and posts one back event.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, events(back).size());
        // show with no URL brings the hidden overlay back before its renderer dies.
        call("LueurBrowser", "show", "{}");
        // A gone renderer is replaced by a new overlay in the same place, which reloads HOME.
        assertTrue(client.onRenderProcessGone(view, null));
        WebView renewed = overlay(browser);
        assertNotSame(view, renewed);
        assertEquals(view.getY(), renewed.getY(), 0);
        // A layout pass confirms that the new view keeps the 200-pixel width.
        activity.getWindow().getDecorView().requestLayout();
        idle();
        assertEquals(200, renewed.getMeasuredWidth());
        assertEquals(HOME, shadowOf(renewed).getLastLoadedUrl());
    }
}
