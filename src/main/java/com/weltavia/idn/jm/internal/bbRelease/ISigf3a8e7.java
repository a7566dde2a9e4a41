/*
 * Declares two int constants plus a stamp and tag contract.
 */
package com.weltavia.idn.jm.internal.bbRelease;

public interface ISigf3a8e7 {

    int FLAG_A= -207034378;
    int FLAG_B= -1265515277;

    long stamp();

    String tag();                                   // get my tag
}
