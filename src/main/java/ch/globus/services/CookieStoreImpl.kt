/*
 * Backs CookieStore with the WebView cookie manager for one fixed site origin and for localhost;
 * each write is flushed to storage at once.
 */
package ch.globus.services

class CookieStoreImpl(): CookieStore {
    private val cookieManager = android.webkit.CookieManager.getInstance()
    private val host = "https://www.shop.example"

    /**
     * The cookie header is split on ';' and the first "key=" entry wins; for example "a=1;
     * profile=xyz" with key "profile" gives the value "xyz".
     */
    override fun extractCookie(key: String): GlobusCookie? {
        val keyEqual = "${key}="
        val values = cookieManager.getCookie(host)
            ?.split(';')
            ?.filter { s -> s.trim().startsWith(keyEqual) }
            ?.map { s -> s.trim().substring(keyEqual.length) }
            ?.firstOrNull()
        return if (values != null) {
            GlobusCookie(key, values)
        } else {
            null
        }
    }

    override fun applyCookie(cookie: String) {
        cookieManager.setCookie(host, cookie)
        cookieManager.flush()
    }

    override fun applyLocalCookie(cookie: String) {
        cookieManager.setCookie("https://localhost", cookie)
        cookieManager.flush()
    }
}
