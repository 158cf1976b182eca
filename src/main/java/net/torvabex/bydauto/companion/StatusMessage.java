/*
 * Immutable pair of a status code and its message; the constructor takes the message first.
 */
package net.torvabex.bydauto.companion;

public final class StatusMessage {
    public final int status;
    public final String message;

    public StatusMessage(String message, int status) {
        this.status = status;
        this.message = message;
    }
}
