package com.tordenex.geodata.bridge;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;

import j.CollectionsKt;
import j.Intrinsics;
import j.Maps;
import j.StringPool;

import java.util.List;

public final class GeoDataPackage extends BaseReactPackage {
    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, StringPool.get(new byte[]{}, new byte[]{}));
        return CollectionsKt.emptyList();
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> Maps.emptyMap();
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(name, StringPool.get(new byte[]{}, new byte[]{}));
        Intrinsics.checkNotNullParameter(reactContext, StringPool.get(new byte[]{}, new byte[]{}));
        return null;
    }
}
