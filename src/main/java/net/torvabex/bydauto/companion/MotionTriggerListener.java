/*
 * Handles a one-shot motion trigger for a MotionDetector. It records the time, asks for the
 * trigger sensor again while monitoring is running, then notifies the detector.
 */
package net.torvabex.bydauto.companion;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.SystemClock;

public final class MotionTriggerListener extends TriggerEventListener {
    public final MotionDetector monitor;

    public MotionTriggerListener(MotionDetector monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onTrigger(TriggerEvent event) {
        // elapsedRealtime ignores wall-clock changes. It is set before the callback so
        // dispatchCallback sees the new time.
        monitor.lastMotionMs = SystemClock.elapsedRealtime();
        // Trigger sensors fire once; request again while monitoring is running.
        try {
            if (monitor.running) {
                SensorManager sensorManager = monitor.sensorManager;
                if (sensorManager != null) {
                    Sensor sensor = monitor.motionSensor;
                    if (sensor != null) {
                        sensorManager.requestTriggerSensor(monitor.triggerListener, sensor);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Runs even when re-arming failed, since that error is swallowed above.
        monitor.dispatchCallback();
    }
}
