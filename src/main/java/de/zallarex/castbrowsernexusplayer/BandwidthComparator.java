package de.zallarex.castbrowsernexusplayer;

import java.util.Comparator;

/**
 * Orders variants by ascending numeric bandwidth.
 */
class BandwidthComparator implements Comparator<MainActivity.StreamVariant> {
    final HlsPlaylistCallback callback;

    BandwidthComparator(HlsPlaylistCallback hlsPlaylistCallback) {
        this.callback = hlsPlaylistCallback;
    }

    public int compare(MainActivity.StreamVariant streamVariant, MainActivity.StreamVariant streamVariant2) {
        try {
            Integer valueOf = Integer.valueOf(Integer.parseInt(streamVariant.getBandwidth()));
            Integer valueOf2 = Integer.valueOf(Integer.parseInt(streamVariant2.getBandwidth()));
            if (valueOf == null || valueOf2 == null) {
                return 0;
            }
            return valueOf.compareTo(valueOf2);
        } catch (Exception e) {
            return 0;
        }
    }
}
