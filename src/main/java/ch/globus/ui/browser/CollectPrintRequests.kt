/*
 * Hands every printPage emission to a PrintPageCollector, which prints the customer web view.
 */
package ch.globus.ui.browser

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun collectPrintRequests(
    viewModel: BrowserPageViewModel,
    customerWebView: MutableState<CustomerWebViewImpl?>,
    originalContext: Context,
) {
    viewModel.printPage.collect(PrintPageCollector(customerWebView, originalContext, viewModel))
}
