/*
 * Abstract React Native module base registered as WelroLin that exposes constants plus three show
 * methods taking a message and numeric duration, gravity and offsets. getConstants takes the
 * subclass map from getTypedExportedConstants and, in debug or internal builds, requires its keys
 * to be exactly BOTTOM, CENTER, LONG, SHORT and TOP, throwing IllegalStateException otherwise.
 * Release builds return the map unchecked.
 */
package com.welrolin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NativeWelroLinSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "WelroLin";

  public NativeWelroLinSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Subclasses supply the constant map here; in checked builds a null map fails at keySet.
   */
  public abstract Map<String, Object> getTypedExportedConstants();

  @Override
  @DoNotStrip
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // In debug and internal builds, check that the exported constants match the declared ones.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      // Rebuilt on each call, because the missing-key check below empties it.
      final Set<String> expectedConstants =
          new HashSet<>(Arrays.asList("BOTTOM", "CENTER", "LONG", "SHORT", "TOP"));
      // Copies the keys so removeAll never alters the map returned to the caller.
      final Set<String> undeclaredConstants = new HashSet<>(constants.keySet());
      undeclaredConstants.removeAll(expectedConstants);
      undeclaredConstants.removeAll(new HashSet<String>());
      // Extra keys are checked first, so a map with both extra and missing keys reports only the
      // extras, e.g. {TOP, BOTTOM, FOO} throws naming FOO.
      if (!undeclaredConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", undeclaredConstants));
      }
      // Whatever remains is a declared name the map lacks, e.g. a map with all but SHORT leaves
      // {SHORT} and throws.
      expectedConstants.removeAll(constants.keySet());
      if (!expectedConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", expectedConstants));
      }
    }
    return constants;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void show(String message, double duration);

  /**
   * Numbers arrive from JavaScript as double, so gravity and offsets are doubles too.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void showWithGravity(String message, double duration, double gravity);

  @ReactMethod
  @DoNotStrip
  public abstract void showWithGravityAndOffset(
      String message, double duration, double gravity, double xOffset, double yOffset);
}
