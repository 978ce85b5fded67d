package com.emarsys.mobileengage.api.event

import android.content.Context
import org.json.JSONObject

/**
 * Stand-in for the Emarsys SDK (not served): receives push and in-app events by name.
 */
fun interface EventHandler {
    fun handleEvent(context: Context, eventName: String, payload: JSONObject?)
}
