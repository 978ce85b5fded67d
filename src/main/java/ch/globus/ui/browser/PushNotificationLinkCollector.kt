package ch.globus.ui.browser

import ch.globus.models.WebViewInstruction
import kotlinx.coroutines.flow.FlowCollector

/** Turns each push notification link into a shop navigation instruction. */
internal class PushNotificationLinkCollector(
    private val viewModel: BrowserPageViewModel
) : FlowCollector<String> {
    /**
     * The raw link is resolved through the view model first, and only that resolved URL goes into
     * the shop navigation instruction.
     */
    override suspend fun emit(value: String) {
        val url = viewModel.getPushNotificationLinkAbsoluteUrl(value)
        viewModel._webViewInstructions.emit(WebViewInstruction.NavigateShop(url))
    }
}
