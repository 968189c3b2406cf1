/*
 * Carries download arguments onto a worker thread, choosing the target by the constructor used.
 * The Context form sets kind 0 and calls LueurUpdatePlugin.downloadAndInstall. The MessageHandler
 * form sets kind 1 and calls MessageHandler.b.
 */
package com.selrolia.mobile;

import android.content.Context;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

public final class UpdateRunnable implements Runnable {
    public final int kind;
    public final Object context;
    public final String url;
    /**
     * Declared as Object because kind 0 stores an Integer here and kind 1 stores a String. The
     * call field is typed the same way.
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

    public UpdateRunnable(MessageHandler context, String url, String sha256, String size, String call) {
        this.kind = 1;
        this.context = context;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LueurUpdatePlugin.downloadAndInstall((Context) context, url, (Integer) size, sha256, (PluginCall) call);
                return;
            default:
                MessageHandler.b((MessageHandler) context, url, sha256, (String) size, (String) call);
                return;
        }
    }
}
