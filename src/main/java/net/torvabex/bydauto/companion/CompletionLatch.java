/*
 * Result fields are guarded by the instance lock and the release is signalled through a
 * CountDownLatch of one, so a waiter blocks on latch and then reads success and message.
 */
package net.torvabex.bydauto.companion;

import java.util.concurrent.CountDownLatch;

/** One-shot result holder: the first completion wins and releases the waiters. */
public final class CompletionLatch {
    public final CountDownLatch latch = new CountDownLatch(1);
    public volatile boolean done = false;
    public volatile boolean success = false;
    public volatile String message = "timeout";

    public final void complete(String message, boolean success) {
        synchronized (this) {
            // Later calls return here, so a late timeout cannot overwrite an earlier result;
            // countDown runs after the lock is released.
            if (done) return;
            done = true;
            this.success = success;
            this.message = message != null ? message : (success ? "ok" : "failed");
        }
        latch.countDown();
    }
}
