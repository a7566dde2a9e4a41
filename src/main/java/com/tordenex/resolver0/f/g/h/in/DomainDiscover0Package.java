/*
 * Implements the plain ReactPackage interface, so React Native asks for its modules and view
 * managers up front instead of by name. Both lists come from the same i6801a321af0b.m52e1af1678ce
 * call after the context is handed to mc169089ff538.
 */
package com.tordenex.resolver0.f.g.h.in;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import j.i6086fab37d72;
import j.i6801a321af0b;

import java.util.List;

public final class DomainDiscover0Package implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        i6086fab37d72.mc169089ff538(reactContext, "reactContext");
        // No name lookup happens here; whatever this call returns is registered as the package's
        // native modules.
        return i6801a321af0b.m52e1af1678ce();
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        i6086fab37d72.mc169089ff538(reactContext, "reactContext");
        return i6801a321af0b.m52e1af1678ce();
    }
}
