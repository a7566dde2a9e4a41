/*
 * Declares a contract for a long stamp and a string tag, with two int constants.
 */
package com.weltavia.idn.jm.internal.bdRelease;

public interface ISigf3fe1b {

    int FLAG_A = 0xF3FE1B9C;

    int FLAG_B = 0x513EC0E4;

    long stamp();

    String tag();

}
