/*
 * Sends every instruction from the view model's webViewInstruction flow to a
 * WebViewInstructionCollector that holds both web view states. The Nothing return type means the
 * call never returns normally and ends only by cancellation or an exception.
 */
package ch.globus.ui.browser

import androidx.compose.runtime.MutableState

@Suppress("LongParameterList")
internal suspend fun collectWebViewInstructions(
    viewModel: BrowserPageViewModel,
    customerWebView: MutableState<CustomerWebViewImpl?>,
    localWebView: MutableState<LocalWebViewImpl?>,
): Nothing = viewModel.webViewInstruction.collect(
    WebViewInstructionCollector(
        viewModel = viewModel,
        customerWebView = customerWebView,
        localWebView = localWebView
    )
)
