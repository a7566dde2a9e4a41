package com.pelvarel.vpn.service.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State the service shares with the app, kept in SharedPreferences.
 * nodes: the proxy groups of the active profile, a JSON array whose elements are JSON strings,
 * each {"name":..,"type":..,"proxies":[names]}; "" until a profile has been fetched.
 */
public class ServiceStore {
    private static final String FILE = "service_store";
    private static final String KEY_NODES = "nodes";
    private static final String KEY_YM = "ym";

    private final SharedPreferences prefs;

    public ServiceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getNodes() {
        return prefs.getString(KEY_NODES, "");
    }

    public void setNodes(String nodes) {
        prefs.edit().putString(KEY_NODES, nodes).commit();
    }

    public void setYM(boolean ym) {
        prefs.edit().putBoolean(KEY_YM, ym).apply();
    }
}
