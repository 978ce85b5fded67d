/*
 * Turns a shop call into a MessageFromShop instruction for the view model's flow and returns what
 * its collector completes the result with. BridgeTest shows false when no page is there.
 */
package ch.globus.ui.browser

import androidx.lifecycle.viewModelScope
import ch.globus.models.WebViewInstruction
import kotlinx.coroutines.launch

/**
 * The emit runs in its own coroutine, so this function suspends only until the instruction's
 * result completes, and returns that result.
 */
suspend fun handleMessageToNative(methodName: String, payload: String, viewModel: BrowserPageViewModel) =
    WebViewInstruction.MessageFromShop(methodName, payload).let { mfs ->
        viewModel.viewModelScope.launch { viewModel._webViewInstructions.emit(mfs) }
        mfs.result.await()
    }
