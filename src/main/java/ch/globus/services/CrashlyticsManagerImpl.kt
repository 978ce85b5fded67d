/*
 * Singleton that passes the collection flag straight to the Firebase Crashlytics instance it
 * holds.
 */
package ch.globus.services

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics

object CrashlyticsManagerImpl: CrashlyticsManager {
    private val crashlytics = Firebase.crashlytics
    override fun setEnabled(value: Boolean) {
        crashlytics.setCrashlyticsCollectionEnabled(value)
    }
}
