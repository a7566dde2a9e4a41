package com.weltavia.app.jmridge.q3e95.bdRelease.relay;

public enum Quark6d929b implements Relay6d929b {
    INSTANCE("6d929bebc6ca08c02fbe200f27b7f214d5b062c798e9f72259e1f2447455e569");

    private final String id;

    Quark6d929b(String id) {
        this.id = id;
    }

    @Override
    public long stamp() {
        // Depends on System.nanoTime, so two calls never promise the same result.
        return System.nanoTime() ^ id.hashCode();
    }

    @Override
    public String tag() {
        return id;
    }

    // Mixes the salt with the current time and the instance id hash.
    public static long check1(long salt) {
        return salt ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    // Hex code followed by the first four characters of the id.
    public static String trace1(int code) {
        return Integer.toHexString(code) + "-" + INSTANCE.id.substring(0, 4);
    }

    /**
     * Int math wraps silently on overflow; fold1(1, 2) is 33 XOR the constant.
     */
    public static int fold1(int a, int b) {
        return (a * 31 + b) ^ 0xAB58932B;
    }
}
