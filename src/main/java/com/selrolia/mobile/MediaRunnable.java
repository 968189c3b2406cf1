/*
 * Defers work for a MediaControlsPlugin: kind 0 runs releaseLocksFor and any other value runs
 * postIslandFor, both on the stored plugin.
 */
package com.selrolia.mobile;

public final class MediaRunnable implements Runnable {
    public final MediaControlsPlugin plugin;
    public final int kind;

    public MediaRunnable(MediaControlsPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MediaControlsPlugin.releaseLocksFor(plugin);
                return;
            default:
                MediaControlsPlugin.postIslandFor(plugin);
                return;
        }
    }
}
