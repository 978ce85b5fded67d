/*
 * Bridges WebView's Chrome client callbacks to the caller's lambdas. When a page asks for a new
 * window, a throwaway WebView is created. Its first navigation is caught and passed as a Uri to
 * onCreateNewWindow, so that WebView never displays anything. A file chooser request is forwarded
 * to showFileChooser together with the callback that must later receive the chosen files.
 */
package ch.globus.ui.browser

import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ch.globus.exprintln
import kotlinx.coroutines.CoroutineScope

class CustomerWebChromeClient(private val scope: CoroutineScope,
                              private val onCreateNewWindow: (uri: Uri) -> Unit,
                              private val showFileChooser: (fileChooserParams: WebChromeClient.FileChooserParams, valueCallback: ValueCallback<Array<Uri>>) -> Boolean) : WebChromeClient() {

    companion object {
        const val ID_AGE_VERIFICATION_AUTHORITY_ENDING = ".online-ident.ch"
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {


        // Returning false tells WebView that no window was created, so the request is dropped.
        if (view == null || resultMsg == null) return false
        val newWebView = WebView(view.context)
        (resultMsg.obj as WebView.WebViewTransport).webView = newWebView
        resultMsg.sendToTarget()

        // The new window's URL is handed to onCreateNewWindow instead of being loaded here
        newWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Delegates to the string overload so both callback versions share one path.
                return shouldOverrideUrlLoading(view, request!!.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                try {
                    // Null or empty URLs are skipped, but loading is still cancelled by the return
                    // below.
                    if (!url.isNullOrEmpty()) {
                            onCreateNewWindow(Uri.parse(url))
                    }
                } catch (e: Exception) {
                    // An exception from parsing or from onCreateNewWindow is logged and swallowed,
                    // so the throwaway view still stops loading.
                    exprintln("Failed parsing $url for opening new window")
                }
                // Returning true stops the new WebView here, so a redirect can't open the window again.
                return true
            }
        }
        // true reports the window request as handled.
        return true
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Without both arguments WebView gets false, meaning this client showed no chooser and
        // owes no callback.
        return if (filePathCallback != null && fileChooserParams != null)
            showFileChooser(fileChooserParams, filePathCallback)
        else false
    }
}
