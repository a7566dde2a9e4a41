package com.weltavia.app.jmridge.q3e95.bdRelease.relay;

public enum Quarkb85f71 implements Relayb85f71 {
    INSTANCE("b85f7140dc4a0a851cc9e42aaee90a91a746c6bbc083352fed27f68616f134bd");

    private final String id;

    Quarkb85f71(String id) {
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
    public static long check0(long salt) {
        return salt ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    // Hex code followed by the first four characters of the id.
    public static String trace0(int code) {
        return Integer.toHexString(code) + "-" + INSTANCE.id.substring(0, 4);
    }

    public static int fold0(int a, int b) {
        return (a * 31 + b) ^ 0x64157BC5;
    }
}
