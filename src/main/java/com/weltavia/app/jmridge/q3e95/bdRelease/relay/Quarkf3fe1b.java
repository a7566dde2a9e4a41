package com.weltavia.app.jmridge.q3e95.bdRelease.relay;

public enum Quarkf3fe1b implements Relayf3fe1b {
    INSTANCE("f3fe1b9c513ec0e4ae527ad211ced0c3d1ee38311eb336217648cd9d958b6c2d");

    private final String id;

    Quarkf3fe1b(String id) {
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
    public static long check3(long salt) {
        return salt ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    // Hex code followed by the first four characters of the id.
    public static String trace3(int code) {
        return Integer.toHexString(code) + "-" + INSTANCE.id.substring(0, 4);
    }

    /**
     * Int math wraps silently on overflow; fold3(1, 2) is 33 XOR the constant.
     */
    public static int fold3(int a, int b) {
        return (a * 31 + b) ^ 0xA2C0DB78;
    }
}
