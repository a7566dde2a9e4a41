/*
 * Registers nothing with React Native: the info provider reports an empty map, getModule returns
 * null for every name, and no view managers are created.
 */
package com.tordenex.geodata.bridge;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;

import j.StringPool;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class GeoDataPackage extends BaseReactPackage {
    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        // Intrinsics.checkNotNullParameter throws if reactContext is null, even though the context
        // is otherwise unused.
        Intrinsics.checkNotNullParameter(reactContext, StringPool.get(new byte[]{}, new byte[]{}));
        return CollectionsKt.emptyList();
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> MapsKt.emptyMap();
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Both arguments are null-checked first, so a null name or context fails with an exception
        // instead of returning null.
        Intrinsics.checkNotNullParameter(name, StringPool.get(new byte[]{}, new byte[]{}));
        Intrinsics.checkNotNullParameter(reactContext, StringPool.get(new byte[]{}, new byte[]{}));
        return null;
    }
}
