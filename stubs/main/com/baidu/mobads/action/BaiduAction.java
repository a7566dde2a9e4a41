// Stand-in for Baidu's ad-attribution SDK (com.baidu.mobads.action, not served by a package registry).
// Ad services are not rebuilt: the calls are accepted and nothing is reported anywhere.
package com.baidu.mobads.action;

import android.content.Context;

public final class BaiduAction {

    private BaiduAction() {
    }

    public static void setPrintLog(boolean enabled) {
    }

    public static void enableMarketReferrer(boolean enabled) {
    }

    public static void init(Context context, long actionSetId, String secretKey) {
    }

    public static void setActivateInterval(Context context, int days) {
    }

    public static void setOaid(String oaid) {
    }

    public static void setPrivacyStatus(int status) {
    }
}
