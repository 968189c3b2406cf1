/*
 * Dispatches a deferred action to one of three plugins, chosen by kind. 0 passes a String to the
 * browser plugin's lookOnUi, and 1 passes a PluginCall to LueurFilmPlugin.closeOnUi. Any other
 * value delivers a String to MediaControlsPlugin.deliverArtwork. plugin and target must match the
 * kind, or the casts throw.
 */
package com.selrolia.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public final class PluginRunnable implements Runnable {
    public final Plugin plugin;
    public final Object target;
    public final int kind;

    public PluginRunnable(Plugin plugin, Object target, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LueurBrowserPlugin.lookOnUi((LueurBrowserPlugin) plugin, (String) target);
                return;
            case 1:
                LueurFilmPlugin.closeOnUi((LueurFilmPlugin) plugin, (PluginCall) target);
                return;
            default:
                MediaControlsPlugin.deliverArtwork((MediaControlsPlugin) plugin, (String) target);
                return;
        }
    }
}
