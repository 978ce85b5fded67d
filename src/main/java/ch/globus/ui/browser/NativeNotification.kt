/*
 * Serializable pair of a topic string and a link string.
 */
package ch.globus.ui.browser

import kotlinx.serialization.Serializable

@Serializable
data class NativeNotification(val topic: String, val link: String)
