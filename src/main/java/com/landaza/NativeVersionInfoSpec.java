/*
 * Abstract React Native module base registered as VersionInfo; a subclass implements
 * getVersionCode and getVersionName, each reporting back to JavaScript by settling its Promise.
 */
package com.landaza;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeVersionInfoSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this name, so JavaScript finds the module under it.
   */
  public static final String NAME = "VersionInfo";

  public NativeVersionInfoSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void getVersionCode(Promise promise);

  /**
   * Both getters are asynchronous; an implementation that never settles the Promise leaves the
   * JavaScript call pending.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void getVersionName(Promise promise);
}
