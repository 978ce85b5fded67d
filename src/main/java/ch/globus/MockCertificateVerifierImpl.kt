/*
 * Implements CertificateVerifier with one verifyCertificate override that takes a
 * java.security.cert.Certificate.
 */
package ch.globus

import java.security.cert.Certificate

class MockCertificateVerifierImpl : CertificateVerifier {

    override fun verifyCertificate(certificate: Certificate): Boolean {
        TODO("Not yet implemented")
    }
}
