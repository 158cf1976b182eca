/*
 * Holds the mutable state of one authorization exchange: attempt count and time, challenge and
 * response bytes, and the Signature with the time it was made. A CompletionLatch reports the
 * result to whoever waits on it.
 */
package net.torvabex.bydauto.companion;

import android.os.SystemClock;

import java.security.Signature;

/**
 * One authorization request with its own signature, response, waiter and
 * timing fields.
 */
public final class AuthRequest {
    public int attempts = 0;
    public long lastAttemptTime = 0L;
    public final int kind;
    public final boolean requiresBiometric;
    public final boolean usesFallback;
    public byte[] challenge;
    public byte[] response;
    public Signature signature;
    public long signatureTime;
    public final CompletionLatch waiter;
    /** Copy of the payload given at creation; null when none was given. */
    public final byte[] payload;
    /** Creation time (elapsedRealtime). */
    public final long createdAt;

    public AuthRequest(int kind, boolean requiresBiometric, CompletionLatch waiter, byte[] payload) {
        this.kind = kind;
        this.requiresBiometric = requiresBiometric;
        // This constructor always leaves usesFallback false.
        this.usesFallback = false;
        this.waiter = waiter;
        // Cloning keeps this request's payload unchanged when the caller later modifies its own
        // array.
        this.payload = payload != null ? payload.clone() : null;
        this.createdAt = SystemClock.elapsedRealtime();
    }
}
