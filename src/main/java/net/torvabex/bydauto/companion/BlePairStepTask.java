/*
 * Runs one deferred pairing step against a BleBridge, chosen by mode. The timeout step accepts or
 * fails the pairing by bond state, and the other step releases GATT and the bond receiver.
 */
package net.torvabex.bydauto.companion;

/** Deferred pairing steps posted to the bridge's handler: 0 stops the scan,
 *  1 is the pairing timeout, any other mode disconnects the GATT. */
public final class BlePairStepTask implements Runnable {
    public final int mode;
    public final BleBridge bridge;

    public BlePairStepTask(BleBridge bridge, int mode) {
        this.mode = mode; this.bridge = bridge;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: bridge.stopScan(); break;
            case 1: { // connectTimeoutTask
                // An idle bridge means pairing already ended, so a late timeout does nothing.
                if (bridge.idle) break;
                boolean bonded = bridge.isBonded(bridge.device);
                if (bonded && bridge.rePairAllowed) {
                    // Bonded during this run: accept the pairing even though GATT did not finish.
                    bridge.finishPairing(true, true, "");
                } else {
                    // The bond state is still reported on failure, so callers can tell a bonded
                    // device from an unbonded one.
                    bridge.finishPairing(false, bonded, "pair_timeout");
                }
                break;
            }
            default: {
                bridge.disconnectGatt();
                // Unregister the bond receiver once the bridge is idle.
                if (bridge.idle) bridge.unregisterBondReceiver();
                break;
            }
        }
    }
}
