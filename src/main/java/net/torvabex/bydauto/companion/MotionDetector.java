/*
 * Tells the phone-key service whether the user is walking or still. A step detector (only with
 * the activity-recognition grant; the wake-up variant where the device has one) stamps lastStepMs,
 * and the one-shot significant-motion trigger stamps lastMotionMs through MotionTriggerListener.
 * Each event posts callback on the service's handler. Motion counts as recent for 20 s, and the
 * phone counts as idle after 90 s without any since the later of the last event and the start.
 */
package net.torvabex.bydauto.companion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

public final class MotionDetector implements SensorEventListener {
    public final Context context;
    public Runnable callback;
    public Handler handler;
    public volatile boolean running = false;
    public SensorManager sensorManager;
    public Sensor stepSensor;
    public Sensor motionSensor;
    public Sensor wakeUpSensor;
    public final MotionTriggerListener triggerListener = new MotionTriggerListener(this);
    public volatile long lastStepMs = 0L;
    public volatile long lastMotionMs = 0L;
    public volatile long startedMs = 0L;

    public MotionDetector(Context context) {
        this.context = context;
    }

    public final void start(Handler handler, boolean stepsAllowed) {
        this.handler = handler;
        running = true;
        startedMs = SystemClock.elapsedRealtime();
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) return;
            motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
            if (motionSensor != null) sensorManager.requestTriggerSensor(triggerListener, motionSensor);
            stepSensor = stepsAllowed ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) : null;
            wakeUpSensor = stepsAllowed ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR, true) : null;
            Sensor steps = wakeUpSensor != null ? wakeUpSensor : stepSensor;
            if (steps != null) sensorManager.registerListener(this, steps, SensorManager.SENSOR_DELAY_NORMAL, handler);
        } catch (Throwable ignored) {
        }
    }

    public final void stop() {
        running = false;
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                if (motionSensor != null) sensorManager.cancelTriggerSensor(triggerListener, motionSensor);
            }
        } catch (Throwable ignored) {
        }
    }

    public final void dispatchCallback() {
        Runnable r = callback;
        Handler h = handler;
        if (r != null && h != null) h.post(r);
    }

    public final boolean isMotionRecent() {
        long last = Math.max(lastStepMs, lastMotionMs);
        return last > 0L && SystemClock.elapsedRealtime() - last <= 20_000L;
    }

    public final boolean isIdle() {
        long last = Math.max(Math.max(lastStepMs, lastMotionMs), startedMs);
        return SystemClock.elapsedRealtime() - last >= 90_000L;
    }

    @Override public final void onSensorChanged(SensorEvent event) {
        lastStepMs = SystemClock.elapsedRealtime();
        dispatchCallback();
    }

    @Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
