/*
 * Supplies the "PushNotification" native module to React Native on demand: the info provider
 * advertises one entry under that name, flagged as a TurboModule, and getModule builds a
 * PushNotificationModule only when React Native asks for that name.
 */
package com.tordenex.msgpush.e.f.g.h.i.j;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import j.i5;
import j.i6086fab37d72;
import j.vh0;

public final class PushNotificationPackage extends BaseReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        i6086fab37d72.mc169089ff538(name, "name");
        i6086fab37d72.mc169089ff538(reactContext, "reactContext");
        // Only a name for which vfce9843bc780 holds against "PushNotification" builds a module;
        // any other name returns null, which React Native reads as this package not providing it.
        if (i6086fab37d72.vfce9843bc780(name, "PushNotification")) {
            return new PushNotificationModule(reactContext);
        }
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // The final true marks a TurboModule, and the three falses leave override, eager init and
        // C++ module off; both name fields here hold the string "PushNotification".
        return () -> i5.i56f813accfa6(
                vh0.iec9389bb6b4f("PushNotification",
                        new ReactModuleInfo("PushNotification", "PushNotification", false, false, false, true)));
    }
}
