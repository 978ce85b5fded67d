/*
 * Walks the Emarsys binding's EntryPoint through one session against the stubbed SDK. Each step
 * reads back the state the stub recorded to prove that the call reached it. Register has to run
 * first, because the stub's getConfig throws until setup has been called.
 */
package com.welsatec.emarsystestbinding

import android.app.Application
import android.os.Bundle
import com.emarsys.Emarsys
import com.emarsys.mobileengage.api.event.EventHandler
import com.emarsys.service.EmarsysFirebaseMessagingServiceUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntryPointTest {
    @Test
    fun registersAndHandsEverythingToEmarsys() {
        val application = RuntimeEnvironment.getApplication() as Application
        EntryPoint.Register(application, "APP-CODE")
        assertEquals("APP-CODE", Emarsys.getConfig().applicationCode)
        // After Register, automatic push sending is expected to be off.
        assertFalse(EntryPoint.isAutomaticPushSendingEnabled)

        EntryPoint.setPushToken("token-1")
        assertEquals("token-1", EntryPoint.pushToken)

        // Two separate lambdas, so that assertSame can tell which handler ended up in which slot.
        val opened = EventHandler { _, _, _ -> }
        val silent = EventHandler { _, _, _ -> }
        EntryPoint.registerEventHandler(opened)
        EntryPoint.registerSilentMessageEventHandler(silent)
        assertSame(opened, Emarsys.push.notificationEventHandler)
        assertSame(silent, Emarsys.push.silentMessageEventHandler)

        val message = RemoteMessage(Bundle().apply { putString("title", "Hallo") })
        val service = Robolectric.setupService(FirebaseMessagingService::class.java)
        // The stub utility always answers false and records every message it is handed. The call
        // is therefore expected to pass that false on and to hand over the very same message
        // object.
        assertFalse(EntryPoint.handleMessage(service, message))
        assertSame(message, EmarsysFirebaseMessagingServiceUtils.handedMessages.last())

        // Toggling both ways shows that the switch follows the argument instead of only ever
        // enabling.
        EntryPoint.toggleGeoFencing(true)
        assertTrue(EntryPoint.isGeofencingEnabled)
        EntryPoint.toggleGeoFencing(false)
        assertFalse(EntryPoint.isGeofencingEnabled)
    }
}
