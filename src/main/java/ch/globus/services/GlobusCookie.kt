package ch.globus.services

/**
 * One cookie's name and value, as read from the WebView cookie store.
 */
data class GlobusCookie(
    val key: String,
    val value: String
)
