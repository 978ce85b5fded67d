package com.emarsys

import com.emarsys.config.EmarsysConfig
import com.emarsys.mobileengage.api.event.EventHandler

/**
 * Stand-in for the Emarsys SDK (a marketing and push service that is not served): it keeps what
 * the app hands it (config, contact, event and push handlers, push token, geofence switch, tracked
 * custom events) and sends nothing anywhere.
 */
object Emarsys {
    class Push {
        var notificationEventHandler: EventHandler? = null
            private set
        var silentMessageEventHandler: EventHandler? = null
            private set
        var pushToken: String? = null
            private set

        fun setNotificationEventHandler(handler: EventHandler) {
            notificationEventHandler = handler
        }

        fun setSilentMessageEventHandler(handler: EventHandler) {
            silentMessageEventHandler = handler
        }

        /**
         * The stub stores the token and calls the listener at once with null. The Emarsys SDK
         * instead sends the token to its backend and reports the outcome to the listener
         * afterwards.
         */
        fun setPushToken(pushToken: String, completionListener: ((Throwable?) -> Unit)?) {
            this.pushToken = pushToken
            completionListener?.invoke(null)
        }
    }

    class InApp {
        var eventHandler: EventHandler? = null
            private set

        fun setEventHandler(handler: EventHandler) {
            eventHandler = handler
        }
    }

    class Geofence {
        var isEnabled = false
            private set

        fun enable() {
            isEnabled = true
        }

        fun disable() {
            isEnabled = false
        }
    }

    @JvmField val push = Push()
    @JvmField val inApp = InApp()
    @JvmField val geofence = Geofence()

    private var config: EmarsysConfig? = null

    /** The contact field and value last set, or null when cleared. */
    var contact: Pair<Int, String>? = null
        private set

    val trackedCustomEvents = mutableListOf<Pair<String, Map<String, String>?>>()

    fun setup(config: EmarsysConfig) {
        this.config = config
    }

    fun getConfig(): EmarsysConfig = checkNotNull(config) { "Emarsys.setup was not called" }

    fun getPush() = push

    fun getGeofence() = geofence

    fun setContact(contactFieldId: Int, contactFieldValue: String) {
        contact = contactFieldId to contactFieldValue
    }

    fun clearContact() {
        contact = null
    }

    fun trackCustomEvent(eventName: String, eventAttributes: Map<String, String>?) {
        trackedCustomEvents += eventName to eventAttributes
    }
}
