/*
 * Contract for app-cookie setup, reading the profile user, and copying it locally.
 */
package ch.globus.services

import ch.globus.models.GlobusUser

interface CookieManager {
    fun ensureAppCookie()
    fun getGlobusUser(): GlobusUser?
    fun copyProfileCookie()
}
