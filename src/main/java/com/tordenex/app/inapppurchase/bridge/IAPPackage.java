/*
 * React Native package that installs the in-app purchase bridge on the given context as a side
 * effect of module creation, then registers no native modules and no view managers.
 */
package com.tordenex.app.inapppurchase.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import support.ListFactory;
import support.NullChecks;

import java.util.List;

public final class IAPPackage implements ReactPackage {
    @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        NullChecks.checkNotNullParameter(reactContext, "reactContext");
        // Install runs on every createNativeModules call, once per context the host passes in.
        IAPPlatformBridge.install(reactContext);
        return ListFactory.emptyList();
    }
    @Override public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        NullChecks.checkNotNullParameter(reactContext, "reactContext");
        return ListFactory.emptyList();
    }
}
