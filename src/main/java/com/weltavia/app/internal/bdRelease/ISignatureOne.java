package com.weltavia.app.internal.bdRelease;

public interface ISignatureOne {
    long stamp();
    String tag();

    /**
     * Interface fields are implicitly public static final, so they can be read without any
     * instance.
     */
    int FLAG_A = -1201704640;
    int FLAG_B = -599127419;
}
