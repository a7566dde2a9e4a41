package com.weltavia.app.internal.bdRelease;

public interface ISignatureTwo {
    long stamp();
    String tag();

    /**
     * Implicitly public static final constants. Their values differ from those in ISignatureOne.
     */
    int FLAG_A = -201450596;
    int FLAG_B = 1363067108;
}
