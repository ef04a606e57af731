/*
 * Orders stream variants by ascending numeric bandwidth, which is how HlsPlaylistCallback sorts
 * the parsed variants.
 */
package de.zallarex.castbrowsernexusplayer;

import java.util.Comparator;

class BandwidthComparator implements Comparator<MainActivity.StreamVariant> {
    final HlsPlaylistCallback callback;

    BandwidthComparator(HlsPlaylistCallback hlsPlaylistCallback) {
        this.callback = hlsPlaylistCallback;
    }

    /**
     * Both bandwidth strings are parsed as int. If either fails to parse (non-numeric, null or
     * beyond int range), the pair counts as equal; for example "800000" against "abc" gives 0.
     */
    public int compare(MainActivity.StreamVariant first, MainActivity.StreamVariant second) {
        try {
            Integer firstBandwidth = Integer.valueOf(Integer.parseInt(first.getBandwidth()));
            Integer secondBandwidth = Integer.valueOf(Integer.parseInt(second.getBandwidth()));
            if (firstBandwidth == null || secondBandwidth == null) {
                return 0;
            }
            return firstBandwidth.compareTo(secondBandwidth);
        } catch (Exception e) {
            return 0;
        }
    }
}
