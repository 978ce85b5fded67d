/*
 * Declares a yes-or-no check that a given certificate passes verification.
 */
package ch.globus

import java.security.cert.Certificate

interface CertificateVerifier {
    fun verifyCertificate(certificate: Certificate): Boolean
}
