/*
 * Declares the abstract TurboModule contract for a native proxy engine. A concrete subclass
 * implements each operation, and @ReactMethod exposes it to JavaScript. Nearly every method
 * answers asynchronously by settling the Promise it receives rather than returning a value.
 * addListener and removeListeners take no Promise and follow the event-emitter convention, where
 * JavaScript registers and releases listener counts. The module is registered under NAME, which
 * getName returns.
 */
package com.tordenex.app.proxyruntime;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import support.ProxyEngineMethod;
import support.StringCipher;

/** ProxyEngine TurboModule contract. */
public abstract class NativeProxyEngineSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * Computed once when the class loads, so every instance reports the same name, and the
     * JavaScript side must look the module up by this exact value.
     */
    public static final String NAME = StringCipher.decrypt(new byte[] {}, new byte[] {});

    public NativeProxyEngineSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Subclasses must settle the Promise exactly once, with either resolve or reject, or the
     * JavaScript caller's await never finishes.
     */
    @ReactMethod
    @ProxyEngineMethod
    public abstract void prepare(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void startWithConfig(ReadableMap config, Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void stop(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void status(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void getLastError(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void updateWithConfig(ReadableMap config, Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void getTrafficStats(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void drainUserTraffic(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void daemonPing(Promise promise);

    /**
     * Domains and IPs arrive as two separate arrays, whereas addSessionBypassTargetsFromInputs
     * takes a single inputs array.
     */
    @ReactMethod
    @ProxyEngineMethod
    public abstract void addSessionBypassTargets(ReadableArray domains, ReadableArray ips, Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void getSessionBypassTargets(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void clearSessionBypassTargets(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void startTrafficMonitor(double intervalMs, Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void stopTrafficMonitor(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void isElevated(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void installService(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void removeListeners(double count);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void getConnectivityStatus(Promise promise);

    @ReactMethod
    @ProxyEngineMethod
    public abstract void ensureReadyForVpnStart(Promise promise);
    @ReactMethod
    @ProxyEngineMethod
    public abstract void openPrivateDnsSettings(Promise promise);
    @ReactMethod
    @ProxyEngineMethod
    public abstract void getPrivateDnsStatus(Promise promise);
    @ReactMethod
    @ProxyEngineMethod
    public abstract void buildNodeVpnConfig(ReadableMap input, Promise promise);
    @ReactMethod
    @ProxyEngineMethod
    public abstract void addSessionBypassTargetsFromInputs(ReadableArray inputs, Promise promise);}
