/*
 * Downloads an app update package from one fixed site, verifies it, and hands it to the system
 * installer. It can also open pages of that site in an outside app. installApk checks the
 * JavaScript arguments and the install permission, then starts a thread that runs UpdateRunnable,
 * which calls downloadAndInstall. That method settles the same PluginCall from the background
 * thread. openUrl applies the same address prefix rule but only fires a view intent.
 */
package com.selrolia.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

@CapacitorPlugin(name = "LueurUpdate")
public class LueurUpdatePlugin extends Plugin {

    /**
     * Both plugin methods reject any url that does not begin with this exact prefix, scheme and
     * host included.
     */
    private static final String SITE = "https://updates.example/";

    @PluginMethod
    public void installApk(PluginCall call) {
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "");
        Integer size = call.getInt("size");
        // A missing url or sha256 defaults to the empty string and fails here. sha256 must be
        // exactly 64 lowercase hex digits, because it is later compared to a lowercase digest.
        // size must be from 1 to 300,000,000 bytes.
        if (url == null || !url.startsWith(SITE) || sha256 == null
                || !sha256.matches("[0-9a-f]{64}") || size == null
                || size <= 0 || size > 300000000) {
            call.reject("args");
            return;
        }

        Context ctx = getContext();
        // On Android 8 and later without install permission, the call only opens the system page
        // to grant it and resolves with permission true. Nothing is downloaded, so the caller must
        // call installApk again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ctx.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                JSObject r = new JSObject();
                r.put("permission", true);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("permission");
            }
            return;
        }

        // The call is resolved or rejected later by downloadAndInstall on this new thread, not
        // here.
        new Thread(new UpdateRunnable(ctx, url, size, sha256, call)).start();
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || !url.startsWith(SITE)) {
            call.reject("address");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("no browser");
        }
    }

    public static void downloadAndInstall(Context ctx, String url, Integer size,
                                          String sha256, PluginCall call) {
        File dir = new File(ctx.getCacheDir(), "apk");
        File out = new File(dir, "LUEUR.apk");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("folder");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            long total = 0;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try {
                if (conn.getResponseCode() != 200) throw new IOException("http");
                try (InputStream in = conn.getInputStream();
                     OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // Example: with size 1000, a chunk that brings the total to 1001 is
                        // refused before it is hashed or written.
                        total += n;
                        // borne dure : on n'écrit jamais plus que la taille annoncée
                        if (total > size) throw new IOException("size");
                        md.update(buf, 0, n);
                        os.write(buf, 0, n);
                    }
                }
            } finally {
                conn.disconnect();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            // This runs after the stream ends, so a server that closes early fails the length
            // test, and any changed byte fails the hash.
            if (total != size || !hex.toString().equals(sha256)) {
                throw new IOException("integrity");
            }
            // L'APK doit être celui de CETTE app.
            PackageInfo pi = ctx.getPackageManager().getPackageArchiveInfo(out.getPath(), 0);
            if (pi == null || !ctx.getPackageName().equals(pi.packageName)) {
                throw new IOException("package");
            }
            // The authority must match a FileProvider declared for this app whose paths cover
            // cache/apk. Otherwise getUriForFile throws and the update is rejected.
            Uri apk = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", out);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apk, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(install);
            call.resolve();
        } catch (Exception e) {
            // Any failure, including the checks above, deletes the downloaded file and rejects
            // with the exception message, such as size, integrity or package.
            out.delete();
            call.reject(e.getMessage() == null ? "error" : e.getMessage());
        }
    }

}
