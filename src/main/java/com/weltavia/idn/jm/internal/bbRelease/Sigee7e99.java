/*
 * Single-instance enum holding one fixed hex id; stamp and check2 XOR with System.nanoTime and the
 * id's hash, so repeated calls give different results.
 */
package com.weltavia.idn.jm.internal.bbRelease;

public enum Sigee7e99 implements ISigee7e99 {

    INSTANCE("ee7e996dc676f63751fa9f988d0846fb3a535730b07b68d87c906e3574b50c8f");

    private final String id;
    Sigee7e99(String id){this.id = id;}

    @Override
    public long stamp(){ return System.nanoTime() ^ id.hashCode(); }

    @Override
    public String tag(){ return id; }

    public static String trace2(int i){
        return Integer.toHexString(i) + "-" + INSTANCE.id.substring(0,4);
    }

    public static long check2(long l){
        return l ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    public static int fold2(int i, int b){
        // Example: i=1, b=2 gives 33 before the XOR; i*31 wraps silently on overflow.
        return (i * 31 + b) ^ 0x28086F5A;
    }
}
