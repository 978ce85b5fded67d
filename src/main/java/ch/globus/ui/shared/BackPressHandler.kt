/*
 * Registers one enabled back callback with the nearest dispatcher while composed and removes it on
 * dispose.
 */
package ch.globus.ui.shared

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Hands back presses to onBack while composed. True consumes the press; false passes it on to the
 * system, which closes the activity.
 */
@Composable
fun BackPressHandler(onBack: () -> Boolean) {
    // With no dispatcher owner in the composition, nothing is registered and back presses are left
    // alone.
    val dispatcherOwner = LocalOnBackPressedDispatcherOwner.current ?: return
    // Lets the single registered callback call the latest onBack without being re-added on every
    // recomposition.
    val currentOnBack by rememberUpdatedState(onBack)
    DisposableEffect(dispatcherOwner) {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!currentOnBack()) {
                    // Disabling first keeps the re-dispatched press from coming straight back
                    // here, so it reaches the next callback or the default action. Re-enabling
                    // afterwards catches later presses.
                    isEnabled = false
                    dispatcherOwner.onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        dispatcherOwner.onBackPressedDispatcher.addCallback(callback)
        onDispose { callback.remove() }
    }
}
