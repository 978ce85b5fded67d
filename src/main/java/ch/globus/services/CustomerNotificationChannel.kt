/*
 * Registers a high-importance channel whose id and visible name are both ID, built by the helper
 * in ui.browser and registered with the system NotificationManager.
 */
package ch.globus.services

import android.app.NotificationManager
import android.content.Context
import ch.globus.ui.browser.createNotificationChannel

/**
 * The channel CustomerFirebaseMessagingService posts to; creating it again changes nothing.
 */
object CustomerNotificationChannel {
    const val ID = "Customer General"

    fun create(context: Context) {
        val channel = createNotificationChannel(ID, ID, NotificationManager.IMPORTANCE_HIGH)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
