package com.selrolia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity with Capacitor's bridge and plays the web page's part through it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageTest.Recorder.class, PageTest.NoServiceWorker.class})
public abstract class PageTest {
    protected MainActivity activity;
    protected Bridge bridge;
    protected WebView web;
    private MessageHandler handler;
    private Looper plugins;
    private int ids;

    @Before
    public void startApp() throws Exception {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // FileProvider keeps its roots for the process, where each test has a data directory of its own.
        ((Map<?, ?>) field(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        web = bridge.getWebView();
        handler = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        plugins = ((HandlerThread) field(bridge, "handlerThread")).getLooper();
    }

    /** Posts a call as native-bridge.js does (' stands for " in options) and gives its callbackId. */
    protected String post(String plugin, String method, String options) {
        String id = String.valueOf(++ids);
        send("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + method + "\",\"options\":" + options.replace('\'', '"') + "}");
        return id;
    }

    /** Posts one message to the bridge's androidBridge interface and lets it run. */
    protected void send(String message) {
        handler.postMessage(message);
        idle();
    }

    /** Posts a call and gives its last answer, or null. */
    protected JSONObject call(String plugin, String method, String options) {
        List<JSONObject> all = answers(post(plugin, method, options));
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Adds a listener for the event and gives its callbackId. */
    protected String listen(String plugin, String event) {
        return post(plugin, "addListener", "{'eventName':'" + event + "'}");
    }

    /** Every answer and event that the bridge sent to the page under the callbackId. */
    protected List<JSONObject> answers(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (String js : scripts(web)) {
            if (!js.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject answer = new JSONObject(js.substring(28, js.length() - 1));
                if (id.equals(answer.getString("callbackId"))) out.add(answer);
            } catch (Exception e) {
                throw new AssertionError(js, e);
            }
        }
        return out;
    }

    /** The data of each event sent under the listener's callbackId. */
    protected List<JSONObject> events(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject answer : answers(id)) if (answer.has("data")) out.add(answer.optJSONObject("data"));
        return out;
    }

    protected static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    /** A request of the page, as a WebView gives it to its client. */
    protected static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    protected void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles until the condition holds, for work on the plugins' own threads. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    protected <T> T plugin(String id) {
        @SuppressWarnings("unchecked")
        T plugin = (T) bridge.getPlugin(id).getInstance();
        return plugin;
    }

    static List<String> scripts(WebView view) {
        return ((Recorder) Shadow.extract(view)).scripts;
    }

    static String last(WebView view) {
        return scripts(view).get(scripts(view).size() - 1);
    }

    /** The overlay WebView of the film or browser plugin, or null. */
    static WebView overlay(Object plugin) throws ReflectiveOperationException {
        return field(plugin, "view");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Keeps every script a WebView is given, where Robolectric keeps the last. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider for the service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
