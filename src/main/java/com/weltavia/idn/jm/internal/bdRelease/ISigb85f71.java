/*
 * Declares a contract for a long stamp and a string tag, with two int constants.
 */
package com.weltavia.idn.jm.internal.bdRelease;

public interface ISigb85f71 {

    int FLAG_A = 0xB85F7140;

    int FLAG_B = 0xDC4A0A85;

    long stamp();

    String tag();

}
