/*
 * Adapts the Emarsys SDK to EmarsysManager, and initialize configures the SDK that the instance
 * methods call. The user ID and tracking flag are stored so the contact is set only while tracking
 * is on. Whichever comes second, login or enabling tracking, makes the setContact call.
 */
package ch.globus.services

import android.app.Application
import com.emarsys.Emarsys
import com.emarsys.config.EmarsysConfig

class EmarsysManagerImpl: EmarsysManager {
    companion object {
        private const val EXTERNAL_USERID_FIELD_ID = 7002

        fun initialize(application: Application, applicationCode: String, merchantId: String) {
            Emarsys.setup(
                EmarsysConfig(
                    application,
                    applicationCode,
                    merchantId
                )
            )
        }
    }

    var _userId: String? = null
    var _trackingEnabled = false

    /**
     * The value is sent in string form under the key "value", so 2.5f becomes "2.5".
     */
    override fun sendOutcome(name: String, value: Float) {
        Emarsys.trackCustomEvent(name, mapOf("value" to "$value"))
    }

    override fun markUserAsLoggedIn(userId: String) {
        _userId = userId
        if (_trackingEnabled) {
            Emarsys.setContact(EXTERNAL_USERID_FIELD_ID, userId)
        }
    }

    /**
     * Clears the contact whether or not tracking is enabled.
     */
    override fun markUserAsLoggedOut() {
        _userId = null
        Emarsys.clearContact()
    }

    override fun setTracking(enabled: Boolean) {
        _trackingEnabled = enabled
        if (enabled) {
            _userId?.let { value: String ->
                Emarsys.setContact(EXTERNAL_USERID_FIELD_ID, value)
            }
        }
    }

    override fun setGeofencing(enabled: Boolean) {
        if (enabled) {
            Emarsys.geofence.enable()
        } else {
            Emarsys.geofence.disable()
        }
    }
}
