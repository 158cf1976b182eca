/*
 * Arguments are compared in reverse to give descending order: rssi -50 and -70 put the -50 first, and
 * a tie falls back to newest lastSeenMs.
 */
package net.torvabex.bydauto.companion;

import java.util.Comparator;

/** Orders device records: stronger signal (rssi) first, then the larger lastSeenMs. */
public final class RankComparator implements Comparator<DeviceRecord> {
    @Override public final int compare(DeviceRecord a, DeviceRecord b) {
        int byScore = Integer.compare(b.rssi, a.rssi);
        return byScore != 0 ? byScore : Long.compare(b.lastSeenMs, a.lastSeenMs);
    }
}
