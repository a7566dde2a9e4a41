/*
 * Abstract React Native module base that registers under a fixed name and leaves getSystemVersion
 * to a subclass, which must settle the passed Promise rather than return a value.
 */
package com.branebex;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeSystemVersionModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this name, so JavaScript finds the module under it.
   */
  public static final String NAME = "RNSystemVersionModule";

  public NativeSystemVersionModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * DoNotStrip keeps this bridge-invoked method from being removed by code shrinking.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void getSystemVersion(Promise promise);
}
