/*
 * Declares two int constants plus a stamp and tag contract.
 */
package com.weltavia.idn.jm.internal.bbRelease;

public interface ISigee7e99 {

    int FLAG_A= -293693075;
    int FLAG_B= -965282249;

    long stamp();

    String tag();                                   // get my tag
}
