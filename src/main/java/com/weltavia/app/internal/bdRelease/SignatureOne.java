/*
 * Singleton enum that holds one fixed id. Its stamp, mixTime and formatTag mix the id's hash into
 * nanoTime or append the id's first four characters.
 */
package com.weltavia.app.internal.bdRelease;

public enum SignatureOne implements ISignatureOne {

    INSTANCE("b85f7140dc4a0a851cc9e42aaee90a91a746c6bbc083352fed27f68616f134bd");

    private final String id;

    SignatureOne(String id) {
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
        // a*31 wraps silently on overflow; for example, combine(1, 2) is 33 XORed with the
        // constant.
        return (a * 31 + b) ^ 0x64157bc5;
    }

    public static long mixTime(long base) {
        return base ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    public static String formatTag(int code) {
        // Example: code 255 gives "ff-" followed by the first four id characters.
        return Integer.toHexString(code) + "-" + INSTANCE.id.substring(0, 4);
    }
}
