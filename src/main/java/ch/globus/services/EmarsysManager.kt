/*
 * Contract for outcome events, contact login state, and switches for tracking and geofencing.
 */
package ch.globus.services

interface EmarsysManager {
    fun sendOutcome(name: String, value: Float)
    fun markUserAsLoggedIn(userId: String)
    fun markUserAsLoggedOut()
    fun setTracking(enabled: Boolean)
    fun setGeofencing(enabled: Boolean)
}
