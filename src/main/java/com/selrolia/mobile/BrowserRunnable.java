/*
 * Defers one LueurBrowserPlugin step for a call, chosen by kind. 0 captures, 1 reports bounds, and
 * any other value hides. Each static helper receives the same plugin and PluginCall given to the
 * constructor.
 */
package com.selrolia.mobile;

import com.getcapacitor.PluginCall;

public final class BrowserRunnable implements Runnable {
    public final int kind;
    public final LueurBrowserPlugin plugin;
    public final PluginCall call;

    public BrowserRunnable(LueurBrowserPlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LueurBrowserPlugin.captureNow(plugin, call);
                return;
            case 1:
                LueurBrowserPlugin.boundsOnUi(plugin, call);
                return;
            default:
                LueurBrowserPlugin.hideOnUi(plugin, call);
                return;
        }
    }
}
