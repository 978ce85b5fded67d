package com.welsatec.emarsystestbinding

import android.app.Application
import com.emarsys.Emarsys
import com.emarsys.config.EmarsysConfig
import com.emarsys.mobileengage.api.event.EventHandler
import com.emarsys.service.EmarsysFirebaseMessagingServiceUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Entry point exposing Emarsys SDK functionality for interop.
 */
object EntryPoint {

    /**
     * Registers the application code to the Emarsys SDK. [application] usually refers to the default android application object.
     *    Emarsys expects an [com.emarsys.config.EmarsysConfig] with an applicationCode to initialize the SDK
     */
    fun Register(application : Application, applicationCode : String) {
        // Only the application and code are set; every other option, including automatic push
        // sending, keeps the builder's default.
        val config = EmarsysConfig.Builder()
            .application(application)
            .applicationCode(applicationCode)
            .build()
        // Every other member here reaches the SDK through Emarsys, so this setup has to run before
        // any of them.
        Emarsys.setup(config)
    }

    /**
     * Gets the push token tracked by the Emarsys side, if any.
     */
    val pushToken: String?
        get() = Emarsys.getPush().pushToken

    /**
     * Determines whether the Emarsys SDK is to submit push tokens on its own. If false, the push token needs to be set externally.
     */
    val isAutomaticPushSendingEnabled: Boolean
        get() = Emarsys.getConfig().isAutomaticPushSendingEnabled

    /**
     * Sets the push token to be tracked by the Emarsys side.
     */
    fun setPushToken(token: String) {
        // The second argument is null, so no callback is registered and the caller gets no signal
        // of whether the token was accepted.
        Emarsys.getPush().setPushToken(token, null)
    }

    /**
     * Encapsulates the EmarsysFirebaseMessagingServiceUtils.handleMessage, to make it accessible over interop.
     */
    fun handleMessage(service : FirebaseMessagingService, remoteMessage: RemoteMessage) : Boolean {
        // The Boolean is passed through unchanged, so the caller can decide whether to process the
        // message itself.
        return EmarsysFirebaseMessagingServiceUtils.handleMessage(service, remoteMessage)
    }

    /**
     *  Registers a [com.emarsys.mobileengage.api.event.EventHandler] for Emarsys notification opening - usually for users clicking on the notification in the top notification area.
     */
    fun registerEventHandler(handler : EventHandler) {
        Emarsys.getPush().setNotificationEventHandler(handler)
    }

    /**
     * Registers a [com.emarsys.mobileengage.api.event.EventHandler] for Emarsys silent (background) push messages.
     */
    fun registerSilentMessageEventHandler(handler : EventHandler) {
        // Silent messages use a separate handler from notification opens, so each must be
        // registered on its own.
        Emarsys.getPush().setSilentMessageEventHandler(handler)
    }

    /**
     * Enables or disables GeoFencing.
     */
    fun toggleGeoFencing(enabled : Boolean) {
        if (enabled) {
            Emarsys.getGeofence().enable()
        } else {
            Emarsys.getGeofence().disable()
        }
    }

    /**
     * Gets whether GeoFencing is enabled.
     */
    val isGeofencingEnabled: Boolean
        get() = Emarsys.getGeofence().isEnabled

}
