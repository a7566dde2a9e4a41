/*
 * A single-instance enum that implements ISigf3fe1b around one fixed id string; its static helpers
 * derive values from that id.
 */
package com.weltavia.idn.jm.internal.bdRelease;

public enum Sigf3fe1b implements ISigf3fe1b {

    INSTANCE("f3fe1b9c513ec0e4ae527ad211ced0c3d1ee38311eb336217648cd9d958b6c2d");

    private final String id;

    Sigf3fe1b(String id) {
        this.id = id;
    }

    public static long check3(long seed) {
        // Because System.nanoTime is mixed in, the same seed gives a different result on each
        // call.
        return seed ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    public static String trace3(int code) {
        // For example, code 255 yields "ff-" followed by the id's first four characters.
        return Integer.toHexString(code) + "-" + INSTANCE.id.substring(0, 4);
    }

    @Override
    public long stamp() {
        return System.nanoTime() ^ id.hashCode();
    }

    @Override
    public String tag() {
        return id;
    }

    public static int fold3(int acc, int value) {
        // This evaluates as (acc * 31 + value) ^ constant, because + binds tighter than ^; int
        // overflow wraps silently.
        return acc * 31 + value ^ 0xA2C0DB78;
    }

}
