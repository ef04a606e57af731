package de.zallarex.castbrowsernexusplayer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells whether a URL belongs to a known ad or tracker host. The block list is the app asset
 * "adblock_hosts.txt": one host per line, "#" starts a comment. A URL is blocked when its host or
 * one of its parent domains is on the list. Whether blocking is switched on is decided by the
 * caller.
 */
public class AdBlocker {

    private static final String TAG = "AdBlocker";
    private static final String HOSTS_FILE = "adblock_hosts.txt";

    private final Set<String> blockedHosts = new HashSet<String>();

    public AdBlocker(Context context) {
        loadHosts(context);
    }

    /** True when the URL's host or a parent domain of it is on the block list. */
    public boolean shouldBlock(String url) {
        return isListedHost(url);
    }

    /** The same check as {@link #shouldBlock(String)}. */
    public boolean isBlocked(String url) {
        return isListedHost(url);
    }

    /** The URL's host, lower-cased. */
    public static String extractHost(String url) throws MalformedURLException {
        return new URL(url).getHost().toLowerCase(Locale.ROOT);
    }

    private boolean isListedHost(String url) {
        if (url == null || blockedHosts.isEmpty()) {
            return false;
        }
        String host;
        try {
            host = extractHost(url);
        } catch (MalformedURLException e) {
            return false;
        }
        while (!host.isEmpty()) {
            if (blockedHosts.contains(host)) {
                return true;
            }
            int dot = host.indexOf('.');
            if (dot < 0) {
                break;
            }
            host = host.substring(dot + 1);
        }
        return false;
    }

    private void loadHosts(Context context) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(HOSTS_FILE), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf('#');
                if (comment >= 0) {
                    line = line.substring(0, comment);
                }
                line = line.trim().toLowerCase(Locale.ROOT);
                if (!line.isEmpty()) {
                    blockedHosts.add(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + HOSTS_FILE, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
