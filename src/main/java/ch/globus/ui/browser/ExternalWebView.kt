/*
 * Shows external content in a plain WebView inside Compose. It reports each intercepted navigation
 * to navigated and sets a flag on Twint pages for their scripts. The factory configures the view,
 * installs the client, loads url and hands the view to instance. The update block loads url
 * whenever AndroidView runs it.
 */
package ch.globus.ui.browser

import android.content.Context
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ch.globus.exprintln
import ch.globus.services.PageTypeDecoder

@Composable
fun ExternalWebView(
    url: String,
    modifier: Modifier = Modifier,
    navigated: (String) -> Unit,
    instance: (WebView) -> Unit
) {
    // Keyed on navigated, url and instance, so unchanged inputs reuse one factory lambda.
    val factory= remember(navigated, url, instance) {
        fun(ctx: Context): WebView {
            val webView = WebView(ctx)
            webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            // Adds a fixed suffix to the stock user agent, unlike the shop views, which use
            // CustomerApplication.appUserAgentString.
            webView.settings.userAgentString = webView.settings.userAgentString + "; Customer/0.0"
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    exprintln("shouldOverrideUrlLoading on external content: ${request?.url}")
                    // navigated is only informed. The super call returns false, so the WebView
                    // still loads the URL itself.
                    navigated(request!!.url.toString())
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (url == null) return
                    exprintln("onPageFinished on external navigation to $url")
                    exprintln("Tries for twint:$url")
                    // The global flag is set after every finished load that PageTypeDecoder
                    // recognises as a Twint page, so page scripts can check it.
                    if (PageTypeDecoder.isTwintPage(url)) {
                        webView.evaluateJavascript("window.twintHookActivated = true", null)
                    }
                }
            }

            webView.loadUrl(url)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            instance(webView)
            return webView

        }
    }
    // Keyed on url, so a new url yields a new update lambda that loads it.
    val update = remember(url) { fun(wv: WebView){
        wv.loadUrl(url)
    } }
    AndroidView(
        factory=factory,
        modifier=modifier,
        update
    )
}
