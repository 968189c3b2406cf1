/*
 * Decides whether a browser request is blocked, using a host set seeded with built-in ad and
 * tracker domains and widened from two EasyList filter lists. start runs once per process and
 * launches a background thread. That thread loads a cache younger than a week, or else downloads
 * the lists, keeps only plain ||domain^ rules, writes them to browser/adblock.txt and reloads. The
 * set is swapped whole through a volatile field, so shouldBlock on other threads sees either the
 * old or the new complete set. shouldBlock also applies a few hard-coded host and path rules
 * whatever the page.
 */
package com.selrolia.mobile;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BrowserBlocker {

    private static final String[] LISTS = {
        "https://easylist.to/easylist/easylist.txt",
        "https://easylist.to/easylist/easyprivacy.txt"
    };

    /**
     * Accepts only whole-domain rules such as ||ads.example.com^ or ||ads.example.com^$third-party
     * and captures the domain; lines with paths, wildcards, other options or uppercase letters are
     * dropped, and the $third-party flag itself is discarded.
     */
    private static final Pattern RULE = Pattern.compile(
        "^\\|\\|([a-z0-9.-]+\\.[a-z]{2,})\\^(\\$third-party)?$"
    );

    private static final String[] BUILT_IN = {
        "doubleclick.net",
        "googlesyndication.com",
        "googleadservices.com",
        "google-analytics.com",
        "googletagmanager.com",
        "googletagservices.com",
        "adservice.google.com",
        "adnxs.com",
        "criteo.com",
        "criteo.net",
        "taboola.com",
        "outbrain.com",
        "scorecardresearch.com",
        "quantserve.com",
        "amazon-adsystem.com",
        "adsrvr.org",
        "rubiconproject.com",
        "pubmatic.com",
        "openx.net",
        "casalemedia.com",
        "moatads.com",
        "hotjar.com",
        "smartadserver.com",
        "teads.tv",
        "yieldmo.com",
        "connect.facebook.net",
        "bat.bing.com",
        "ads.yahoo.com",
        "advertising.com",
        "zemanta.com",
        "mgid.com",
        "adform.net",
        "acscdn.com",
        "hooperguze.com",
        "interlinecustomroofingllc.com",
        "llvpn.com"
    };

    /**
     * Only ever replaced, never mutated: read builds a new set and assigns it, so a reader holding
     * the reference works on a set that does not change.
     */
    private static volatile Set<String> blocked = new HashSet<>(
        Arrays.asList(BUILT_IN)
    );

    /**
     * Read and written only inside the synchronized start, so refresh is launched at most once per
     * process.
     */
    private static boolean started;

    private BrowserBlocker() {
    }

    /**
     * Later calls are ignored even with a different baseDir, because started is set before the
     * thread runs and is never reset.
     */
    public static synchronized void start(File baseDir) {
        if (started) {
            return;
        }

        started = true;

        final File adblockDir = new File(baseDir, "browser");

        new Thread(
            new ActionRunnable(0, adblockDir),
            "adblock"
        ).start();
    }

    static void refresh(File adblockDir) {
        adblockDir.mkdirs();

        final File cached = new File(adblockDir, "adblock.txt");

        // On ne retélécharge les listes que si le cache a plus d'une
        // semaine.
        final long maxAge = 7L * 24L * 60L * 60L * 1000L;

        if (
            cached.exists() &&
            (System.currentTimeMillis() - cached.lastModified()) < maxAge
        ) {
            read(cached);

            return;
        }

        if (cached.exists()) {
            // cache périmé : on l'utilise tel quel en attendant le
            // téléchargement qui suit.
            read(cached);
        }

        final StringBuilder fetched = new StringBuilder();
        boolean ok = true;

        for (final String url : LISTS) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);

                // A non-200 answer marks the whole run as failed, but the loop still tries the
                // remaining list.
                if (conn.getResponseCode() != 200) {
                    ok = false;

                    continue;
                }

                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                        conn.getInputStream(),
                        StandardCharsets.UTF_8
                    )
                )) {
                    String line;

                    while ((line = reader.readLine()) != null) {
                        final Matcher matcher = RULE.matcher(line.trim());

                        if (matcher.matches()) {
                            fetched.append(matcher.group(1)).append('\n');
                        }
                    }
                }
            } catch (final Exception e) {
                // Any network or read error also fails the run; fetched may hold partial data, but
                // it is then never written.
                ok = false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // Une liste trop courte signale un téléchargement raté : le cache
        // existant est alors conservé.
        if (ok && fetched.length() >= 50000) {
            // The 50000 threshold counts characters of the joined domain lines, not rules. The
            // text goes to a temporary file that is then renamed over the cache, so a failed write
            // leaves the old adblock.txt intact, and a failed rename leaves the in-memory set
            // unchanged.
            final File temp = new File(adblockDir, "adblock.txt.tmp");

            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(
                    fetched.toString().getBytes(StandardCharsets.UTF_8)
                );
            } catch (final Exception e) {
                return;
            }

            if (temp.renameTo(cached)) {
                read(cached);
            }
        }
    }

    private static void read(File cached) {
        // Starts from BUILT_IN, so the built-in domains stay blocked whatever the cache holds.
        final Set<String> next = new HashSet<>(
            Arrays.asList(BUILT_IN)
        );

        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(
                new FileInputStream(cached),
                StandardCharsets.UTF_8
            )
        )) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    next.add(line);
                }
            }
        } catch (final Exception e) {
            // On a read error, blocked keeps its old value instead of taking a partial set.
            return;
        }

        blocked = next;
    }

    /**
     * Returns true to block; a null URL or a URL without a host is never blocked.
     */
    public static boolean shouldBlock(String requestUrl, String topUrl) {
        if (requestUrl == null) {
            return false;
        }

        final Uri parsed = Uri.parse(requestUrl);
        final String host = parsed.getHost();

        if (host == null) {
            return false;
        }

        final String hostname = host.toLowerCase(Locale.ROOT);

        // Hôtes toujours bloqués, même en première partie.
        if (
            isHost(hostname, "acscdn.com") ||
            isHost(hostname, "hooperguze.com") ||
            isHost(hostname, "interlinecustomroofingllc.com") ||
            isHost(hostname, "llvpn.com") ||
            hostname.equals("pagead2.googlesyndication.com")
        ) {
            return true;
        }

        // A null path becomes empty, so the prefix and substring checks below cannot throw.
        final String path = (parsed.getPath() == null ? "" : parsed.getPath());

        if (hostname.equals("ansembed.net") && path.startsWith("/static/brand/")) {
            return true;
        }

        if (
            hostname.equals("cdn.jsdelivr.net") &&
            path.contains("InteractiveAdvertisingBureau/AdBlockDetection/adblockDetector.js")
        ) {
            return true;
        }

        // Walk up the subdomain labels: a rule for example.com also blocks
        // every subdomain, without matching look-alikes (evilexample.com).
        final Set<String> rules = blocked;
        String candidate = host.toLowerCase(Locale.ROOT);

        // For example, a.b.tracker.com tests a.b.tracker.com, then b.tracker.com, then
        // tracker.com, and returns false before testing com, since the loop stops once a candidate
        // has a single dot.
        while (!rules.contains(candidate)) {
            final int dot = candidate.indexOf('.');

            if (dot < 0 || candidate.indexOf('.', dot + 1) < 0) {
                return false;
            }

            candidate = candidate.substring(dot + 1);
        }

        // First-party requests are never blocked
        if (topUrl == null) {
            // With no top URL, a matched request is treated as third-party and blocked.
            return true;
        }

        // topUrl is compared as a plain string with the matched rule domain: for rule tracker.com,
        // a topUrl of news.tracker.com ends with ".tracker.com" and is allowed, while
        // news.example.org is blocked. The hard-coded rules above have already returned before
        // this point.
        return !(
            topUrl.equals(candidate) ||
            topUrl.endsWith("." + candidate)
        );
    }

    /**
     * Matches on a dot boundary: cdn.llvpn.com matches llvpn.com, but xllvpn.com does not.
     */
    private static boolean isHost(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
