/*
 * Declares the JavaScript-facing AppSentry module contract: subclasses supply the error-reporting
 * bodies, while the module name is fixed here. Every method returns void, so JavaScript gets no
 * result back from any call.
 */
package com.tordenex.errlg.d;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeAppSentrySpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this constant, and AppSentryPackage looks the module up by the same string.
   */
  public static final String NAME = "AppSentry";

  public NativeAppSentrySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void init(String userId, String appKey, String env, boolean debug);

  @ReactMethod
  @DoNotStrip
  public abstract void setUser(String userId, String email, String ip);

  @ReactMethod
  @DoNotStrip
  public abstract void clearUser();

  @ReactMethod
  @DoNotStrip
  public abstract void captureException(String type, String value, boolean isMessage);

  @ReactMethod
  @DoNotStrip
  public abstract void captureMessage(String message, String level);

  @ReactMethod
  @DoNotStrip
  public abstract void addBreadcrumb(String type, String message, String category, String level);

  @ReactMethod
  @DoNotStrip
  public abstract void setExtra(String key, String value);

  @ReactMethod
  @DoNotStrip
  public abstract void setTag(String key, String value);
}
