/*
 * Runs one of three deferred actions, chosen by kind. 0 refreshes BrowserBlocker with a File, 1
 * pauses browser media, and any other value makes a PlaybackService leave the foreground. target
 * must have the matching type, or the cast throws.
 */
package com.selrolia.mobile;

import java.io.File;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BrowserBlocker.refresh((File) target);
                return;
            case 1:
                LueurBrowserPlugin.pauseMedia((LueurBrowserPlugin) target);
                return;
            default:
                PlaybackService.runLeaveForeground((PlaybackService) target);
                return;
        }
    }
}
