package com.weltavia.app.jmridge.q3e95.bdRelease.relay;

public enum Quark946f6e implements Relay946f6e {
    INSTANCE("946f6edda040833c479e148f24f5f7050a48ad95d0fd232ea9aefc403848ace4");

    private final String id;

    Quark946f6e(String id) {
        this.id = id;
    }

    @Override
    public long stamp() {
        // System.nanoTime makes this value differ between calls and between runs.
        return System.nanoTime() ^ id.hashCode();
    }

    @Override
    public String tag() {
        return id;
    }

    // Mixes the salt with the current time and the instance id hash.
    public static long check2(long salt) {
        return salt ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    // Hex code followed by the first four characters of the id.
    public static String trace2(int code) {
        return Integer.toHexString(code) + "-" + INSTANCE.id.substring(0, 4);
    }

    /**
     * Overflow wraps silently; fold2(1, 2) is 33 XOR the constant, same inputs, same output.
     */
    public static int fold2(int a, int b) {
        return (a * 31 + b) ^ 0x342FEDE1;
    }
}
