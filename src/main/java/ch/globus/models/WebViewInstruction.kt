/*
 * Sealed set of web view instructions, so a when over them can be exhaustive; both message
 * variants carry an awaitable Boolean result.
 */
package ch.globus.models

import kotlinx.coroutines.CompletableDeferred

sealed interface WebViewInstruction {
    data class SetIsUserLoggedIn(val isLogged: Boolean) : WebViewInstruction
    data class NavigateShop(val url: String) : WebViewInstruction
    data class MessageFromNative(val methodName: String, val payload: String) : WebViewInstruction {
        /**
         * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy
         * gets a new, uncompleted result.
         */
        val result = CompletableDeferred<Boolean>()
    }

    data class MessageFromShop(val methodName: String, val payload: String) : WebViewInstruction {
        val result = CompletableDeferred<Boolean>()
    }

    data class ScannedCode(val code: String) : WebViewInstruction

    data class ShopNavigated(val url: String) : WebViewInstruction
}
