/*
 * Answers WebView certificate errors by letting the caller's validator accept or reject the
 * presented certificate.
 */
package ch.globus.ui.browser

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

class SslValidatingWebViewClient(private val validateCertificate: (SslCertificate) -> Boolean) : WebViewClient() {

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (handler != null) {
            // Loading continues only when an error is present and the validator accepts its
            // certificate; a null error also cancels.
            if ((error != null) && validateCertificate(error.certificate)) {
                handler.proceed()
            } else {
                handler.cancel()
            }
        }
    }

}
