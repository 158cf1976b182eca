/*
 * Runs one deferred reset by kind: 0 clears the NFC tap flag once polling has gone quiet, and
 * other kinds ping the ApiSecurity health call while ignoring any error.
 */
package net.torvabex.bydauto.companion;

/** Tiny deferred work: {@code 0} = clear the NFC tap-in-progress flag,
 *  other kinds = call {@link ApiSecurity#pingHealth()}. */
public final class DelayedResetTask implements Runnable {
    public final int kind;

    public DelayedResetTask(int kind) { this.kind = kind; }

    @Override public final void run() {
        switch (kind) {
            case 0:
                CloudSimNfcCardService.clearTask = null;
                // The flag is cleared only if the last poll is at least 1200 ms old; for example,
                // a poll 800 ms ago leaves the tap in progress.
                if (System.currentTimeMillis() - CloudSimNfcCardService.lastPollMs >= 1200L)
                    CloudSimNfcCardService.tapInProgress = false;
                break;
            default:
                try { ApiSecurity.pingHealth(); } catch (Throwable ignored) {}
                break;
        }
    }
}
