/*
 * Registers DeviceNameModule with React Native under RNDeviceNameModule, pairing an info provider
 * with a getModule factory keyed on that string.
 */
package com.tordenex.devhwname.p.q.r.s.t.u.vd;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

public final class DeviceNamePackage extends BaseReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // A null or unmatched name falls through to null, since Intrinsics.areEqual is null-safe;
        // no instance is cached between calls.
        if (Intrinsics.areEqual(name, "RNDeviceNameModule")) return new DeviceNameModule(reactContext);
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            final String name = DeviceNameModule.class.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // Key and info name repeat the getModule string; a mismatch would advertise a module
            // that cannot be built.
            return MapsKt.mapOf(TuplesKt.to("RNDeviceNameModule", new ReactModuleInfo("RNDeviceNameModule", name, false, false, false, true)));
        };
    }
}
