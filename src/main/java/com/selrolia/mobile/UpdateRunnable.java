/*
 * Carries download arguments onto a worker thread and calls LueurUpdatePlugin.downloadAndInstall
 * with them (kind 0).
 */
package com.selrolia.mobile;

import android.content.Context;

import com.getcapacitor.PluginCall;

public final class UpdateRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final String url;
    public final Integer size;
    public final String sha256;
    public final PluginCall call;

    public UpdateRunnable(Context context, String url, Integer size, String sha256, PluginCall call) {
        this.kind = 0;
        this.context = context;
        this.url = url;
        this.size = size;
        this.sha256 = sha256;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LueurUpdatePlugin.downloadAndInstall(context, url, size, sha256, call);
                return;
        }
    }
}
