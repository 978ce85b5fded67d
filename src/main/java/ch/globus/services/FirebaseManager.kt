/*
 * Contract for toggling analytics collection and logging screen views.
 */
package ch.globus.services

interface FirebaseManager {
    fun setEnabled(value: Boolean)
    fun logScreenView(screen: String, url : String)
}
