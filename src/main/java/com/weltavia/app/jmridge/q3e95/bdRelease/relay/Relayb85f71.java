/*
 * Contract for a long stamp and a String tag; Quarkb85f71 implements both, giving a time-varying
 * stamp.
 */
package com.weltavia.app.jmridge.q3e95.bdRelease.relay;

public interface Relayb85f71 {
    int FLAG_A = -1201704640;
    int FLAG_B = -599127419;

    long stamp();

    String tag();
}
