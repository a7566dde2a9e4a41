/*
 * Holds two public, non-final static settings that any code may read or reassign.
 */
package com.galdalio.clash.conf;

public class Constants {
    public static   String APP_SECRET_KEY = "YOUR_APP_SECRET_KEY";

    public static long USER_ACTION_SET_ID = 0L;
}
