/*
 * Routes each WebViewInstruction to one of two web views, read when the instruction arrives: shop
 * navigation and native messages go to the customer view, while login state, scanned codes, shop
 * messages and navigation notices go to the local view.
 */
package ch.globus.ui.browser

import androidx.compose.runtime.MutableState
import ch.globus.models.WebViewInstruction
import kotlinx.coroutines.flow.FlowCollector

class WebViewInstructionCollector(
    private val viewModel: BrowserPageViewModel,
    private val customerWebView: MutableState<CustomerWebViewImpl?>,
    private val localWebView: MutableState<LocalWebViewImpl?>,
) : FlowCollector<WebViewInstruction> {
    override suspend fun emit(value: WebViewInstruction) {
        when (value) {
            is WebViewInstruction.NavigateShop -> {
                // A stored initial shop URL takes precedence over the instruction's own URL.
                val url = viewModel.initialShopUrl ?: value.url
                // When handleInitialShopUrl returns false, nothing is loaded.
                if (!viewModel.handleInitialShopUrl()) {
                    return@emit
                }
                customerWebView.value?.run {
                    loadUrl(url)
                }
            }

            is WebViewInstruction.SetIsUserLoggedIn -> {
                localWebView.value?.run {
                    isUserLoggedIn(value.isLogged)
                }
            }

            is WebViewInstruction.MessageFromNative -> {
                val webView = customerWebView.value
                // The result is completed with false when no customer web view exists, so a caller
                // awaiting the result is not left waiting.
                if (webView == null) {
                    value.result.complete(false)
                    return
                }
                webView.messageFromNative(value.methodName, value.payload).let(value.result::complete)
            }

            is WebViewInstruction.MessageFromShop -> {
                // Same rule for the local web view: complete with false when it is absent.
                val webView = localWebView.value
                if (webView == null) {
                    value.result.complete(false)
                    return
                }
                webView.messageFromShop(value.methodName, value.payload).let(value.result::complete)
            }

            is WebViewInstruction.ScannedCode -> {
                // Scanned codes that arrive while the local web view is null are discarded.
                localWebView.value?.run {
                    scannedCode(value.code)
                }
            }

            is WebViewInstruction.ShopNavigated -> {
                localWebView.value?.run {
                    nativeShopNavigation(value.url)
                }
            }
        }
    }
}
