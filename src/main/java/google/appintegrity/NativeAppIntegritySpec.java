/*
 * Abstract React Native module base registered as AppIntegrity; a subclass implements
 * getSigningCertFingerprint and verify, each returning its outcome to JavaScript by resolving or
 * rejecting the passed Promise.
 */
package google.appintegrity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import j.KeepMember;

public abstract class NativeAppIntegritySpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this name, so JavaScript finds the module under it.
   */
  public static final String NAME = "AppIntegrity";

  public NativeAppIntegritySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @KeepMember
  public abstract void getSigningCertFingerprint(Promise promise);

  /**
   * Like the method above, verify answers only through its Promise.
   */
  @ReactMethod
  @KeepMember
  public abstract void verify(Promise promise);
}
