/*
 * Exports constants to JavaScript under "ExtraDimensions". A subclass builds the map in
 * getTypedExportedConstants, and the final getConstants routes every read through it. In debug or
 * internal builds the map's keys must be exactly the six names listed there, or an
 * IllegalStateException names the extras or the gaps; other builds return the map unchecked.
 */
package com.pelvofen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import j.v4f678801a48d;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NativeExtraDimensionsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ExtraDimensions";

  public NativeExtraDimensionsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  @v4f678801a48d
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    if (com.facebook.react.common.build.ReactBuildConfig.DEBUG || com.facebook.react.common.build.ReactBuildConfig.IS_INTERNAL_BUILD) {
      Set<String> obligatoryFlowConstants = new HashSet<>(Arrays.asList(
        "REAL_WINDOW_HEIGHT",
        "REAL_WINDOW_WIDTH",
        "SMART_BAR_HEIGHT",
        "SOFT_MENU_BAR_ENABLED",
        "SOFT_MENU_BAR_HEIGHT",
        "STATUS_BAR_HEIGHT"
    ));
      // In debug and internal builds, the exported constants must match the declared ones exactly
      HashSet<String> optionalConstants = new HashSet<>();
      // Finds exported keys nobody declared: for a map holding STATUS_BAR_HEIGHT and FOO, removing
      // the six names and the empty optional set leaves {FOO}, so the first exception fires.
      // Copying keySet keeps the removals off the subclass's map.
      Set<String> diffSet = new HashSet(constants.keySet());
      diffSet.removeAll(obligatoryFlowConstants);
      diffSet.removeAll(optionalConstants);
      if (!diffSet.isEmpty()) {
        throw new IllegalStateException(
          String.format("Native Module Flow doesn't declare constants: %s", diffSet));
      }
      // Runs only once the extras check passes, so a map with both an extra and a missing key
      // reports only the extra; the declared set is rebuilt on each call, so shrinking it here
      // does not affect later calls.
      obligatoryFlowConstants.removeAll(constants.keySet());
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(
          String.format("Native Module doesn't fill in constants: %s", obligatoryFlowConstants));
      }
    }
    return constants;
  }

  /**
   * Called once per getConstants call; its result is returned as is, so the subclass owns the
   * map's contents.
   */
  public abstract Map<String, Object> getTypedExportedConstants();
}
