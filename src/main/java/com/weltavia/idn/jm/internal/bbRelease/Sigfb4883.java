/*
 * Single-instance enum holding one fixed hex id; stamp and check3 XOR with System.nanoTime and the
 * id's hash, so repeated calls give different results.
 */
package com.weltavia.idn.jm.internal.bbRelease;

public enum Sigfb4883 implements ISigfb4883 {

    INSTANCE("fb4883c906de9eb218478bddb4130ffd9bd455adb67ebbe198f4790687801fc0");

    private final String id;
    Sigfb4883(String id){this.id = id;}

    @Override
    public long stamp(){ return System.nanoTime() ^ id.hashCode(); }

    @Override
    public String tag(){ return id; }

    public static String trace3(int i){
        return Integer.toHexString(i) + "-" + INSTANCE.id.substring(0,4);
    }

    public static long check3(long l){
        return l ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    public static int fold3(int i, int b){
        // Example: i=0, b=7 gives 7 before the XOR; i*31 wraps silently on overflow.
        return (i * 31 + b) ^ 0xFD961D7B;
    }
}
