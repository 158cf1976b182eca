/*
 * Handles one queued Bluetooth event on the bridge's handler. For a connection change, it starts
 * service discovery, retries once after status 133 or reconnects once after bonding. Otherwise it
 * finishes the pairing. For a bond change, it arms the pairing wait, re-keys the device record
 * under the bonded address, then continues over GATT or connects. The one-shot flags
 * pendingSearch, pendingConnect and pairingFlag on the bridge keep each retry from repeating, and
 * connectGeneration is captured into every delayed task.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import java.util.HashMap;
import java.util.Locale;

/** One queued Bluetooth event: kind 0 = GATT connection-state change,
 *  any other kind = bond-state change. */
public final class GattEventTask implements Runnable {
    public final int kind;
    public final Object source;   // kind 0: owning GattCallback | kind 1: receiver
    public final Object payload;  // kind 0: BluetoothGatt       | kind 1: BluetoothDevice
    public final int status;      // kind 0: GATT status         | kind 1: new bond state
    public final int newState;    // kind 0: connection state    | kind 1: previous bond state

    public GattEventTask(Object source, Object payload, int status, int newState, int kind) {
        this.kind = kind;
        this.source = source; this.payload = payload;
        this.status = status; this.newState = newState;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                BleBridge bridge = (BleBridge) ((GattCallback) source).owner;
                BluetoothGatt eventGatt = (BluetoothGatt) payload;
                final BluetoothGatt current = bridge.gatt;
                // Events from a GATT object that is no longer the bridge's current one are
                // ignored; if that object reports disconnect, it is closed so it does not linger.
                if (eventGatt != current) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) { try { eventGatt.close(); } catch (Throwable ignored) {} }
                    break;
                }
                // After pairing ended, only a disconnect matters: it releases the GATT and the
                // bond receiver.
                if (bridge.idle) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) { bridge.disconnectGatt(); bridge.unregisterBondReceiver(); }
                    break;
                }
                // pendingSearch is set before discovery starts; the 133 retry below is allowed
                // only while it is still false.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    bridge.pendingSearch = true;
                    try {
                        // A false return means discovery could not start, so pairing fails at once
                        // with the current bond state.
                        if (!current.discoverServices()) {
                            bridge.finishPairing(false, bridge.isBonded(bridge.device), "discover_failed");
                        }
                    } catch (SecurityException se) {
                        bridge.finishPairing(false, false, "no_permission");
                    }
                } else if (status == 133 && !bridge.pendingSearch && !bridge.pendingConnect && bridge.device != null) {
                    // Status 133 before service discovery: disconnect and retry once.
                    bridge.pendingConnect = true;
                    bridge.disconnectGatt();
                    // The generation and device are read now, so the delayed task carries the
                    // values current when the retry was scheduled.
                    final int gen = bridge.connectGeneration;
                    final BluetoothDevice retryDev = bridge.device;
                    Handler uiH = bridge.activeHandler();
                    if (uiH != null) uiH.postDelayed(new DeviceEventTask(bridge, retryDev, gen, 0), 450L);
                } else if (bridge.rePairAllowed && !bridge.pairingFlag && bridge.device != null) {
                    // Bonded during this run: disconnect and reconnect once.
                    bridge.pairingFlag = true;
                    bridge.disconnectGatt();
                    final int gen = bridge.connectGeneration;
                    final BluetoothDevice retryDev = bridge.device;
                    Handler uiH = bridge.activeHandler();
                    if (uiH != null) uiH.postDelayed(new DeviceEventTask(bridge, retryDev, gen, 1), 400L);
                } else {
                    // Other disconnects: while a pairing dialog is pending, only disconnect and
                    // keep waiting; if bonded during this run, count it a success; otherwise fail
                    // with the GATT status in the reason, such as "gatt_disconnected_8".
                    int bond = bridge.getBondState(bridge.device);
                    if (bridge.bondWaitActive && bond == BluetoothDevice.BOND_BONDING) {
                        bridge.disconnectGatt();
                    } else if (bridge.rePairAllowed && bond == BluetoothDevice.BOND_BONDED) {
                        bridge.finishPairing(true, true, "");
                    } else {
                        bridge.finishPairing(false, bond == BluetoothDevice.BOND_BONDED, "gatt_disconnected_" + status);
                    }
                }
                break;
            }
            default: {
                BleBridge bridge = (BleBridge) ((BluetoothStateReceiver) source).target;
                // Bond events are ignored once pairing ended, with no target device or with no
                // device in the event.
                if (bridge.idle || bridge.device == null || payload == null) break;
                BluetoothDevice bondDev = (BluetoothDevice) payload;
                // A different object with the same address, compared case-insensitively, is
                // treated as the same device.
                if (!bridge.device.equals(bondDev)) {
                    String curMac = bridge.device.getAddress();
                    String newMac = bondDev.getAddress();
                    if (curMac == null || newMac == null || !curMac.equalsIgnoreCase(newMac)) {
                        boolean adoptableCarBond = false;
                        if (bridge.bondWaitActive) {
                            String adoptName = bridge.getDeviceName(bondDev);
                            // Another device is adopted only while a pairing dialog is pending,
                            // its name starts with "SPBT", and the target is "SPBT Car" or has
                            // that exact name ignoring case; for example "spbt car" is adopted
                            // when the target is "SPBT Car".
                            if (!adoptName.isEmpty() && adoptName.toUpperCase(Locale.US).startsWith("SPBT")
                                    && ("SPBT Car".equals(bridge.targetName) || adoptName.equalsIgnoreCase(bridge.targetName))) {
                                adoptableCarBond = true;
                            }
                        }
                        if (!adoptableCarBond) break;
                    }
                }
                Handler uiH = bridge.activeHandler();
                if (status == BluetoothDevice.BOND_BONDING) {
                    // Android started a pairing dialog. Give the driver time before
                    // treating this as failure.
                    bridge.bondWaitActive = true;
                    if (uiH != null) {
                        uiH.removeCallbacks(bridge.connectTimeoutTask);
                        // Replaces any pending timeout with a 30000 ms one, so the driver has time
                        // to confirm the dialog.
                        uiH.postDelayed(bridge.connectTimeoutTask, 30000L);
                    }
                } else if (status == BluetoothDevice.BOND_BONDED) {
                    String bondedTarget = bridge.targetAddress;
                    // The bridge switches to the device from the bond event, which may be the
                    // adopted one.
                    bridge.device = bondDev;
                    // Re-key the device record under the bonded address.
                    String bondedAddr = bondDev.getAddress();
                    if (bondedAddr != null && !bondedAddr.trim().isEmpty()) {
                        String bondedKey = bondedAddr.trim().toUpperCase(Locale.US);
                        HashMap<String, DeviceRecord> devicesByAddress = bridge.devicesByAddress;
                        // If the bonded key differs from the target, for example a target of
                        // "AA:01" and a bond on "aa:02" (key "AA:02"), the record under the old
                        // key moves to the new key, marked bonded, and targetAddress follows.
                        if (!bondedKey.equals(bondedTarget)) {
                            DeviceRecord orphan = devicesByAddress.remove(bondedTarget);
                            if (orphan != null) {
                                devicesByAddress.put(bondedKey, new DeviceRecord(
                                        bondDev, bondedKey, orphan.name, orphan.rssi,
                                        orphan.seenAtMs, orphan.lastSeenMs, true));
                            }
                            bridge.targetAddress = bondedKey;
                        } else {
                            // Already keyed to the bonded address: refresh its device
                            // handle and mark it bonded.
                            DeviceRecord stale = devicesByAddress.get(bondedKey);
                            if (stale != null) { stale.device = bondDev; stale.bonded = true; }
                        }
                    }
                    // A bond confirmed in this run later lets the timeout and disconnect paths
                    // accept the pairing.
                    bridge.rePairAllowed = true;
                    bridge.bondWaitActive = false;
                    // With GATT and characteristic ready, the next GATT step is scheduled; with no
                    // GATT, a single connect is scheduled; if discovery was already started,
                    // pairing succeeds now.
                    if (bridge.gatt != null && bridge.characteristic != null) {
                        // GATT already set up: continue with the next step over it.
                        int gen = bridge.connectGeneration;
                        if (uiH != null) uiH.postDelayed(new GattStepTask(bridge, gen, 2), 350L);
                    } else if (bridge.gatt == null && !bridge.pairingFlag && bridge.device != null) {
                        // No GATT yet: connect to the bonded device once.
                        bridge.pairingFlag = true;
                        final int gen = bridge.connectGeneration;
                        final BluetoothDevice gattDev = bridge.device;
                        if (uiH != null) uiH.postDelayed(new DeviceEventTask(bridge, gattDev, gen, 2), 400L);
                    } else if (bridge.pendingSearch) {
                        bridge.finishPairing(true, true, "");
                    }
                } else if (status == BluetoothDevice.BOND_NONE && newState == BluetoothDevice.BOND_BONDING) {
                    bridge.finishPairing(false, false, "bonding_cancelled");
                }
                break;
            }
        }
    }
}
