/*
 * Starts a pairing search on the bridge's handler and hands its JSON answer back to the waiting
 * JavaScript thread through holder[0]; the latch is released whatever happens.
 */
package net.torvabex.bydauto.companion;

import android.bluetooth.le.BluetoothLeScanner;

import java.util.concurrent.CountDownLatch;

public final class ScanTask implements Runnable {
    public final BleBridge bridge;
    public final String[] holder;
    public final BluetoothLeScanner scanner;
    public final int seconds;
    public final CountDownLatch latch;

    public ScanTask(BleBridge bridge, String[] holder, BluetoothLeScanner scanner, int seconds, CountDownLatch latch) {
        this.bridge = bridge;
        this.holder = holder;
        this.scanner = scanner;
        this.seconds = seconds;
        this.latch = latch;
    }

    @Override public final void run() {
        try {
            holder[0] = bridge.startScan(scanner, seconds);
        } finally {
            latch.countDown();
        }
    }
}
