package ch.globus.ui.browser

/**
 * Each method maps to a window CustomEvent of the same name in the loaded page.
 */
interface LocalWebView {
    fun nativeShopNavigation(url:String)
    fun scannedCode(code:String)
    fun ping()
    fun isUserLoggedIn(loggedIn: Boolean)

    suspend fun messageFromShop(methodName: String, jsonPayload: String): Boolean
}
