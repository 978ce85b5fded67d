/*
 * Singleton that forwards screen views and the collection switch to Firebase Analytics and also
 * logs each screen view locally.
 */
package ch.globus.services

import ch.globus.exprintln
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.analytics

object FirebaseManagerImpl : FirebaseManager {
    private val firebase : FirebaseAnalytics

    /**
     * Runs on first access of this object, so Firebase must already be initialized at that point.
     */
    init {
        firebase = Firebase.analytics
    }

    override fun logScreenView(screen: String, url : String) {
        val builder = ParametersBuilder()

        builder.param(FirebaseAnalytics.Param.SCREEN_NAME, screen)
        builder.param("url", url)

        firebase.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, builder.bundle)

        exprintln("Logged screen view $screen with url $url")
    }

    override fun setEnabled(value: Boolean) {
        firebase.setAnalyticsCollectionEnabled(value)
    }
}
