package ch.globus.services

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ch.globus.models.GlobusUser

@RunWith(RobolectricTestRunner::class)
class CookieManagerImplTest {
    private val shop = "https://www.shop.example"
    private val webCookies = android.webkit.CookieManager.getInstance()
    private val cookieManager = CookieManagerImpl(CookieStoreImpl())

    @Before
    fun clearCookies() {
        webCookies.removeAllCookies(null)
    }

    private fun jwt(payload: String): String {
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return part("""{"alg":"none","typ":"JWT"}""") + "." + part(payload) + ".c2ln"
    }

    @Test
    fun ensureAppCookieWritesOnceAndNeverOverwrites() {
        cookieManager.ensureAppCookie()
        assertEquals("gmapp=1", webCookies.getCookie(shop))

        webCookies.setCookie(shop, "gmapp=2")
        cookieManager.ensureAppCookie()
        assertEquals("gmapp=2", webCookies.getCookie(shop))
    }

    @Test
    fun globusUserComesFromTheProfileToken() {
        assertNull(cookieManager.getGlobusUser())

        webCookies.setCookie(shop, "profile=" + jwt("""{"user":{"id":"42","tid":"t7","addrkey":"a9"}}"""))
        assertEquals(GlobusUser("42", "t7", "a9"), cookieManager.getGlobusUser())

        webCookies.setCookie(shop, "profile=" + jwt("""{"user":{"tid":"t7","addrkey":"a9"}}"""))
        assertNull(cookieManager.getGlobusUser())

        webCookies.setCookie(shop, "profile=not-a-token")
        assertNull(cookieManager.getGlobusUser())
    }
}
