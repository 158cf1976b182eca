/*
 * Outcome of checking one car ACK. The short constructor is for ACKs that could not be verified:
 * neither valid nor ok, and without a key id.
 */
package net.torvabex.bydauto.companion;

public final class AckResult {
    public final boolean ok;
    public final boolean valid;
    public final int flags;
    public final long counter;
    public final String reason;
    public final String keyId;

    public AckResult(int op, int carStatus, int flags, long counter, String reason) {
        this(false, false, flags, counter, reason, "");
    }

    public AckResult(boolean ok, boolean valid, int flags, long counter, String reason, String keyId) {
        this.ok = ok;
        this.valid = valid;
        this.flags = flags;
        this.counter = counter;
        this.reason = reason;
        this.keyId = keyId;
    }
}
