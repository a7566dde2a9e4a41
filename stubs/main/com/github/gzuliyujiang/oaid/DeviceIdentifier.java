// Stand-in for the Android_CN_OAID library's DeviceIdentifier (not served by a package registry). OAID is
// unsupported on this host, so the identifier is always empty.
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;

public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    public static void register(Application application) {
    }

    public static String getOAID(Context context) {
        return "";
    }
}
