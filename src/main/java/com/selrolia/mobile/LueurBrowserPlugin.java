/*
 * Runs a second WebView over the Capacitor view and lets the app open, place, navigate, restyle,
 * snapshot and hide it. Each plugin method takes its arguments on the calling thread, stores any
 * script, token or colour in volatile fields, and hands the view work to a runnable on the UI
 * thread; static helpers take the plugin instance and forward to the private methods that touch
 * the view. The view, home and lock fields are shared by those methods, the WebView callbacks and
 * the back handler, and stay null until the first valid show. Page scripts talk back through
 * console messages, which onConsoleMessage turns into "command" events, while "state" and "back"
 * events report navigation. The view can be dropped and recreated on renderer loss, so every
 * method checks it for null first.
 */
package com.selrolia.mobile;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

// Overlay WebView placed above the Capacitor view. Main-frame navigation is locked
// to the host of the https URL given to `show` (and its subdomains); requests of
// other frames go through BrowserBlocker.
@CapacitorPlugin(name = "LueurBrowser")
public class LueurBrowserPlugin extends Plugin {

    /**
     * MEDIA_JS logs this same literal, so the two must change together; onConsoleMessage compares
     * the whole message with it.
     */
    private static final String PLAY_MARK = "lueur-browser:play";

    // Rebrands the site's text, removes its header, footer, install banners and
    // ad-blocker warnings, and keeps doing so as the DOM changes.
    private static final String BRAND_JS =
        "(function(){\n" +
        "  if(window.__lueurBrowserBrandObserver)return;\n" +
        "  var re=/anime\\s*[-\u2013\u2014]?\\s*sama/gi,compact=/animesama/gi;\n" +
        "  var hidden='.as-header,.as-mobile-drawer,.as-pwa-banner,.as-footer,[id*=\"Pwa\"],[class*=\"pwa\"],[class*=\"install-banner\"]';\n" +
        "  function clean(v){return typeof v==='string'?v.replace(re,'LUEUR').replace(compact,'LUEUR'):v}\n" +
        "  function hide(root){if(root.nodeType!==1)return false;if(root.matches(hidden)){root.remove();return true}root.querySelectorAll(hidden).forEach(function(e){e.remove()});return false}\n" +
        "  function badge(root){if(root.nodeType!==1)return;var q='button,a,[role=\"button\"],[class*=\"badge\"],[class*=\"watermark\"],[class*=\"brand\"]',list=[];if(root.matches(q))list.push(root);root.querySelectorAll(q).forEach(function(e){list.push(e)});list.forEach(function(e){var t=(e.innerText||e.textContent||'').replace(/\\s+/g,' ').trim();if(t.length<60&&/^anime\\s*[-\u2013\u2014]?\\s*sama$/i.test(t))e.remove()})}\n" +
        "  function text(n){if(!n||!n.parentElement||/^(SCRIPT|STYLE|NOSCRIPT|TEXTAREA|CODE)$/i.test(n.parentElement.tagName))return;var v=clean(n.nodeValue);if(v!==n.nodeValue)n.nodeValue=v;if(/pubs vous emp\u00eachent|navigateur brave|ublock origin/i.test(v)){var e=n.parentElement,last=null;for(var i=0;e&&i<8;i++,e=e.parentElement){var t=(e.innerText||e.textContent||'').trim();if(t.length>320)break;if(/pubs vous emp\u00eachent|navigateur brave|ublock origin/i.test(t))last=e}if(last)last.remove()}}\n" +
        "  function attrs(e){if(!e||e.nodeType!==1)return;['alt','aria-label','title','placeholder'].forEach(function(k){if(e.hasAttribute(k)){var v=clean(e.getAttribute(k));if(v!==e.getAttribute(k))e.setAttribute(k,v)}})}\n" +
        "  function walk(root){if(root.nodeType===3){text(root);return}if(root.nodeType!==1||hide(root))return;badge(root);attrs(root);var w=document.createTreeWalker(root,NodeFilter.SHOW_TEXT),n;while(n=w.nextNode())text(n);root.querySelectorAll('[alt],[aria-label],[title],[placeholder]').forEach(attrs)}\n" +
        "  function hideStyle(){var d=document.documentElement;if(!d||document.getElementById('lueur-hide'))return;var s=document.createElement('style');s.id='lueur-hide';s.textContent=hidden+'{display:none!important}';(document.head||d).appendChild(s)}\n" +
        "  hideStyle();\n" +
        "  function start(){if(!document.documentElement)return;hideStyle();walk(document.documentElement);document.querySelectorAll('details').forEach(function(e){var t=(e.querySelector('summary')||e).textContent||'';if(/installer.{0,50}(\u00e9cran d.?accueil|ecran d.?accueil)/i.test(t))e.remove()});window.__lueurBrowserBrandObserver=new MutationObserver(function(rs){rs.forEach(function(r){if(r.type==='characterData')text(r.target);else if(r.type==='attributes')attrs(r.target);else r.addedNodes.forEach(walk)})});window.__lueurBrowserBrandObserver.observe(document.documentElement,{subtree:true,childList:true,characterData:true,attributes:true,attributeFilter:['alt','aria-label','title','placeholder']})}\n" +
        "  if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',start,{once:true});else start();\n" +
        "})();\n";
    /**
     * Null before the first valid show and again after drop; each method that touches it checks
     * for null first.
     */
    private WebView view;
    /**
     * Set only when the view is first created, from the URL given to show, and kept after drop so
     * showNow and onRenderProcessGone can rebuild on it. Later show calls ignore their URL while a
     * view exists.
     */
    private String home;
    private String lock; // bare host that main-frame navigation is locked to
    /**
     * Raised by a main-frame onReceivedError and cleared by onPageStarted, so onPageFinished can
     * still report the failure after an error page finishes loading.
     */
    private boolean failed;
    /**
     * Non-null only between onShowCustomView and leaveFullscreen; the back handler and hideNow use
     * it to leave fullscreen first.
     */
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenDone;
    /**
     * Saved on entering fullscreen and restored by leaveFullscreen.
     */
    private int orientationBefore = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Created once, on the first create, and kept across drop and recreate; enabled only while the
     * overlay is shown.
     */
    private OnBackPressedCallback back;

    // Script set through `look`, injected again on every page commit and finish.
    private volatile String lookJs;
    /**
     * Applied when a WebView is created and on every look; only a valid "#rrggbb" from look
     * replaces it.
     */
    private volatile int lookBg = android.graphics.Color.BLACK;

    // Logs PLAY_MARK to the console whenever audible media plays in the page.
    private static final String MEDIA_JS =
        "(function(){if(window.__lueurPlay)return;window.__lueurPlay=1;" +
        "function h(m){return m&&!m.paused&&!m.muted&&m.volume>0}" +
        "document.addEventListener('play',function(e){if(h(e.target))" +
        "console.log('lueur-browser:play')},true);" +
        "document.addEventListener('volumechange',function(e){if(h(e.target))" +
        "console.log('lueur-browser:play')},true);" +
        "if([].some.call(document.querySelectorAll('video,audio'),h))" +
        "console.log('lueur-browser:play')})()";

    // The first touch on a playing video (not on one of its controls) becomes a hover
    // that reveals the player's UI instead of a click; the events of that tap are
    // swallowed in capture for 800 ms. Another tap within 2.5 s goes through normally.
    private static final String TAP_JS =
        "(function(){if(window.__lueurTap)return;window.__lueurTap=1;" +
        "var last=0,eat=0;" +
        "var UI='button,a[href],input,select,textarea,[role=button],[role=slider],[role=menuitem],[role=menuitemradio],[role=option]';" +
        "function on(x,y){var v=document.querySelectorAll('video');" +
        "for(var i=0;i<v.length;i++){var r=v[i].getBoundingClientRect();" +
        "if(x>=r.left&&x<=r.right&&y>=r.top&&y<=r.bottom)return v[i]}return null}" +
        "document.addEventListener('pointerdown',function(e){if(e.pointerType!=='touch')return;var v=on(e.clientX,e.clientY);" +
        "if(!v){eat=0;return}var n=Date.now();" +
        "eat=n-last>2500&&!v.paused&&!(e.target.closest&&e.target.closest(UI))?n:0;last=n;if(!eat)return;" +
        // Stop the touch and dispatch hover events ourselves.
        "e.stopImmediatePropagation();" +
        "var o={bubbles:true,cancelable:true,clientX:e.clientX,clientY:e.clientY,screenX:e.screenX,screenY:e.screenY,view:window};" +
        "try{e.target.dispatchEvent(new PointerEvent('pointermove',{bubbles:true,clientX:e.clientX,clientY:e.clientY,screenX:e.screenX,screenY:e.screenY,pointerType:'mouse'}))}catch(x){}" +
        "e.target.dispatchEvent(new MouseEvent('mousemove',o));e.target.dispatchEvent(new MouseEvent('mouseover',o))},true);" +
        "document.addEventListener('touchend',function(e){" +
        "if(eat&&Date.now()-eat<800&&e.cancelable)e.preventDefault()},{capture:true,passive:false});" +
        "['pointerup','mousedown','mouseup','click'].forEach(function(k){" +
        "document.addEventListener(k,function(e){if(eat&&Date.now()-eat<800){" +
        "if(e.cancelable)e.preventDefault();e.stopImmediatePropagation();" +
        "if(k==='click')eat=0}},true)})})()";

    // Console prefix of commands sent by the page: MUSIC_MARK + musicTok + ":" + action.
    private static final String MUSIC_MARK = "lueur-browser:music:";

    /**
     * 32 lowercase hex characters. A console message becomes a music command only if it carries
     * this token, and while it is null no message is accepted.
     */
    private volatile String musicTok;   // protocol token, set on `look`
    /**
     * Last value sent through now; it lets a page play signal become a pause command and lets now
     * detect the change from not playing to playing.
     */
    private volatile boolean musicPlaying;

    @PluginMethod
    public void show(PluginCall call) {
        // May be null; showNow checks it only when no WebView exists yet.
        String url = call.getString("url");
        getActivity().runOnUiThread(new BrowserUrlRunnable(this, url, call, 1));
    }

    static void showPage(LueurBrowserPlugin plugin, String url, PluginCall call) { plugin.showNow(url, call); }

    private void showNow(String url, PluginCall call) {
        // The WebView was dropped (renderer gone while hidden): recreate it on the known home.
        if (view == null && home != null) {
            create();
            view.loadUrl(home);
        }
        // Still null means there was no home, so this is the first show and the URL must be
        // checked.
        if (view == null) {
            Uri u = Uri.parse(url == null ? "" : url);
            if (!"https".equals(u.getScheme()) || u.getHost() == null) {
                call.reject("address");
                return;
            }
            home = url;
            lock = bare(u.getHost());
            create();
            view.loadUrl(home);
        }
        // Runs before the view is shown; without width and height the layout stays as it was,
        // which is 1x1 on a fresh view.
        place(call);
        // onResume only on the hidden-to-shown change, pairing with the onPause in hideNow.
        if (view.getVisibility() != View.VISIBLE) {
            view.onResume();
            view.setVisibility(View.VISIBLE);
        }
        view.requestFocus();
        // From here the back button goes to the overlay's handler instead of the activity.
        back.setEnabled(true);
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(new BrowserRunnable(this, call, 2));
    }

    /**
     * Leaves fullscreen first so the custom view is removed from the decor view and the
     * orientation is restored before the overlay goes.
     */
    private void hideNow() {
        if (view == null) return;
        leaveFullscreen();
        // Pause the media before hiding so it does not keep playing.
        view.evaluateJavascript(
            "document.querySelectorAll('video,audio').forEach(function(m){m.pause()})", null);
        view.setVisibility(View.GONE);
        // Pausing after hiding also stops timers and rendering while the overlay is gone.
        view.onPause();
        // Disabled so back presses reach the app again.
        if (back != null) back.setEnabled(false);
    }

    static void hideOnUi(LueurBrowserPlugin plugin, PluginCall call) { plugin.hideNow(); call.resolve(); }

    static void captureNow(LueurBrowserPlugin plugin, PluginCall call) { plugin.snapshot(call); }

    // JPEG snapshot of the visible overlay, at most 720 px wide, as a data URL.
    private void snapshot(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            if (view != null && view.getVisibility() == View.VISIBLE
                    && view.getWidth() > 0 && view.getHeight() > 0) {
                float scale = Math.min(1f, 720f / view.getWidth());
                android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(
                    Math.max(1, Math.round(view.getWidth() * scale)),
                    Math.max(1, Math.round(view.getHeight() * scale)),
                    android.graphics.Bitmap.Config.RGB_565);
                android.graphics.Canvas c = new android.graphics.Canvas(b);
                c.scale(scale, scale);
                // Moves the canvas by the scroll offset so the part of the page on screen lands at
                // the bitmap's origin.
                c.translate(-view.getScrollX(), -view.getScrollY());
                view.draw(c);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 72, out);
                // The JPEG bytes are already in the stream, so the bitmap's memory is freed at
                // once.
                b.recycle();
                ret.put("url", "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            }
        } catch (Throwable t) {
            // resolve with an empty result
        }
        // Resolves every time; "url" is absent when the overlay is hidden, has no size or drawing
        // failed.
        call.resolve(ret);
    }

    @PluginMethod
    public void bounds(PluginCall call) {
        getActivity().runOnUiThread(new BrowserRunnable(this, call, 1));
    }

    /**
     * Without a WebView the call resolves and the bounds are not kept.
     */
    static void boundsOnUi(LueurBrowserPlugin plugin, PluginCall call) {
        if (plugin.view != null) plugin.place(call);
        call.resolve();
    }

    static void lookOnUi(LueurBrowserPlugin plugin, String js) { plugin.lookNow(js); }

    /**
     * Runs the look script on the current page at once; lookJs, stored by look, covers pages
     * loaded later.
     */
    private void lookNow(String js) {
        if (view != null) {
            view.setBackgroundColor(lookBg);
            view.evaluateJavascript(js, null);
        }
    }

    @PluginMethod
    public void look(PluginCall call) {
        String js = call.getString("script");
        // A null script or one over 100,000 characters is refused before any field changes.
        if (js == null || js.length() > 100_000) { call.reject("bad script"); return; }
        lookJs = js;
        String tok = call.getString("tok");
        // An absent or badly formed token leaves the previous token in place.
        if (tok != null && tok.matches("[0-9a-f]{32}")) musicTok = tok;
        String bg = call.getString("bg");
        // The pattern already limits the value to what parseColor accepts; an invalid colour keeps
        // the old background.
        try { if (bg != null && bg.matches("#[0-9a-fA-F]{6}")) lookBg = android.graphics.Color.parseColor(bg); }
        catch (Exception ignored) {}
        getActivity().runOnUiThread(new PluginRunnable(this, js, 0));
        // Resolves without waiting for the script to run on the UI thread.
        call.resolve();
    }

    @PluginMethod
    public void nav(PluginCall call) {
        // Defaults to the empty string, which matches no action, so the call just resolves.
        String action = call.getString("action", "");
        getActivity().runOnUiThread(new BrowserUrlRunnable(this, action, call, 0));
    }

    static void navigate(LueurBrowserPlugin plugin, String action, PluginCall call) { plugin.navNow(action, call); }

    private void navNow(String action, PluginCall call) {
        if (view == null) { call.resolve(); return; }
        // "back" or "forward" with no history in that direction does nothing and still resolves.
        if ("back".equals(action) && view.canGoBack()) view.goBack();
        else if ("forward".equals(action) && view.canGoForward()) view.goForward();
        else if ("reload".equals(action) || "retry".equals(action)) {
            // No committed URL yet: load home instead of reloading.
            if (view.getUrl() == null) view.loadUrl(home);
            else view.reload();
        } else if ("home".equals(action)) view.loadUrl(home);
        else if ("open".equals(action)) {
            // A path on the locked host.
            String path = call.getString("path", "/");
            Uri base = Uri.parse(home);
            Uri target = Uri.parse(base.getScheme() + "://" + base.getHost()
                + (path.startsWith("/") ? path : "/" + path));
            if (allowed(target)) view.loadUrl(target.toString());
        }
        call.resolve();
    }

    static void pauseMedia(LueurBrowserPlugin plugin) { plugin.pauseNow(); }

    private void pauseNow() {
        // Pauses every video and audio element in the top document without hiding the overlay.
        if (view != null) view.evaluateJavascript(
            "document.querySelectorAll('video,audio').forEach(function(m){m.pause()})", null);
    }

    @PluginMethod
    public void now(PluginCall call) {
        // A missing "playing" counts as false.
        boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
        // True only on the change from not playing to playing, so repeated "playing" reports pause
        // the page once.
        boolean firstPlay = playing && !musicPlaying;
        musicPlaying = playing;
        // Music just started in the app: pause the page's media.
        if (firstPlay) getActivity().runOnUiThread(new ActionRunnable(1, this));
        call.resolve();
    }

    @PluginMethod
    public void musicBar(PluginCall call) {
        // No-op on Android.
        call.resolve();
    }

    @Override
    public void handleOnResume() {
        // Only a visible overlay resumes.
        if (view != null && view.getVisibility() == View.VISIBLE) view.onResume();
    }

    @Override
    public void handleOnPause() {
        // Pauses whether or not the overlay is visible.
        if (view != null) view.onPause();
    }

    @PluginMethod
    public void capture(PluginCall call) {
        getActivity().runOnUiThread(new BrowserRunnable(this, call, 0));
    }

    @Override
    public void handleOnDestroy() {
        // Leaves fullscreen before the view is destroyed so the decor view and orientation are put
        // back; the back callback is detached from the dispatcher.
        leaveFullscreen();
        if (back != null) back.remove();
        drop();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void create() {
        // Started before the WebView: shouldInterceptRequest below consults it.
        BrowserBlocker.start(getContext().getFilesDir());
        WebView v = new WebView(getContext());
        v.setBackgroundColor(lookBg);
        // Inject at document start where supported; onPageFinished injects BRAND_JS again.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The "*" rule applies the script to pages of every origin.
                WebViewCompat.addDocumentStartJavaScript(v, BRAND_JS, Collections.singleton("*"));
                WebViewCompat.addDocumentStartJavaScript(v, TAP_JS, Collections.singleton("*"));
            }
        } catch (Exception ignored) {
        }
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Pages cannot start media without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // https pages may not load http content.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setGeolocationEnabled(false);
        // Drop the WebView marker from the user agent.
        s.setUserAgentString(s.getUserAgentString().replace("; wv)", ")"));
        v.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, so a main-frame link off the lock is dropped
                // without notice; frames other than the main one are not checked here.
                return request.isForMainFrame() && !allowed(request.getUrl());
            }

            // Main frames off the lock get an empty 204; other requests go through BrowserBlocker.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Also covers main-frame loads that do not pass through shouldOverrideUrlLoading,
                // such as loadUrl; returning null lets the WebView fetch normally.
                if (request.isForMainFrame()) return allowed(request.getUrl()) ? null : empty();
                // The lock is passed so BrowserBlocker can compare the request with the page's
                // host.
                return BrowserBlocker.shouldBlock(request.getUrl().toString(), lock) ? empty() : null;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                failed = false;
                // Sends the new navigation state at the start of every load, with failure reset.
                state(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Injected after every load; the scripts guard against running twice.
                view.evaluateJavascript(BRAND_JS, null);
                view.evaluateJavascript(MEDIA_JS, null);
                if (lookJs != null) view.evaluateJavascript(lookJs, null);
                // Reports the failure flag kept since onPageStarted, so a main-frame error stays
                // visible after the load ends.
                state(failed);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Reads the volatile field once so the null check and the call see the same
                // script.
                String js = lookJs;
                if (js != null) view.evaluateJavascript(js, null);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Sent on history changes too, so canBack, canForward and url stay current.
                state(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors count as a failed page.
                if (!request.isForMainFrame()) return;
                failed = true;
                state(true);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A callback from a WebView already replaced is ignored; returning true keeps the
                // app process alive.
                if (view != LueurBrowserPlugin.this.view) return true;
                // Renderer died: recreate the WebView in the same place if it was visible.
                boolean wasVisible = LueurBrowserPlugin.this.view.getVisibility() == View.VISIBLE;
                ViewGroup.LayoutParams p = LueurBrowserPlugin.this.view.getLayoutParams();
                float ox = LueurBrowserPlugin.this.view.getX(), oy = LueurBrowserPlugin.this.view.getY();
                drop();
                // A hidden overlay is not rebuilt here; showNow rebuilds it from home when shown
                // again.
                if (wasVisible) {
                    create();
                    LueurBrowserPlugin.this.view.setLayoutParams(p);
                    LueurBrowserPlugin.this.view.setX(ox);
                    LueurBrowserPlugin.this.view.setY(oy);
                    LueurBrowserPlugin.this.view.loadUrl(home);
                }
                return true;
            }
        });
        v.setWebChromeClient(new WebChromeClient() {
            // Fullscreen video: over the decor view, bars hidden, landscape.
            @Override
            public void onShowCustomView(View custom, CustomViewCallback done) {
                // A second fullscreen request while one is open is refused at once.
                if (fullscreen != null) { done.onCustomViewHidden(); return; }
                fullscreen = custom;
                fullscreenDone = done;
                ((ViewGroup) getActivity().getWindow().getDecorView())
                    .addView(custom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                WindowInsetsControllerCompat inset = bars();
                // Bars hidden in fullscreen come back briefly on a swipe.
                inset.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                inset.hide(WindowInsetsCompat.Type.systemBars());
                // Saved just before the change so leaveFullscreen can restore it.
                orientationBefore = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            @Override
            public void onHideCustomView() { leaveFullscreen(); }

            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // A play signal from the page is forwarded as "pause" only while the app's music
                // is playing.
                if (PLAY_MARK.equals(m.message()) && musicPlaying) {
                    JSObject ev = new JSObject();
                    ev.put("action", "pause");
                    notifyListeners("command", ev);
                }
                String msg = m.message();
                String tok = musicTok;
                // The expected prefix is rebuilt on each message from the current token.
                String mark = MUSIC_MARK + tok + ":";
                if (msg != null && tok != null && msg.startsWith(mark)) {
                    // Only a fixed set of actions, or a short "w:<data>" watch payload.
                    String act = msg.substring(mark.length());
                    // The whole rest must be one of these words; "lueur-browser:music:<tok>:next"
                    // gives action "next".
                    if (act.matches("play|pause|next|prev|open")) {
                        JSObject ev = new JSObject();
                        ev.put("action", act);
                        notifyListeners("command", ev);
                    } else if (act.startsWith("w:") && act.length() < 1500) {
                        JSObject ev = new JSObject();
                        ev.put("action", "watch");
                        ev.put("data", act.substring(2));
                        notifyListeners("command", ev);
                    }
                }
                return true; // console messages are not passed on
            }

            // No JS dialogs: every one is cancelled.
            @Override public boolean onJsAlert(WebView w, String url, String message, JsResult r) { r.cancel(); return true; }
            @Override public boolean onJsConfirm(WebView w, String url, String message, JsResult r) { r.cancel(); return true; }
            @Override public boolean onJsPrompt(WebView w, String url, String message, String value, JsPromptResult r) { r.cancel(); return true; }
        });
        ((ViewGroup) getBridge().getWebView().getParent()).addView(
            v, new ViewGroup.LayoutParams(1, 1));
        view = v;
        // Registered only once; drop and recreate reuse the same callback.
        if (back == null) {
            back = new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    // Back first leaves fullscreen, then walks page history, and only when neither
                    // applies hides the overlay and tells the app.
                    if (fullscreen != null) { leaveFullscreen(); return; }
                    if (view != null && view.canGoBack()) { view.goBack(); return; }
                    hideNow();
                    notifyListeners("back", new JSObject());
                }
            };
            getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), back);
        }
    }

    // x, y, width and height are CSS pixels relative to the Capacitor WebView.
    private void place(PluginCall call) {
        View screen = getBridge().getWebView();
        float density = getActivity().getResources().getDisplayMetrics().density;
        int width = Math.round(call.getFloat("width", 0f) * density);
        int height = Math.round(call.getFloat("height", 0f) * density);
        // A missing or non-positive size leaves both size and position unchanged.
        if (width <= 0 || height <= 0) return;
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // Layout params are set again only when the size changes, avoiding a relayout on every
        // call.
        if (p.width != width || p.height != height) {
            p.width = width;
            p.height = height;
            view.setLayoutParams(p);
        }
        view.setX(screen.getX() + call.getFloat("x", 0f) * density);
        view.setY(screen.getY() + call.getFloat("y", 0f) * density);
    }

    private void drop() {
        // Removes the view from its parent before destroying it; view becomes null, and home and
        // lock stay.
        if (view == null) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
        view.stopLoading();
        view.destroy();
        view = null;
    }

    private void leaveFullscreen() {
        // Nothing to undo when fullscreen is not open.
        if (fullscreen == null) return;
        ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(fullscreen);
        bars().show(WindowInsetsCompat.Type.systemBars());
        getActivity().setRequestedOrientation(orientationBefore);
        // Cleared before onCustomViewHidden, so a call back into leaveFullscreen through
        // onHideCustomView returns at the first check.
        fullscreen = null;
        if (fullscreenDone != null) fullscreenDone.onCustomViewHidden();
        fullscreenDone = null;
    }

    /**
     * A new controller for the activity's window each time; it holds no state of its own.
     */
    private WindowInsetsControllerCompat bars() {
        return new WindowInsetsControllerCompat(getActivity().getWindow(),
            getActivity().getWindow().getDecorView());
    }

    /**
     * An empty 204 response, used in place of blocked requests and off-lock main frames.
     */
    private static WebResourceResponse empty() {
        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content",
            null, new java.io.ByteArrayInputStream(new byte[0]));
    }

    // Navigation state for the app: failure, back/forward and current URL.
    private void state(boolean failed) {
        if (view == null) return;
        JSObject status = new JSObject();
        status.put("failed", failed);
        status.put("canBack", view.canGoBack());
        status.put("canForward", view.canGoForward());
        status.put("url", view.getUrl());
        notifyListeners("state", status);
    }

    // https only, on the locked host or one of its subdomains.
    private boolean allowed(Uri url) {
        // Before the first show lock is null, so every URL is refused.
        if (url == null || lock == null || !"https".equals(url.getScheme())) return false;
        String host = bare(url.getHost());
        // With lock "example.org", "cdn.example.org" passes, while "badexample.org" fails because
        // a dot must come before the lock.
        return host != null && (host.equals(lock) || host.endsWith("." + lock));
    }

    private static String bare(String host) {
        if (host == null) return null;
        return host.toLowerCase(java.util.Locale.ROOT).replaceFirst("^www\\.", "");
    }
}
