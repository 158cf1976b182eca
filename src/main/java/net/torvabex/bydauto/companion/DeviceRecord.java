/*
 * One car seen during a pairing search, keyed by its upper-case address. Everything but the
 * address is updated as newer scan results and bond events arrive.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothDevice;

public final class DeviceRecord {
    public BluetoothDevice device;
    public final String address;
    public String name;
    public int rssi;
    /** Wall-clock time of the latest sighting. */
    public long seenAtMs;
    /** elapsedRealtime of the latest sighting, used to prune stale records. */
    public long lastSeenMs;
    public boolean bonded;

    public DeviceRecord(BluetoothDevice device, String address, String name, int rssi, long seenAtMs, long lastSeenMs, boolean bonded) {
        this.device = device;
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.seenAtMs = seenAtMs;
        this.lastSeenMs = lastSeenMs;
        this.bonded = bonded;
    }
}
