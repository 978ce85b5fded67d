/*
 * Loads one PEM certificate from a file when constructed and tests candidates against it. A
 * candidate passes when the stored certificate verifies with the candidate's public key.
 */
package ch.globus

import java.io.File
import java.security.cert.Certificate
import java.security.cert.CertificateFactory

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.Charsets

class CertificateVerifierImpl(certificateFile: String) : CertificateVerifier {
    /**
     * This runs eagerly, so an unreadable or malformed file makes the constructor throw.
     */
    private val customerCertificate = extractBytes(File(certificateFile))

    override fun verifyCertificate(certificate: Certificate): Boolean {
        // Any exception from verify, such as a signature mismatch or an unsuitable key, gives
        // false instead of propagating.
        return try {
            customerCertificate.verify(certificate.publicKey)
            true
        } catch (e: Exception) {
            exprintln("Failed verifying cert: " + e.message)
            false
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun extractBytes(certificateFile: File): Certificate {
        val certificateString = readCertificateText(certificateFile)
        val cf = CertificateFactory.getInstance("X.509")
        val bytes = Base64.decode(certificateString)
        return bytes.inputStream().use { cf.generateCertificate(it) }
    }

    fun readCertificateText(certificateFile: File): String {
        val certificateString = StringBuilder()
        certificateFile.bufferedReader(Charsets.UTF_8).forEachLine {
            // Header and footer lines are dropped and the remaining lines are joined. The Base64
            // body therefore reaches the decoder without line breaks.
            if (!it.startsWith("-----BEGIN CERTIFICATE-----") && !it.startsWith("-----END CERTIFICATE-----")) {
                certificateString.append(it)
            }
        }
        return certificateString.toString()
    }
}
