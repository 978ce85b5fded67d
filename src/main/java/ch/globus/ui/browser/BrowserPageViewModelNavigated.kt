package ch.globus.ui.browser

import ch.globus.exprintln
import ch.globus.models.WebViewInstruction

/**
 * Emits inline and awaits no result, unlike the message helpers.
 */
suspend fun BrowserPageViewModel.navigated(url: String, message: WebViewInstruction.ShopNavigated) {
    exprintln("messaging shop navigated to $url")
    _webViewInstructions.emit(message)
}
