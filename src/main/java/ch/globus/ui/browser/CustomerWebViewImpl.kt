/*
 * Extends WebView to implement CustomerWebView by dispatching a messageFromNative window event
 * whose detail holds the method name and JSON payload as strings.
 */
package ch.globus.ui.browser

import android.content.Context
import android.webkit.WebView
import ch.globus.exprintln
import org.json.JSONObject

class CustomerWebViewImpl(context: Context) : WebView(context), CustomerWebView {

    override suspend fun messageFromNative(methodName: String, jsonPayload: String): Boolean {
        exprintln("Invoked messageFromNative")
        // JSONObject.quote turns each value into an escaped string literal, so the page must parse
        // jsonPayload itself.
        evaluateJavascript(
            """
          window.dispatchEvent(new CustomEvent('messageFromNative', {
            detail: {
              methodName: ${JSONObject.quote(methodName)},
              jsonPayload: ${JSONObject.quote(jsonPayload)}
            }
          }));""".trimIndent(), null
        )
        return true
    }


}
