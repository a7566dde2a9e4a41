/*
 * Supplies the "Oaid" native module through TurboReactPackage: the info provider advertises one
 * TurboModule entry under "Oaid" carrying OaidModule's class name, and getModule creates an
 * OaidModule only when React Native asks for that name.
 */
package com.tordenex.oadident.t.u.v.w.b;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import j.i5;
import j.i6086fab37d72;
import j.vh0;

public final class OaidPackage extends TurboReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        i6086fab37d72.mc169089ff538(name, "name");
        i6086fab37d72.mc169089ff538(reactContext, "reactContext");
        // Any other name returns null, which React Native reads as this package not providing that
        // module.
        if (i6086fab37d72.vfce9843bc780(name, "Oaid")) {
            return new OaidModule(reactContext);
        }
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            // The real class name fills the class-name field, unlike a plain string; it goes
            // through v16c1db764da8 with the label "getName(...)" first. The trailing flags leave
            // override, eager init and C++ off and mark a TurboModule.
            String name = OaidModule.class.getName();
            i6086fab37d72.v16c1db764da8(name, "getName(...)");
            return i5.i56f813accfa6(vh0.iec9389bb6b4f("Oaid", new ReactModuleInfo("Oaid", name, false, false, false, true)));
        };
    }
}
