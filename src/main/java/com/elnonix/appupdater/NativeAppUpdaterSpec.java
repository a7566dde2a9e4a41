/*
 * Abstract React Native module spec registered under the name AppUpdater, which a concrete
 * subclass must fill in. Each bridge method is exposed to JavaScript through @ReactMethod and kept
 * from being stripped by @DoNotStrip.
 */
package com.elnonix.appupdater;

import com.facebook.proguard.annotations.DoNotStrip;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAppUpdaterSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "AppUpdater";

  public NativeAppUpdaterSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void installApk(String path, ReadableMap options, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void canRequestPackageInstalls(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void openUnknownSourcesSettings(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void addListener(String eventName);

  @ReactMethod
  @DoNotStrip
  public abstract void removeListeners(double count);
}
