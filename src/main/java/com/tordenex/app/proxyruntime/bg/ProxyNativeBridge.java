/*
 * Singleton Java front for the native proxy library. Each public call first makes sure the library
 * is loaded, then forwards to a static native method and normalizes its answer. Loading is lazy,
 * succeeds at most once, and is guarded by double-checked locking on the volatile libraryLoaded
 * flag, after which nativeBootstrap receives this class. String results from native code are
 * mapped from null to a non-null value. verifyAppSignature is separate: on non-debuggable builds
 * it asks native code to check the app's signature and ends the process if the check fails or
 * throws.
 */
package com.tordenex.app.proxyruntime.bg;

import android.content.Context;
import android.util.Log;

import support.NullChecks;
import support.StringCipher;

public final class ProxyNativeBridge {
    public static final String logTag = StringCipher.decrypt(new byte[] {}, new byte[] {});
    public static final String libraryName = StringCipher.decrypt(new byte[] {}, new byte[] {});

    /**
     * Volatile so that the unlocked fast-path read in loadNativeLibrary sees the write another
     * thread made inside the lock.
     */
    public static volatile boolean libraryLoaded;

    /**
     * Shared instance whose monitor is the lock loadNativeLibrary synchronizes on.
     */
    public static final ProxyNativeBridge instance = new ProxyNativeBridge();

    public final int startWithConfigJson(final String configJson, final String remoteDnsCsv, final String directIpsCsv) {
        NullChecks.checkNotNullParameter(configJson,
            StringCipher.decrypt(new byte[] {}, new byte[] {}));
        NullChecks.checkNotNullParameter(remoteDnsCsv,
            StringCipher.decrypt(new byte[] {}, new byte[] {}));
        NullChecks.checkNotNullParameter(directIpsCsv,
            StringCipher.decrypt(new byte[] {}, new byte[] {}));
        // A static native method called before System.loadLibrary would throw
        // UnsatisfiedLinkError, which is why every public method loads first.
        loadNativeLibrary();
        // Returns the native status code unchanged; its meaning is defined on the native side.
        return nativeStartWithConfigJson(configJson, remoteDnsCsv, directIpsCsv);
    }

    public final int stop() {
        loadNativeLibrary();
        return nativeStop();
    }

    public final boolean isRunning() {
        loadNativeLibrary();
        return nativeIsRunning();
    }

    public final int replaceSessionBypass(final String remoteDnsCsv, final String directIpsCsv) {
        NullChecks.checkNotNullParameter(remoteDnsCsv,
            StringCipher.decrypt(new byte[] {}, new byte[] {}));
        NullChecks.checkNotNullParameter(directIpsCsv,
            StringCipher.decrypt(new byte[] {}, new byte[] {}));
        loadNativeLibrary();
        return nativeReplaceSessionBypassWithJson(remoteDnsCsv, directIpsCsv);
    }

    public final String buildNodeVpnConfigJson(final String payloadJson) {
        NullChecks.checkNotNullParameter(payloadJson,
            StringCipher.decrypt(new byte[] {}, new byte[] {}));
        loadNativeLibrary();
        String nativeBuildNodeVpnConfigJson = nativeBuildNodeVpnConfigJson(payloadJson);
        // A null from native code becomes an empty string, so callers can test the length instead
        // of checking for null.
        return nativeBuildNodeVpnConfigJson == null ? "" : nativeBuildNodeVpnConfigJson;
    }

    public final String drainUserTraffic() {
        loadNativeLibrary();
        String nativeDrainUserTrafficJson = nativeDrainUserTrafficJson();
        String str = nativeDrainUserTrafficJson == null ? "" : nativeDrainUserTrafficJson;
        // Both null and empty native results are replaced by one fixed fallback string from
        // StringCipher, so an empty drain never reaches the caller as is.
        return str.length() == 0 ? StringCipher.decrypt(new byte[] {}, new byte[] {}) : str;
    }

    public final String getLastError() {
        loadNativeLibrary();
        String nativeLastError = nativeLastError();
        return nativeLastError == null ? "" : nativeLastError;
    }

    public final String getVersion() {
        loadNativeLibrary();
        String nativeVersion = nativeVersion();
        return nativeVersion == null ? "" : nativeVersion;
    }

    /** On non-debuggable builds, exits the process if the native signature check fails or throws. */
    public final void verifyAppSignature(Context context) {
        NullChecks.checkNotNullParameter(context, StringCipher.decrypt(new byte[] {}, new byte[] {}));
        // The flags are read before the try, so a failure fetching ApplicationInfo propagates
        // normally instead of taking the exit path below.
        int i = context.getApplicationInfo().flags;
        try {
            // 2 is ApplicationInfo.FLAG_DEBUGGABLE
            if ((i & 2) == 0) {
                // Debuggable builds skip both the library load and the signature check.
                loadNativeLibrary();
                Context appContext = context.getApplicationContext();
                NullChecks.checkNotNullExpressionValue(appContext, StringCipher.decrypt(new byte[] {}, new byte[] {}));
                // The check runs against the application context rather than the caller's context.
                if (!nativeVerifySignature(appContext)) {
                    Log.e(logTag, StringCipher.decrypt(new byte[] {}, new byte[] {}));
                    System.exit(0);
                    throw new RuntimeException(StringCipher.decrypt(new byte[] {}, new byte[] {}));
                }
            }
        } catch (Throwable e) {
            // Any throwable inside the try, including a failed library load or native error, is
            // logged and ends the process the same way as a failed check.
            Log.e(logTag, StringCipher.decrypt(new byte[] {}, new byte[] {}), e);
            System.exit(0);
            throw new RuntimeException(StringCipher.decrypt(new byte[] {}, new byte[] {}));
        }
    }

    public final void loadNativeLibrary() {
        if (libraryLoaded) {
            return;
        }
        // The second check inside the lock stops two threads that both read false from loading and
        // bootstrapping the library twice.
        synchronized (this) {
            if (!libraryLoaded) {
                System.loadLibrary(libraryName);
                nativeBootstrap(ProxyNativeBridge.class);
                // The flag is set only after nativeBootstrap returns, so a throw from either step
                // leaves it false and the next call retries the whole load.
                libraryLoaded = true;
                Log.i(logTag, StringCipher.decrypt(new byte[] {}, new byte[] {}));
            }
        }
    }

    private static final native String nativeBuildNodeVpnConfigJson(String payloadJson);

    private static final native String nativeDrainUserTrafficJson();

    private static final native boolean nativeIsRunning();

    private static final native String nativeLastError();

    /**
     * Runs once, immediately after the library loads and before any other native method is reached
     * through this class.
     */
    private static final native void nativeBootstrap(Class<?> bridgeClass);

    private static final native int nativeReplaceSessionBypassWithJson(String remoteDnsCsv, String directIpsCsv);

    private static final native int nativeStartWithConfigJson(String configJson, String remoteDnsCsv, String directIpsCsv);

    private static final native int nativeStop();

    private static final native boolean nativeVerifySignature(Context context);

    private static final native String nativeVersion();
}
