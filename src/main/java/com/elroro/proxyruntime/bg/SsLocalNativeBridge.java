/*
 * Singleton wrapper over a native library. Each public call first loads libappmodules, which
 * happens at most once through double-checked locking, and then forwards to a static native
 * function. Null strings from native code become empty strings, and the three start arguments are
 * checked for null before anything is loaded.
 */
package com.elroro.proxyruntime.bg;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class SsLocalNativeBridge {
    public static final SsLocalNativeBridge INSTANCE = new SsLocalNativeBridge();

    /**
     * Volatile so that the unlocked fast-path read sees a write that another thread made inside
     * the lock.
     */
    public static volatile boolean nativeLoaded = false;

    public final void loadNativeLibrary() {
        if (nativeLoaded) {
            // 已加载，直接返回
            return;
        }
        synchronized (this) {
            // Checked again under the lock so that two threads that both passed the first check
            // load the library only once.
            if (!nativeLoaded) {
                System.loadLibrary("appmodules");
                // Set only after loadLibrary returns, so if loading throws, the flag stays false
                // and the next call tries again.
                nativeLoaded = true;
                Log.i("SsLocalNativeBridge", "已加载 native 库: libappmodules.so");
            }
        }
    }

    public final int startWithConfig(String configJson, String protectPath, String workDirPath) {
        Intrinsics.checkNotNullParameter(configJson, "configJson");
        Intrinsics.checkNotNullParameter(protectPath, "protectPath");
        Intrinsics.checkNotNullParameter(workDirPath, "workDirPath");
        loadNativeLibrary();
        return nativeStartWithConfigJson(configJson, protectPath, workDirPath);
    }

    public final int stop() {
        loadNativeLibrary();
        return nativeStop();
    }

    public final String getVersion() {
        loadNativeLibrary();
        String v = nativeVersion();
        return v != null ? v : "";
    }

    public final String getLastError() {
        loadNativeLibrary();
        String msg = nativeLastError();
        return msg != null ? msg : "";
    }

    public final boolean isRunning() {
        loadNativeLibrary();
        return nativeIsRunning();
    }

    private static final native int nativeStartWithConfigJson(String configJson, String protectPath, String workDirPath);

    private static final native int nativeStop();

    private static final native String nativeVersion();

    private static final native String nativeLastError();

    private static final native boolean nativeIsRunning();
}
