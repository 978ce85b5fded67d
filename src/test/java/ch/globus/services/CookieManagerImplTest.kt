/*
 * Exercises the cookie-backed manager against Robolectric's WebView cookie store, which the test
 * reads and writes directly for the shop URL. All cookies are removed before each test, so every
 * test starts from an empty store. One test checks that the app cookie is written only when it is
 * absent. The other checks that the user is taken from the profile cookie.
 */
package ch.globus.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ch.globus.models.GlobusUser
import ch.globus.profileToken

@RunWith(RobolectricTestRunner::class)
class CookieManagerImplTest {
    private val shop = "https://www.shop.example"
    private val webCookies = android.webkit.CookieManager.getInstance()
    private val cookieManager = CookieManagerImpl(CookieStoreImpl())

    @Before
    fun clearCookies() {
        webCookies.removeAllCookies(null)
    }

    @Test
    fun ensureAppCookieWritesOnceAndNeverOverwrites() {
        cookieManager.ensureAppCookie()
        assertEquals("gmapp=1", webCookies.getCookie(shop))

        // Changing the value by hand shows that the second ensureAppCookie call leaves an existing
        // cookie alone.
        webCookies.setCookie(shop, "gmapp=2")
        cookieManager.ensureAppCookie()
        assertEquals("gmapp=2", webCookies.getCookie(shop))
    }

    @Test
    fun globusUserComesFromTheProfileToken() {
        assertNull(cookieManager.getGlobusUser())

        webCookies.setCookie(shop, "profile=" + profileToken("""{"user":{"id":"42","tid":"t7","addrkey":"a9"}}"""))
        assertEquals(GlobusUser("42", "t7", "a9"), cookieManager.getGlobusUser())

        // A token whose user has no id yields no user, and so does a value that is not a token at
        // all.
        webCookies.setCookie(shop, "profile=" + profileToken("""{"user":{"tid":"t7","addrkey":"a9"}}"""))
        assertNull(cookieManager.getGlobusUser())

        webCookies.setCookie(shop, "profile=not-a-token")
        assertNull(cookieManager.getGlobusUser())
    }
}
