/*
 * Abstract React Native module base registered as Oaid; a subclass implements getDeviceId and
 * requestTrackingAuthorization, each of which answers JavaScript by resolving or rejecting its
 * Promise.
 */
package com.galvaza;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeOaidSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this name, which is the key JavaScript uses to look the module up.
   */
  public static final String NAME = "Oaid";

  public NativeOaidSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void getDeviceId(Promise promise);

  /**
   * As with getDeviceId, the result reaches JavaScript only through the Promise, so an
   * implementation must settle it on every path.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void requestTrackingAuthorization(Promise promise);
}
