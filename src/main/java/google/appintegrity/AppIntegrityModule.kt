/*
 * Exposes two promise-based bridge calls backed by CertGuard: one returns the signing certificate
 * SHA-256 value, the other resolves true for debug builds and otherwise only after verifyOrExit
 * returns without throwing.
 */
package google.appintegrity

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = AppIntegrityModule.NAME)
class AppIntegrityModule(private val reactContext: ReactApplicationContext) :
  NativeAppIntegritySpec(reactContext) {

  companion object {
    const val NAME = "AppIntegrity"
  }

  override fun getName() = NAME

  @ReactMethod
  override fun getSigningCertFingerprint(promise: Promise) {
    try {
      promise.resolve(CertGuard.getSigningCertSha256(reactContext))
    } catch (e: Throwable) {
      // Any failure resolves with null instead of rejecting, so callers must check for null.
      promise.resolve(null)
    }
  }

  @ReactMethod
  override fun verify(promise: Promise) {
    try {
      if (CertGuard.isDebugBuild(reactContext)) {
        promise.resolve(true)
        return
      }
      CertGuard.verifyOrExit(reactContext)
      promise.resolve(true)
    } catch (t: Throwable) {
      // Anything thrown by the checks surfaces as an INTEGRITY_ERROR rejection.
      promise.reject("INTEGRITY_ERROR", t.message, t)
    }
  }
}
