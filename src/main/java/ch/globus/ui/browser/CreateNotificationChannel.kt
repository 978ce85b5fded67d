/*
 * Creates a NotificationChannel, a class present only from API 26, so callers must check the SDK
 * level first.
 */
package ch.globus.ui.browser

import android.app.NotificationChannel
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi

@DoNotInline
inline fun noOp() {}

@RequiresApi(26)
fun createNotificationChannel(
    id: String,
    name: CharSequence,
    importance: Int
): NotificationChannel {
    return NotificationChannel(id, name, importance)
}
