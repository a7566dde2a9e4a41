/*
 * Declares the native contract of the "PushNotification" module that JavaScript calls: a subclass
 * implements channel creation, showing, scheduling and cancelling notifications, permission
 * requests and queries, and an initial press event, each answering through a Promise. addListener
 * and removeListeners return nothing; they are the calls React Native's NativeEventEmitter makes
 * as JavaScript subscribers are added and removed.
 */
package com.lanrozo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import j.v4f678801a48d;

public abstract class NativePushNotificationSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PushNotification";

  public NativePushNotificationSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @v4f678801a48d
  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count is a double because JavaScript numbers cross the bridge as doubles; importance in
   * createChannel arrives the same way.
   */
  @v4f678801a48d
  @ReactMethod
  public abstract void removeListeners(double count);

  @v4f678801a48d
  @ReactMethod
  public abstract void createChannel(String channelId, String channelName, double importance, Promise promise);

  /**
   * The notification is one string whose format only the subclass defines, so JavaScript callers
   * and the implementation must agree on it; schedule takes the same form.
   */
  @v4f678801a48d
  @ReactMethod
  public abstract void display(String notification, Promise promise);

  @v4f678801a48d
  @ReactMethod
  public abstract void schedule(String notification, Promise promise);

  @v4f678801a48d
  @ReactMethod
  public abstract void cancel(String notificationId, Promise promise);

  @v4f678801a48d
  @ReactMethod
  public abstract void cancelAll(Promise promise);

  @v4f678801a48d
  @ReactMethod
  public abstract void requestPermission(Promise promise);

  @v4f678801a48d
  @ReactMethod
  public abstract void getPermissionStatus(Promise promise);

  @v4f678801a48d
  @ReactMethod
  public abstract void getInitialPressEvent(Promise promise);
}
