/*
 * Singleton enum built like SignatureOne but with its own id and combine constant. Its values also
 * depend on nanoTime, so repeated calls differ.
 */
package com.weltavia.app.internal.bdRelease;

public enum SignatureTwo implements ISignatureTwo {

    INSTANCE("f3fe1b9c513ec0e4ae527ad211ced0c3d1ee38311eb336217648cd9d958b6c2d");

    private final String id;

    SignatureTwo(String id) {
        this.id = id;
    }

    @Override
    public long stamp() {
        return System.nanoTime() ^ id.hashCode();
    }

    @Override
    public String tag() {
        return id;
    }

    public static int combine(int a, int b) {
        // For example, combine(0, 0) returns the constant itself, since 0*31+0 is 0.
        return (a * 31 + b) ^ 0xA2C0DB78;
    }

    public static long mixTime(long base) {
        return base ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    public static String formatTag(int code) {
        // Negative codes print as eight hex digits, because toHexString treats the int as
        // unsigned.
        return Integer.toHexString(code) + "-" + INSTANCE.id.substring(0, 4);
    }
}
