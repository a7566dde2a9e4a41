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

    val certificate = Signature(File("stubs/cert/test-signing.der").readBytes())

    /** The certificate's SHA256 digest in AESUtil.getSignatureString's format: what the server stand-in expects. */
    val digest: String get() = AESUtil.getSignatureString(certificate, AESUtil.SHA256)

    /** Registers the certificate as [PACKAGE]'s signature (PackageInfo.signatures and signingInfo); returns [digest]. */
    fun install(context: Context = RuntimeEnvironment.getApplication()): String {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(PACKAGE)
        info.signatures = arrayOf(certificate)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(certificate)) }
        return digest
    }
}
