package ch.globus.ui.browser

import ch.globus.exprintln
import kotlinx.coroutines.flow.FlowCollector

class ServerReadyCollector(private val isReady: () -> Unit) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        exprintln("Collector detected is ready")
        // isReady runs on every emission, whether the value is true or false.
        isReady()
    }
}
