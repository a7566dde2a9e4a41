package com.tordenex.devhwid.h.i.j.k.m.n.pt;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

/**
 * 注册 DeviceId 原生模块（{@link NativeModule}）的 ReactPackage 类。
 */
public final class DeviceIdPackage extends BaseReactPackage {

    /**
     * 根据名称获取与其对应的 {@link NativeModule}。
     *
     * @param name 模块名称
     * @param reactContext 上下文对象
     * @return 与名称对应的 {@link NativeModule} ，如果没有匹配，则返回 null。
     */
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        if (Intrinsics.areEqual(name, "DeviceId")) return new DeviceIdModule(reactContext);
        return null;
    }

    /**
     * 返回 {@link BaseReactPackage} 的模块信息。
     *
     * @return {@link BaseReactPackage} 的模块信息
     */
    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            final String name = DeviceIdModule.class.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            return MapsKt.mapOf(TuplesKt.to("DeviceId", new ReactModuleInfo("DeviceId", name, false, false, false, true)));
        };
    }
}
