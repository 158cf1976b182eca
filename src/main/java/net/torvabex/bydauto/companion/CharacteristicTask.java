/*
 * Runs a deferred GATT step for one characteristic UUID by passing the owning callback's bridge,
 * the GATT object, the UUID and the flags to BleBridge.handleGattStatus; both kinds make that same
 * call.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/** Deferred GATT step for one characteristic UUID. */
public final class CharacteristicTask implements Runnable {
    public final int kind;
    public final GattCallback owner;
    public final BluetoothGatt gatt;
    public final UUID uuid;
    public final int flags;

    public CharacteristicTask(GattCallback owner, BluetoothGatt gatt, UUID uuid, int flags, int kind) {
        this.kind = kind;
        this.owner = owner; this.gatt = gatt; this.uuid = uuid; this.flags = flags;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: BleBridge.handleGattStatus((BleBridge) owner.owner, gatt, uuid, flags); break;
            default: BleBridge.handleGattStatus((BleBridge) owner.owner, gatt, uuid, flags); break;
        }
    }
}
