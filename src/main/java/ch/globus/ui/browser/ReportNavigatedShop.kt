/*
 * Logs the shop's new address and pushes a ShopNavigated instruction into the view model's flow
 * from the caller's own coroutine.
 */
package ch.globus.ui.browser

import ch.globus.exprintln
import ch.globus.models.WebViewInstruction

/**
 * Emits inline and awaits no result, unlike the message helpers.
 */
suspend fun reportNavigatedShop(url: String, viewModel: BrowserPageViewModel, message: WebViewInstruction.ShopNavigated) {
    exprintln("messaging shop navigated to $url")
    viewModel._webViewInstructions.emit(message)
}
