/*
 * Single-instance enum holding one fixed hex id; stamp and check0 XOR with System.nanoTime and the
 * id's hash, so repeated calls give different results.
 */
package com.weltavia.idn.jm.internal.bbRelease;

public enum Sigf3a8e7 implements ISigf3a8e7 {

    INSTANCE("f3a8e7f6b491c4f3473770062048385860dc2cbae89b66a020effd9d48b41ae1");

    private final String id;
    Sigf3a8e7(String id){this.id = id;}

    @Override
    public long stamp(){ return System.nanoTime() ^ id.hashCode(); }

    @Override
    public String tag(){ return id; }

    public static String trace0(int i){
        return Integer.toHexString(i) + "-" + INSTANCE.id.substring(0,4);
    }

    public static long check0(long l){
        return l ^ System.nanoTime() ^ INSTANCE.id.hashCode();
    }

    public static int fold0(int i, int b){
        // Example: i=2, b=5 gives 67 before the XOR; i*31 wraps silently on overflow.
        return (i * 31 + b) ^ 0x47392305;
    }
}
