package ch.globus.ui.browser

import ch.globus.exprintln
import kotlinx.coroutines.flow.FlowCollector

class ServerReadyCollector(private val isReady: () -> Unit) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // isReady runs only once the page has answered the ping (true); the initial false is skipped.
        if (value) {
            exprintln("Collector detected is ready")
            isReady()
        }
    }
}
