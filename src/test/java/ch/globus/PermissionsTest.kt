/*
 * Drives MainActivity's startup permission sequence under Robolectric: notifications first, then a
 * location rationale dialog, fine location, background location, and finally Emarsys geofencing.
 * Each test seeds AppSettings through startWith before launching, so the view model's first
 * settings read sees them. Each system request is then answered with answer, which checks the
 * requested permission, delivers the result intent and waits until the view model's step moves and
 * the settings writes settle. Grants are set on the application's shadow, so they stay in effect
 * for later checks.
 */
package ch.globus

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.globus.data.AppSettings
import ch.globus.ui.browser.PermissionRequestStep
import com.emarsys.Emarsys
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = startedApp()

    @After
    fun finish() = endApp()

    private fun startWith(settings: AppSettings): MainActivity {
        // Settings are saved before launch so BrowserPage's first read finds them; fromPage keeps
        // the main looper turning while runBlocking waits on the repository.
        fromPage { runBlocking { app.appSettingsRepository.saveSettings(settings) } }
        // Geofencing starts off, so an assertion that it is enabled can only pass if the launch or
        // a grant switched it on.
        Emarsys.geofence.disable()
        return launchMain().also { compose.waitForIdle() }
    }

    /** The system's answer to the permission request the activity launched last, as Android delivers it. */
    private fun MainActivity.answer(permission: String, granted: Boolean) {
        // Idling first lets the request launched by the previous step reach the activity's shadow
        // before it is read.
        compose.waitForIdle()
        val request = shadowOf(this).nextStartedActivityForResult
        // The request intent names its permissions in this extra; each step must ask for exactly
        // the one permission given.
        assertEquals(listOf(permission), request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        // The grant is recorded before the result arrives, so a permission check made in the
        // result callback already agrees with it.
        if (granted) shadowOf(app).grantPermissions(permission)
        // The step as it stands before the result, so the wait below can tell when the callback
        // has moved it on.
        val step = viewModel.permissionRequestStep.value
        shadowOf(this).receiveResult(
            request.intent, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
        )
        // The next step follows a settings read on the DataStore thread, so this waits for the
        // step to change, then for queued writes, idling Compose between stages.
        awaitNextPermissionStep(step)
        compose.waitForIdle()
        awaitSettingsWrites(app)
        compose.waitForIdle()
    }

    /**
     * The rationale dialog's title, used both to find the dialog and to prove it is gone.
     */
    private val title get() = app.getString(R.string.location_rationale_title)

    @Test
    fun grantsLeadThroughLocationToBackgroundLocationAndGeofencing() {
        // Tracking approved and location not yet asked, so the first request is for notifications.
        val activity = startWith(AppSettings(isFirstLaunch = false, didAskForLocation = false, didUserApproveTracking = true)).awaitNextPermissionStep()
        // A notifications denial does not end the sequence; the rationale still follows.
        activity.answer(POST_NOTIFICATIONS, granted = false)
        // Read through fromPage because the page calls it from its own thread.
        assertFalse(fromPage { activity.viewModel.getNotificationsPermission() })

        compose.onNodeWithText(title).assertExists()
        compose.onNodeWithText(app.getString(R.string.location_rationale)).assertExists()
        compose.onNodeWithText(app.getString(R.string.ok)).performClick()
        activity.answer(ACCESS_FINE_LOCATION, granted = true)
        // The flag is stored once fine location is answered; awaitSettings polls because the write
        // lands off the main thread.
        assertTrue(awaitSettings(app) { it.didAskForLocation }.didAskForLocation)

        // Background location is requested separately, only after fine location was granted.
        activity.answer(ACCESS_BACKGROUND_LOCATION, granted = true)
        assertTrue(Emarsys.geofence.isEnabled)
        assertEquals(PermissionRequestStep.Done, activity.viewModel.permissionRequestStep.value)
    }

    @Test
    fun dismissingTheRationaleIsADenialAndLocationIsNeverAskedAgain() {
        // With notifications already granted, launch goes straight to the rationale and starts no
        // notifications request.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val first = startWith(AppSettings(isFirstLaunch = false, didAskForLocation = false, didUserApproveTracking = false)).awaitNextPermissionStep()
        assertTrue(fromPage { first.viewModel.getNotificationsPermission() })
        compose.onNodeWithText(title).assertExists()
        // Refusing the rationale counts as having asked, so the flag is stored.
        compose.onNodeWithText(app.getString(R.string.refuse)).performClick()
        compose.waitForIdle()
        awaitSettings(app) { it.didAskForLocation }
        compose.onNodeWithText(title).assertDoesNotExist()
        assertEquals(PermissionRequestStep.Done, first.viewModel.permissionRequestStep.value)
        // Refusing starts no system request at all.
        assertNull(shadowOf(first).nextStartedActivityForResult)

        // A second launch reads the stored flag, shows no dialog and stays at None.
        first.finish()
        val second = launchMain()
        compose.waitForIdle()
        compose.onNodeWithText(title).assertDoesNotExist()
        assertEquals(PermissionRequestStep.None, second.viewModel.permissionRequestStep.value)
    }

    @Test
    fun resumingWithLocationGrantsSwitchesGeofencingOn() {
        // Location already asked and every permission granted: launch alone turns geofencing on.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        startWith(AppSettings(isFirstLaunch = false, didAskForLocation = true, didUserApproveTracking = false))
        assertTrue(Emarsys.geofence.isEnabled)
    }

    @Test
    fun withoutLocationGrantsResumingLeavesGeofencingOff() {
        // Only notifications granted: geofencing stays off even though tracking was approved.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        startWith(AppSettings(isFirstLaunch = false, didAskForLocation = true, didUserApproveTracking = true))
        assertFalse(Emarsys.geofence.isEnabled)
    }
}
