/*
 * Declares two int constants plus a stamp and tag contract.
 */
package com.weltavia.idn.jm.internal.bbRelease;

public interface ISigfb4883 {

    int FLAG_A= -79133751;
    int FLAG_B= 115252914;

    long stamp();

    String tag();                                   // get my tag
}
