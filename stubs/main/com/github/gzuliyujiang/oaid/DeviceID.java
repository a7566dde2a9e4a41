// Stand-in for the Android_CN_OAID library's DeviceID (not served by a package registry). OAID, the
// vendors' device identifier service, is unsupported on this host: supportedOAID answers false and a
// lookup reports an error.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public final class DeviceID {

    private DeviceID() {
    }

    public static boolean supportedOAID(Context context) {
        return false;
    }

    public static void getOAID(Context context, IGetter getter) {
        getter.onOAIDGetError(new UnsupportedOperationException("OAID is unsupported on this host"));
    }
}
