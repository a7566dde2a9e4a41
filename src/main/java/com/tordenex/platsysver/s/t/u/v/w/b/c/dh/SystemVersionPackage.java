/*
 * Supplies the "RNSystemVersionModule" native module on demand: the info provider advertises one
 * TurboModule entry under that name with SystemVersionModule's class name, and getModule builds a
 * SystemVersionModule only for a matching name. The key string must stay identical in both methods
 * and match the name the module reports.
 */
package com.tordenex.platsysver.s.t.u.v.w.b.c.dh;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import j.i5;
import j.i6086fab37d72;
import j.vh0;

public final class SystemVersionPackage extends BaseReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        i6086fab37d72.mc169089ff538(name, "name");
        i6086fab37d72.mc169089ff538(reactContext, "reactContext");
        // Any other name returns null, which React Native reads as this package not providing that
        // module.
        if (i6086fab37d72.vfce9843bc780(name, "RNSystemVersionModule")) {
            return new SystemVersionModule(reactContext);
        }
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            // The class name passes through v16c1db764da8 with the label "getName(...)" before it
            // is stored; the flags leave override, eager init and C++ off and mark a TurboModule.
            String name = SystemVersionModule.class.getName();
            i6086fab37d72.v16c1db764da8(name, "getName(...)");
            return i5.i56f813accfa6(vh0.iec9389bb6b4f("RNSystemVersionModule", new ReactModuleInfo("RNSystemVersionModule", name, false, false, false, true)));
        };
    }
}
