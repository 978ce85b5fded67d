/*
 * Turns each received Firebase Cloud Messaging push that carries a notification payload into a
 * system notification; data-only messages are logged and dropped, and new tokens are only logged.
 * Tapping the notification opens MainActivity with the push's "link" and "topic" data values as
 * extras.
 */
package ch.globus.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import ch.globus.MainActivity
import ch.globus.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.MainScope

class CustomerFirebaseMessagingService: FirebaseMessagingService() {
    companion object {
        private const val TAG = "CustomerFirebaseMessagingService"
        private val applicationScope = MainScope()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "Message received")
        sendNotification(message)
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Token Refreshed")
    }

    private fun sendNotification(message: RemoteMessage) {
        val intent = Intent(this, MainActivity::class.java)
        if (message.notification == null) {
            Log.e(TAG, "Got a remote message without notification")
            return
        }
        val notification = message.notification!!
        val data = message.data
        intent.putExtra("link", data["link"])
        intent.putExtra("topic", data["topic"])

        // The request code is the current time cut to an Int, so each push gets its own
        // PendingIntent instead of FLAG_UPDATE_CURRENT replacing the extras of an earlier one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Posts to the "Customer General" channel, which must already exist on Android 8 and later
        // for the notification to appear; BigTextStyle lets long bodies expand.
        val builder = NotificationCompat.Builder(this, "Customer General")
            .setSmallIcon(R.drawable.customer_notification)
            .setContentTitle(notification.title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The time-based ID keeps each push as a separate notification instead of replacing the
        // last one.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }
}
