package com.emarsys.service

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

/**
 * Stand-in for the Emarsys SDK (not served): keeps each message it is handed and answers false,
 * as no Emarsys service is there to take a message over.
 */
object EmarsysFirebaseMessagingServiceUtils {
    val handedMessages = mutableListOf<RemoteMessage>()

    @JvmStatic
    fun handleMessage(context: Context, remoteMessage: RemoteMessage): Boolean {
        handedMessages += remoteMessage
        return false
    }
}
