package com.tordenex.errlog.w.b.c.d;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

/**
 * 注册 AppSentry 原生模块（{@link NativeModule}）的 ReactPackage 类。
 */
public final class AppSentryPackage extends TurboReactPackage {

    /**
     * 根据名称获取与其对应的 {@link NativeModule}。
     *
     * @param name 模块名称
     * @param reactContext 上下文对象
     * @return 与名称对应的 {@link NativeModule} ，如果没有匹配，则返回 null。
     */
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        if (Intrinsics.areEqual(name, "AppSentry")) return new AppSentryModule(reactContext);
        return null;
    }

    /**
     * 返回 {@link TurboReactPackage} 的模块信息。
     *
     * @return {@link TurboReactPackage} 的模块信息
     */
    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            final String name = AppSentryModule.class.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            return MapsKt.mapOf(TuplesKt.to("AppSentry", new ReactModuleInfo("AppSentry", name, false, false, false, true)));
        };
    }
}
