/*
 * Refreshes widget data in the background. schedulePeriodicRefresh registers this service with
 * JobScheduler, and each onStartJob hands an AckTimeoutTask, carrying the JobParameters, to a
 * shared single-thread executor. Because onStartJob returns true, the job stays active until
 * jobFinished is called for those parameters or the system stops it.
 */
package net.torvabex.bydauto.companion;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Persisted periodic job (every 15 minutes, any network) whose work runs on a
 * single background thread.
 */
public class WidgetRefreshJobService extends JobService {
    private static final int JOB_ID = 4915;
    /**
     * The executor is static, so work from every service instance runs one task at a time, in
     * submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void schedulePeriodicRefresh(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            ComponentName componentName = new ComponentName(context.getApplicationContext(),
                WidgetRefreshJobService.class);
            JobInfo job = new JobInfo.Builder(JOB_ID, componentName)
                .setPeriodic(15 * 60 * 1000L) // Minimum 15 min by Android rules
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
            // Scheduling with the same JOB_ID replaces an existing job with that id, so repeated
            // calls do not stack duplicate jobs.
            scheduler.schedule(job);
        } catch (Throwable ignored) {
        }
    }

    @Override public final boolean onStartJob(JobParameters params) {
        // Run the work on a background thread; onStartJob is called on the main thread.
        executor.execute(new AckTimeoutTask(this, params, 6));
        return true; // true → task will finish later
    }

    /**
     * Returning false tells the scheduler not to reschedule this run when it is stopped early; the
     * periodic schedule itself continues.
     */
    @Override public final boolean onStopJob(JobParameters params) { return false; /* no retry */ }
}
