/*
 * Reads a named cookie and writes raw cookie strings for two origins.
 */
package ch.globus.services

interface CookieStore {
    fun extractCookie(key: String): GlobusCookie?
    fun applyCookie(cookie: String)
    fun applyLocalCookie(cookie: String)
}
