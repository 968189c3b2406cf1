/*
 * Carries download arguments onto a worker thread and calls LueurUpdatePlugin.downloadAndInstall
 * with them (kind 0).
 */
package com.selrolia.mobile;

import android.content.Context;

import com.getcapacitor.PluginCall;

public final class UpdateRunnable implements Runnable {
    public final int kind;
    public final Object context;
    public final String url;
    /**
     * Declared as Object; kind 0 stores an Integer here. The call field is typed the same way.
     */
    public final Object size;
    public final String sha256;
    public final Object call;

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
                LueurUpdatePlugin.downloadAndInstall((Context) context, url, (Integer) size, sha256, (PluginCall) call);
                return;
        }
    }
}
