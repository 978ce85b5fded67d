/*
 * Extends WebView to implement LocalWebView. Each call becomes a window CustomEvent dispatched
 * into the loaded page through evaluateJavascript. String values are escaped with
 * JSONObject.quote, and no result is read back.
 */
package ch.globus.ui.browser

import android.content.Context
import android.webkit.WebView
import ch.globus.exprintln
import org.json.JSONObject

class LocalWebViewImpl(context: Context) : WebView(context), LocalWebView {

    /**
     * Returns true as soon as the script is submitted, not when the page has handled it.
     */
    override suspend fun messageFromShop(methodName: String, jsonPayload: String): Boolean {
        exprintln("Invoked messageFromShop")
        evaluateJavascript(
            """
          window.dispatchEvent(new CustomEvent('messageFromShop', {
            detail: {
              methodName: ${JSONObject.quote(methodName)},
              jsonPayload: ${JSONObject.quote(jsonPayload)}
            }
          }));""".trimIndent(), null
        )
        return true
    }

    /**
     * loggedIn is inserted as a bare JavaScript true or false literal, so it needs no quoting.
     */
    override fun isUserLoggedIn(loggedIn: Boolean) {
        evaluateJavascript("""
            window.dispatchEvent(new CustomEvent('isUserLoggedIn', {
                detail: {
                  loggedIn: $loggedIn,
                }
              } ));
        """.trimIndent(), null)


    }

    /**
     * The code is quoted as a string literal. For example, 12"3 becomes "12\"3", so the event
     * detail keeps the raw code.
     */
    override fun scannedCode(code: String) {
        evaluateJavascript("""
            window.dispatchEvent(new CustomEvent('scannedCode', {
                detail: {
                  code: ${JSONObject.quote(code)},
                }
              }));
        """.trimIndent(),null
        )
    }

    /**
     * The page receives the target URL as a string in the event detail and decides how to
     * navigate.
     */
    override fun nativeShopNavigation(url: String) {
        val message = """
            window.dispatchEvent(new CustomEvent('nativeShopNavigation', {
                detail: {
                  url: ${JSONObject.quote(url)},
                }
              }));
        """.trimIndent()
        exprintln("executing javascript nativeShopNavigation to $url")
        evaluateJavascript(message, null)
    }

    /**
     * Dispatches an event with no detail. The url in the log is the WebView's current page URL.
     */
    override fun ping() {
        exprintln("executing javascript ping to $url")
        evaluateJavascript("""window.dispatchEvent(new CustomEvent('ping'));""", null)
    }


}
