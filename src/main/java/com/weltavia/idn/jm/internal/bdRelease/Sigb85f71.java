/*
 * A single-instance enum that implements ISigb85f71 around one fixed id string; its static helpers
 * derive values from that id.
 */
package com.weltavia.idn.jm.internal.bdRelease;

public enum Sigb85f71 implements ISigb85f71 {

    INSTANCE("b85f7140dc4a0a851cc9e42aaee90a91a746c6bbc083352fed27f68616f134bd");

    private final String id;

    Sigb85f71(String id) {
        this.id = id;
    }

    public static long check0(long seed) {
        // Because System.nanoTime is mixed in, the same seed gives a different result on each
        // call.
        return seed ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    public static String trace0(int code) {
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

    public static int fold0(int acc, int value) {
        // This evaluates as (acc * 31 + value) ^ constant, because + binds tighter than ^; int
        // overflow wraps silently.
        return acc * 31 + value ^ 0x64157BC5;
    }

}
