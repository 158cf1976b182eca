/*
 * Holds the mutable state of one authorization exchange: stage and the time it was reached, the
 * phone challenge and key id bytes, and the Signature with the counter it signs. A CompletionLatch
 * reports the result to whoever waits on it.
 */
package net.torvabex.bydauto.companion;

import android.os.SystemClock;

import java.security.Signature;

/**
 * One authorization request with its own signature, key id, waiter and
 * timing fields.
 */
public final class AuthRequest {
    public int stage = 0;
    public long stageTime = 0L;
    public final int kind;
    public final boolean requiresBiometric;
    public final boolean usesFallback;
    public byte[] challenge;
    public byte[] keyId;
    public Signature signature;
    public long counter;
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
