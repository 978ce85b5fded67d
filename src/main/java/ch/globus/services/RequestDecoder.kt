/*
 * Maps a URI to an ExternalApp case by testing its string form against fixed prefixes in order, so
 * the first matching branch decides. Some cases carry data cut from the URI: the raw text after
 * the WhatsApp or mailto prefix, or the Pinterest url and media query parameters. A URI matching
 * nothing but having a non-empty host becomes ExternalContent; anything else yields null.
 */
package ch.globus.services

import android.net.Uri

object RequestDecoder {
    /**
     * Each prefix is matched with startsWith on the whole URI string, so scheme, host spelling and
     * letter case must match exactly.
     */
    const val MailtoPath = "mailto:?body="
    const val GoogleMapsPath = "https://maps.google.com/maps?"
    const val FacebookDelimiter = ""
    const val HttpFacebookPath = "http://www.facebook.com/sharer.php"
    const val HttpsFacebookPath = "https://www.facebook.com/sharer.php"
    const val PinterestDelimiter = "?"
    const val HttpPinterestPath = "http://pinterest.com/pin/create/link/"
    const val HttpsPinterestPath = "https://pinterest.com/pin/create/button/"
    const val WhatsAppPath = "whatsapp://send?text="


    fun decode(uri: Uri): ExternalApp? {
        val uriString = uri.toString()

        when {
            uriString.startsWith("intent://payment#Intent;action=ch.twint.action.TWINT_PAYMENT;scheme=twint;") ->
                return ExternalApp.TwintIntent

            uriString.startsWith(HttpFacebookPath) || uriString.startsWith(HttpsFacebookPath) -> {
                val delimiterPosition = uriString.indexOf(FacebookDelimiter)
                if (delimiterPosition >= 0) {
                    // the shared link starts three characters after the delimiter position
                    val url = uriString.substring(delimiterPosition + 3)
                    return ExternalApp.Facebook(url)
                }
            }

            uriString.startsWith(HttpPinterestPath) || uriString.startsWith(HttpsPinterestPath) -> {
                val delimiterPosition = uriString.indexOf(PinterestDelimiter)
                if (delimiterPosition >= 0) {
                    val url = uri.getQueryParameter("url")
                    val media = uri.getQueryParameter("media")
                    return ExternalApp.Pinterest(url, media)
                }
            }

            uriString.startsWith(WhatsAppPath) -> {
                val url = uriString.substring(WhatsAppPath.length)
                return ExternalApp.WhatsApp(url)
            }

            uriString.startsWith(MailtoPath) -> {
                val toEmail = uriString.substring(MailtoPath.length)
                return ExternalApp.EMail(toEmail)
            }

            uriString.startsWith("market://details?id=ch.globus") -> {
                return ExternalApp.AppStoreOpenIntent
            }

            uriString.startsWith(GoogleMapsPath) -> {
                return ExternalApp.GoogleMaps
            }
        }

        // Also reached when a Facebook or Pinterest branch finds no delimiter, since those blocks
        // end without returning.
        if (!uri.host.isNullOrEmpty()) {
            return ExternalApp.ExternalContent
        }

        return null
    }

}
