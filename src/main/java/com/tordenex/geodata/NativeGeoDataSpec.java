/*
 * Defines the abstract native module for geo database paths: subclasses implement two lookups that
 * each take a name and answer through a Promise rather than a return value.
 */
package com.tordenex.geodata;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;
import j.StringPool;

public abstract class NativeGeoDataSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * The module name comes from StringPool once, when the class loads; getName returns it, so a
     * package must register the module under that same value.
     */
    public static final String NAME = StringPool.get(new byte[]{}, new byte[]{});

    public NativeGeoDataSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    @DoNotStrip
    public abstract void getGeoipDbPath(String name, Promise promise);

    @ReactMethod
    @DoNotStrip
    public abstract void getGeositeDbPath(String name, Promise promise);
}
