package ch.globus.ui.browser

import androidx.compose.runtime.MutableState
import ch.globus.exprintln
import kotlinx.coroutines.delay

/**
 * Wait about 20 seconds for the server to be ready. If it is not, reload the local web view and wait again
 */
suspend fun awaitLocalWebViewReady(viewModel: BrowserPageViewModel, localWebView: MutableState<LocalWebViewImpl?>, isReady: () -> Unit) {
    while (!viewModel.isServerReady.value) {
        // 41 rounds of 500 ms is about 20.5 seconds before a reload.
        repeat(41) {
            localWebView.value?.run {
                ping()

                // check if ping triggered ready
                if (viewModel.isServerReady.value) {
                    exprintln("server is ready")
                    isReady()
                    // Returns from awaitLocalWebViewReady itself, not only from the lambda.
                    return
                }
            }
            delay(500)
        }
        exprintln("reloading local because not ready yet")
        localWebView.value?.run {
            reload()
        }
    }
    isReady()
}
