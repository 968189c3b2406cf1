/*
 * Defers a url-based LueurBrowserPlugin step, chosen by kind. 0 navigates to url, and any other
 * value shows the page. Both helpers also receive the call so they can settle it.
 */
package com.selrolia.mobile;

import com.getcapacitor.PluginCall;

public final class BrowserUrlRunnable implements Runnable {
    public final String url;
    public final int kind;
    public final LueurBrowserPlugin plugin;
    public final PluginCall call;

    public BrowserUrlRunnable(LueurBrowserPlugin plugin, String url, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.url = url;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LueurBrowserPlugin.navigate(plugin, url, call);
                return;
            default:
                LueurBrowserPlugin.showPage(plugin, url, call);
                return;
        }
    }
}
