/*
 * Contract for a long stamp and a String tag; Quark946f6e implements both, giving a time-varying
 * stamp.
 */
package com.weltavia.app.jmridge.q3e95.bdRelease.relay;

public interface Relay946f6e {
    int FLAG_A = -1804636451;
    int FLAG_B = -1606384836;

    long stamp();

    String tag();
}
