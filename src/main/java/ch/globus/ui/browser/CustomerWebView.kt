package ch.globus.ui.browser

/**
 * Implementations deliver messages from native code into the loaded page.
 */
interface CustomerWebView {
    suspend fun messageFromNative(methodName: String, jsonPayload: String): Boolean

    fun loadUrl(url:String)

}
