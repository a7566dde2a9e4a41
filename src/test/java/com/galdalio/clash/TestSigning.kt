package com.galdalio.clash

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.galdalio.clash.util.AESUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part of the app's signature: on a device Android knows the installed APK's signing
 * certificate; under Robolectric the tests and the start register the test certificate
 * (stubs/cert/test-signing.der, made once with keytool) for the app's package.
 */
object TestSigning {

    const val PACKAGE = "com.pelvarel.vpn"

    val certificate = File("stubs/cert/test-signing.der")

    /**
     * Registers the certificate as [PACKAGE]'s signature (PackageInfo.signatures and signingInfo) and
     * returns its SHA256 digest in AESUtil.getSignatureString's format (lower-case hex).
     */
    fun install(context: Context = RuntimeEnvironment.getApplication()): String {
        val signature = Signature(certificate.readBytes())
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(PACKAGE)
        info.signatures = arrayOf(signature)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
        return AESUtil.getSignatureString(signature, AESUtil.SHA256)
    }
}
