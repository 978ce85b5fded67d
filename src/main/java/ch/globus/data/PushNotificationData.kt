/*
 * Bundles a link and a topic into one comparable value; the companion keeps a single shared
 * instance built from two empty strings.
 */
package ch.globus.data

/**
 * The link and topic a tapped push notification hands to MainActivity.
 */
data class PushNotificationData(
    val link: String,
    val topic: String
) {
    companion object {
        val empty = PushNotificationData("", "")
    }
}
