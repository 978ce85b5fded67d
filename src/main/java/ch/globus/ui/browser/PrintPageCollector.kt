/*
 * Prints the customer web view each time the print flow emits, reading the current web view at
 * that moment.
 */
package ch.globus.ui.browser

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class PrintPageCollector(
    private val customerWebView: MutableState<CustomerWebViewImpl?>,
    private val originalContext: Context,
    private val viewModel: BrowserPageViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Emissions that arrive while no customer web view is set are dropped.
        customerWebView.value?.run {
            printPage(originalContext, this, viewModel)
        }
    }
}
