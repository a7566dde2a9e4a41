/*
 * Contract for a long stamp and a String tag; Quarkf3fe1b implements both, giving a time-varying
 * stamp.
 */
package com.weltavia.app.jmridge.q3e95.bdRelease.relay;

public interface Relayf3fe1b {
    int FLAG_A = -201450596;
    int FLAG_B = 1363067108;

    long stamp();

    String tag();
}
