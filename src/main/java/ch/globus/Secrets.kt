/*
 * Holds compile-time constants for server hosts, ports, the API version, certificate generation
 * and file paths, logging mode and environment.
 */
package ch.globus

object Secrets {
    const val FRONTEND_UPDATE_SERVER_ADDR = "www.shop.example"
    const val LOGGER_MODE = "production"
    const val ENVIRONMENT = "production"
    const val MOBILE_SERVER_DEFAULT_PORT = 12970L
    const val SERVER_INSECURE_SKIP_VERIFY = false
    const val EMARSYS_APP_CODE = "YOUR_EMARSYS_APP_CODE"
    const val EMARSYS_MERCHANT_ID = "YOUR_EMARSYS_MERCHANT_ID"
    const val MOBILE_SERVER_API_VERSION = 1L
    const val MOBILE_SERVER_CERT_GENERATE = true
    const val MOBILE_SERVER_CERT_PATH = "cert.pem"
    /**
     * 43,200 minutes is 30 days; the not-after buffer of 21,600 minutes is half of that, 15 days.
     */
    const val MOBILE_SERVER_CERT_VALID_FOR_MINUTES = 43_200L
    const val MOBILE_SERVER_CERT_NOT_AFTER_BUFFER_MINUTES = 21_600L
    const val MOBILE_SERVER_KEY_PATH = "key.pem"
    const val MOBILE_SERVER_SESSION_DOMAINS = "localhost"
    const val SERVER_HOST = "www.shop.example"
}
