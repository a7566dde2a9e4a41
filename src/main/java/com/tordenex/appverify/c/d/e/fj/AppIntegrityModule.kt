package com.tordenex.appverify.c.d.e.fj

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

import google.appintegrity.NativeAppIntegritySpec

import common.IntegrityChecks

/**
 * React Native module for Android app integrity verification.
 *
 * - [verify] resolves true when [IntegrityChecks.isVerified] passes, otherwise after
 *   [IntegrityChecks.enforce] has run.
 * - [verify] rejects with `INTEGRITY_ERROR` when either of those throws.
 * - [getSigningCertFingerprint] resolves the signing certificate fingerprint, or null on failure.
 */
@ReactModule(name = AppIntegrityModule.NAME)
class AppIntegrityModule(private val reactContext: ReactApplicationContext) :
  NativeAppIntegritySpec(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  override fun verify(promise: Promise) {
    try {
      // A failed check does not reject: enforce runs and the promise still resolves true.
      // Rejection happens only when isVerified or enforce throws.
      val isValid = IntegrityChecks.isVerified(reactContext)
      if (!isValid) {
        IntegrityChecks.enforce(reactContext)
      }
      promise.resolve(true)
    } catch (e: Throwable) {
      // Catching Throwable, not just Exception, means the JS caller always gets a settled promise,
      // even on errors.
      promise.reject("INTEGRITY_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun getSigningCertFingerprint(promise: Promise) {
    try {
      promise.resolve(IntegrityChecks.signingCertFingerprint(reactContext))
    } catch (_: Throwable) {
      // Failures resolve null instead of rejecting, so callers must treat null as "fingerprint
      // unavailable".
      promise.resolve(null)
    }
  }

  companion object {
    const val NAME = "AppIntegrity"
  }
}
