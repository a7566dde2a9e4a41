/*
 * Contract for a long stamp and a String tag; Quark6d929b implements both, giving a time-varying
 * stamp.
 */
package com.weltavia.app.jmridge.q3e95.bdRelease.relay;

public interface Relay6d929b {
    int FLAG_A = 1838324715;
    int FLAG_B = -959838016;

    long stamp();

    String tag();
}
