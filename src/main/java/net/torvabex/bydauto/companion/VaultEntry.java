/*
 * Immutable pair of a byte array and a path string. The array is stored as passed, not copied.
 */
package net.torvabex.bydauto.companion;

public final class VaultEntry {
    public final byte[] data;
    public final String path;

    public VaultEntry(byte[] data, String path) {
        this.data = data;
        this.path = path;
    }
}
