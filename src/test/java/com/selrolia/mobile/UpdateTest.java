package com.selrolia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateTest extends PageTest {
    private static final String SITE = "https://updates.example/";

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x keeps the leading zero of each byte, so 0x0a gives "0a", and the 32 digest bytes
        // make 64 lowercase digits, which the plugin requires.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Posts installApk and waits for the download thread's answer. */
    private JSONObject install(String url, String sha256, int size) throws Exception {
        String id = post("LueurUpdate", "installApk", "{'url':'" + url + "','sha256':'" + sha256 + "','size':" + size + "}");
        // The answer arrives through fromNative scripts only after the download thread finishes,
        // so answers(id) is polled until it is non-empty.
        await(() -> !answers(id).isEmpty());
        return answers(id).get(0);
    }

    private File apk() {
        return new File(activity.getCacheDir(), "apk/LUEUR.apk");
    }

    @Test
    public void badArgumentsAreRejected() throws Exception {
        String sha = sha256(new byte[1]);
        assertEquals("args", error(install("https://elsewhere.example/a.apk", sha, 10)));
        // The same digest in uppercase is refused, so the digest must be lowercase hex.
        assertEquals("args", error(install(SITE + "a.apk", sha.toUpperCase(), 10)));
        // A size of 0 and one of 300000001 both fall outside the range the plugin accepts.
        assertEquals("args", error(install(SITE + "a.apk", sha, 0)));
        assertEquals("args", error(install(SITE + "a.apk", sha, 300000001)));
    }

    @Test
    public void withoutPermissionItOpensTheSystemPage() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject answer = install(SITE + "a.apk", sha256(new byte[1]), 1);
        // Without install permission the answer carries permission true rather than an error.
        assertTrue(answer.getJSONObject("data").getBoolean("permission"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.getAction());
        assertEquals("package:com.selrolia.mobile", page.getDataString());
    }

    @Test
    public void aVerifiedApkOfThisAppGoesToTheInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] body = Files.readAllBytes(Paths.get("target/selrolia.ap_"));
        // The key's first segment is the host, so the https URL is routed to this file.
        Served.put("updates.example/LUEUR.apk", body);
        assertTrue(install(SITE + "LUEUR.apk", sha256(body), body.length).getBoolean("success"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.selrolia.mobile.fileprovider/apk/LUEUR.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(Arrays.equals(body, Files.readAllBytes(apk().toPath())));
    }

    @Test
    public void eachFailedCheckRejectsAndDeletesTheFile() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] body = "not an apk at all".getBytes();
        Served.put("updates.example/other.bin", body);
        String sha = sha256(body);
        // A matching digest and size still fail as "package" when the body is not an APK.
        assertEquals("package", error(install(SITE + "other.bin", sha, body.length)));
        assertFalse(apk().exists());
        assertEquals("integrity", error(install(SITE + "other.bin", sha256(new byte[3]), body.length)));
        // A declared size 5 bytes above the body reports integrity, while one byte below reports
        // size.
        assertEquals("integrity", error(install(SITE + "other.bin", sha, body.length + 5)));
        assertEquals("size", error(install(SITE + "other.bin", sha, body.length - 1)));
        // Served answers 404 for a file it never got, which the plugin reports as http.
        assertEquals("http", error(install(SITE + "missing.bin", sha, body.length)));
        assertFalse(apk().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openUrlOpensOnlyTheUpdateSite() throws Exception {
        assertTrue(call("LueurUpdate", "openUrl", "{'url':'" + SITE + "notes'}").getBoolean("success"));
        assertEquals(SITE + "notes", shadowOf(activity).getNextStartedActivity().getDataString());
        // updates.example.org is a different host from updates.example, so it is refused.
        assertEquals("address", error(call("LueurUpdate", "openUrl", "{'url':'https://updates.example.org/'}")));
    }
}
