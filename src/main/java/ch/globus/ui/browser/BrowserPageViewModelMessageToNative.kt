package ch.globus.ui.browser

import androidx.lifecycle.viewModelScope
import ch.globus.models.WebViewInstruction
import kotlinx.coroutines.launch

/**
 * The emit runs in its own coroutine, so this function suspends only until the instruction's
 * result completes, and returns that result.
 */
suspend fun BrowserPageViewModel.messageToNative(methodName: String, payload: String) =
    WebViewInstruction.MessageFromShop(methodName, payload).let { mfs ->
        viewModelScope.launch { _webViewInstructions.emit(mfs) }
        mfs.result.await()
    }
