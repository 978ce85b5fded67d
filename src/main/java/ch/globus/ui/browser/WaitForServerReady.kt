/*
 * Collects isServerReady and calls isReady each time it emits true.
 */
package ch.globus.ui.browser

suspend fun waitForServerReady(viewModel: BrowserPageViewModel, isReady: () -> Unit) {
    viewModel.isServerReady.collect(ServerReadyCollector(isReady))
}
