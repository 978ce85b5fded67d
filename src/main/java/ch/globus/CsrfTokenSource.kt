/*
 * Supplies a CSRF token, or null when none is available.
 */
package ch.globus

interface CsrfTokenSource {
    val csrfToken: String?
}
