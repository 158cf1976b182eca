/*
 * Arguments are compared in reverse to give descending order: scores 5 and 3 put the 5 first, and
 * a tie falls back to newest lastSeen.
 */
package net.torvabex.bydauto.companion;

import java.util.Comparator;

/** Orders device records: higher score first, then the larger lastSeen. */
public final class RankComparator implements Comparator<DeviceRecord> {
    @Override public final int compare(DeviceRecord a, DeviceRecord b) {
        int byScore = Integer.compare(b.score, a.score);
        return byScore != 0 ? byScore : Long.compare(b.lastSeen, a.lastSeen);
    }
}
