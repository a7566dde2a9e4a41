/*
 * Declares the JavaScript-facing contract of a native module found under "RNDeviceModelModule": a
 * concrete subclass supplies getDeviceModel, and React Native matches getName against the name
 * JavaScript asks for.
 */
package com.daldera;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import j.v4f678801a48d;

public abstract class NativeDeviceModelModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNDeviceModelModule";

  public NativeDeviceModelModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Abstract and asynchronous: the subclass must settle the promise, resolving or rejecting it, or
   * the JavaScript caller's await never completes.
   */
  @v4f678801a48d
  @ReactMethod
  public abstract void getDeviceModel(Promise promise);
}
