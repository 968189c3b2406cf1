/*
 * Exercises BrowserBlocker's static shouldBlock, which takes a request URL and the page's
 * first-party host, and its refresh of the cached domain list. The first test pins the matching
 * rules: fixed rules, host suffix matching, case, paths and first-party exemption. The second test
 * writes an adblock.txt cache, serves list downloads through Served and backdates the file, so
 * that refresh fetches the lists again.
 */
package com.selrolia.mobile;

import static com.selrolia.mobile.BrowserBlocker.shouldBlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserBlockerTest {
    @Test
    public void fixedRulesSubdomainWalkAndFirstParty() {
        // These two fixed rules block even when the first party is the blocked domain itself.
        assertTrue(shouldBlock("https://cdn.llvpn.com/a.js", "llvpn.com"));
        assertTrue(shouldBlock("https://pagead2.googlesyndication.com/a.js", "googlesyndication.com"));
        // Suffix matching goes by whole labels, so a host that only ends in the same letters
        // passes.
        assertFalse(shouldBlock("https://xllvpn.com/a.js", "site.example"));
        // This rule applies only under the /static/brand/ path, not to the whole host.
        assertTrue(shouldBlock("https://ansembed.net/static/brand/a.js", "site.example"));
        assertFalse(shouldBlock("https://ansembed.net/static/a.js", "site.example"));
        assertTrue(shouldBlock("https://cdn.jsdelivr.net/gh/InteractiveAdvertisingBureau/AdBlockDetection/adblockDetector.js", "site.example"));
        // Host matching ignores case.
        assertTrue(shouldBlock("https://A.b.Criteo.com/a.js", "site.example"));
        // The listed name appearing as the leading labels of another host is not a match.
        assertFalse(shouldBlock("https://criteo.com.site.example/a.js", "site.example"));
        // A listed host passes when the first party shares its domain, and it blocks when no first
        // party is given.
        assertFalse(shouldBlock("https://static.criteo.com/a.js", "criteo.com"));
        assertFalse(shouldBlock("https://static.criteo.com/a.js", "news.criteo.com"));
        assertTrue(shouldBlock("https://static.criteo.com/a.js", null));
        // A data URL and a null URL never block.
        assertFalse(shouldBlock("data:text/plain,criteo.com", null));
        assertFalse(shouldBlock(null, null));
    }

    @Test
    public void listsAreFetchedWhenTheCacheIsAWeekOldAndKeptWhenTooShort() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "browser");
        File cache = new File(dir, "adblock.txt");
        dir.mkdirs();
        // A fresh cache is used as is, one domain per line, with no download.
        Files.writeString(cache.toPath(), "young.example\n");
        BrowserBlocker.refresh(dir);
        assertTrue(shouldBlock("https://young.example/a", "site.example"));

        StringBuilder easylist = new StringBuilder("||list.example^\n||third.example^$third-party\n||path.example/ad\n||Upper.example^\n");
        // Padding pushes the first list past 60000 characters, so it is long enough to be
        // accepted.
        for (int i = 0; easylist.length() < 60000; i++) easylist.append("||pad").append(i).append(".example^\n");
        Served.put("easylist.to/easylist/easyprivacy.txt", "! comment\n||privacy.example^\n".getBytes());
        Served.put("easylist.to/easylist/easylist.txt", "||short.example^\n".getBytes());
        // The file is now eight days old, past the week after which refresh downloads the lists
        // again.
        cache.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        BrowserBlocker.refresh(dir);
        // The short download is refused and the old cache is kept unchanged.
        assertEquals("young.example\n", Files.readString(cache.toPath()));

        Served.put("easylist.to/easylist/easylist.txt", easylist.toString().getBytes());
        cache.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        BrowserBlocker.refresh(dir);
        String kept = Files.readString(cache.toPath());
        // Only domain rules survive, with options such as $third-party dropped; the path rule and
        // the uppercase rule are left out; the first list is written before the privacy list.
        assertTrue(kept.startsWith("list.example\nthird.example\npad0.example\n"));
        assertTrue(kept.endsWith("privacy.example\n"));
        assertFalse(kept.contains("path.example") || kept.contains("pper.example"));
        assertTrue(shouldBlock("https://privacy.example/a", "site.example"));
        // The new cache replaces the old domain set, so young.example stops blocking.
        assertFalse(shouldBlock("https://young.example/a", "site.example"));
    }
}
