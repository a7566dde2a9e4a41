/*
 * Declares the JavaScript-callable contract of a React Native module registered as
 * TelescopeSentry; a concrete subclass supplies every method body. All methods return void, so
 * calls from JavaScript run asynchronously and return nothing.
 */
package com.peldatix.sentry;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeTelescopeSentrySpec extends ReactContextBaseJavaModule
    implements TurboModule {

  public static final String NAME = "TelescopeSentry";

  public NativeTelescopeSentrySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // The bridge finds the module by this string, so it must match the name used on the JavaScript
    // side.
    return NAME;
  }

  /**
   * DoNotStrip keeps these methods from being removed by code shrinking, since only the bridge
   * calls them, by reflection.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void init(
      String dsn, String environment, String release, boolean enableNative);

  @ReactMethod
  @DoNotStrip
  public abstract void setUser(String userId, String email, String username);

  @ReactMethod
  @DoNotStrip
  public abstract void setTag(String key, String value);

  @ReactMethod
  @DoNotStrip
  public abstract void setExtra(String key, String value);

  @ReactMethod
  @DoNotStrip
  public abstract void addBreadcrumb(
      String message, String category, String level, String dataJson);

  @ReactMethod
  @DoNotStrip
  public abstract void captureException(
      String errorJson, String level, boolean fatal);

  @ReactMethod
  @DoNotStrip
  public abstract void captureMessage(String message, String level);

  @ReactMethod
  @DoNotStrip
  public abstract void clearUser();
}
