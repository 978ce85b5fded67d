/*
 * Closed set of launch and share targets that ExternalAppLauncherImpl switches on; the data
 * variants carry the strings a target may need.
 */
package ch.globus.services

sealed interface ExternalApp {

    object AppStoreOpenIntent : ExternalApp
    object TwintIntent : ExternalApp
    data class WhatsApp(val relativeUrl: String) : ExternalApp
    data class Facebook(val relativeUrl: String) : ExternalApp
    data class Pinterest(val relativeUrl: String?, val imageUri: String?) : ExternalApp
    data class EMail(val relativeUrl: String) : ExternalApp
    object GoogleMaps : ExternalApp

    object ExternalContent : ExternalApp
}
