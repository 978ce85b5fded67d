/*
 * Works like handleMessageToNative in the other direction: the local page's call becomes a
 * MessageFromNative that BridgeTest sees evaluated in the shop page, and it answers with the
 * collector's completion.
 */
package ch.globus.ui.browser

import androidx.lifecycle.viewModelScope
import ch.globus.models.WebViewInstruction
import kotlinx.coroutines.launch

/**
 * The emit is launched in viewModelScope and is cancelled with the view model. The caller receives
 * the awaited result.
 */
suspend fun handleSendMessageToShop(methodName: String, payload: String, viewModel: BrowserPageViewModel) =
    WebViewInstruction.MessageFromNative(methodName = methodName, payload = payload).let { mfn ->
        viewModel.viewModelScope.launch { viewModel._webViewInstructions.emit(mfn) }
        mfn.result.await()
    }
