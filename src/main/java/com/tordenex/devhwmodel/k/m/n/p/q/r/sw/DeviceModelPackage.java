/*
 * Exposes one native module as RNDeviceModelModule: the info provider advertises it, and getModule
 * builds it on request by that name.
 */
package com.tordenex.devhwmodel.k.m.n.p.q.r.sw;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

public final class DeviceModelPackage extends BaseReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Intrinsics.areEqual compares null-safely, so any other or null name yields null; each
        // match constructs a new DeviceModelModule.
        if (Intrinsics.areEqual(name, "RNDeviceModelModule")) return new DeviceModelModule(reactContext);
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            final String name = DeviceModelModule.class.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // The map key must match the string tested in getModule; the last true marks the
            // module as a TurboModule.
            return MapsKt.mapOf(TuplesKt.to("RNDeviceModelModule", new ReactModuleInfo("RNDeviceModelModule", name, false, false, false, true)));
        };
    }
}
