/*
 * Base activity that holds every subclass in portrait orientation.
 */
package ch.globus

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle

import androidx.activity.ComponentActivity

@SuppressLint("Registered")
open class CustomerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is requested before super.onCreate runs, so it applies while the
        // activity is created.
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
    }
}
