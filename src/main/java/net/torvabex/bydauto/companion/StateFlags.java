/*
 * Immutable pair of two boolean flags, allowed and visible, with no behavior of its own.
 */
package net.torvabex.bydauto.companion;

public final class StateFlags {
    public final boolean allowed;
    public final boolean visible;

    public StateFlags(boolean allowed, boolean visible) {
        this.allowed = allowed;
        this.visible = visible;
    }
}
