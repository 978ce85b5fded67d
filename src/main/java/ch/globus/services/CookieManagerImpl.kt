/*
 * Manages app cookies through a CookieStore: a fixed marker cookie is written only when missing,
 * the "profile" cookie is decoded as a JWT into a GlobusUser, and that same cookie is set again
 * for the localhost origin. Each method reads the store afresh and keeps no cached state.
 */
package ch.globus.services

import ch.globus.exprintln
import ch.globus.models.GlobusUser
import com.auth0.android.jwt.JWT

class CookieManagerImpl(private val cookieStore: CookieStore): CookieManager {
    private val appCookieKey = "gmapp"
    private val appCookieValue = "1"
    private val appCookieContent = "$appCookieKey=${appCookieValue}"

    init {
        android.webkit.CookieManager.getInstance()
            .setAcceptCookie(true)
    }

    /**
     * Skipping when the key already exists means repeated calls write the marker at most once.
     */
    override fun ensureAppCookie() {
        if (cookieStore.extractCookie(appCookieKey) != null) {
            return
        }
        cookieStore.applyCookie(appCookieContent)
    }

    private fun extractProfileCookie() = cookieStore.extractCookie("profile")

    override fun getGlobusUser(): GlobusUser? {
        val cookie = extractProfileCookie()
        return if (cookie != null) {
            convertToGlobusUser(cookie)
        } else {
            null
        }
    }

    /**
     * Yields null if the token fails to parse, has no "user" claim, or the claim's id is null;
     * parse errors are logged, not thrown.
     */
    private fun convertToGlobusUser(cookie: GlobusCookie): GlobusUser? {
        try {
            val jwt = JWT(cookie.value)
            val user = jwt.getClaim("user").asObject(UserClaim::class.java)
            return if (user?.id != null) {
                GlobusUser(user.id, user.tid, user.addrkey)
            } else {
                null
            }
        } catch (e: Exception) {
            exprintln("Failed to decode profile token")
        }
        return null
    }

    override fun copyProfileCookie() {
        val cookie = extractProfileCookie()
        if (cookie != null) {
            val localCookieValue =
                "${cookie.key}=${cookie.value}; SameSite=Strict; HttpOnly; Secure"
            cookieStore.applyLocalCookie(localCookieValue)
        }
    }

    data class UserClaim(
        val id: String?,
        val tid: String,
        val addrkey: String,
    )
}
