/*
 * Asks for the POST_NOTIFICATIONS permission once the view model's permission step reaches
 * Notifications. The step flow is collected with lifecycle awareness, and a LaunchedEffect keyed
 * on it decides whether to show a rationale snackbar or ask directly. Every system result goes
 * back to the view model through notificationPermissionsSet. If the permission is already granted,
 * no request is made.
 */
package ch.globus.ui.browser

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.globus.R
import ch.globus.exprintln
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ManagePostNotificationsPermissions(
    viewModel: BrowserPageViewModel,
    snackBarHostState: SnackbarHostState
) {
    // Read here because composition locals are only readable during composition, not inside the
    // launcher callback.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val postNotificationsPermissionState =
        rememberPermissionState(Manifest.permission.POST_NOTIFICATIONS)

    // Resolved during composition because stringResource cannot be called from the effect or
    // coroutine below.
    val rationaleMessage = stringResource(R.string.post_notifications_rationale)
    val okAction = stringResource(R.string.ok)

    val step by viewModel.permissionRequestStep.collectAsStateWithLifecycle()
    exprintln("Notifications collection started for " +step)

    // Must be registered during composition. The granted flag is passed on with the context so the
    // view model can act on it.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted: Boolean ->
        viewModel.notificationPermissionsSet(context, isGranted)
    }

    // Restarts whenever step changes, so this request runs only on entering Notifications.
    LaunchedEffect(step) {
        exprintln("postNotificationsPermissionState at "+step.toString())
        if(step!= PermissionRequestStep.Notifications) return@LaunchedEffect

        exprintln("starting notifications permissions request")

        if (!postNotificationsPermissionState.status.isGranted && postNotificationsPermissionState.status.shouldShowRationale) {
            // If the user has denied the permission but the rationale can be shown,
            // then gently explain why the app requires this permission
            scope.launch {
                // Indefinite duration keeps this suspended until the user taps OK or the snackbar
                // is dismissed.
                val snackbarResult = snackBarHostState.showSnackbar(
                    message = rationaleMessage,
                    actionLabel = okAction,
                    duration = SnackbarDuration.Indefinite
                )
                when (snackbarResult) {
                    SnackbarResult.ActionPerformed -> {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }

                    // A dismissal leaves the permission unrequested and sends nothing to the view
                    // model.
                    SnackbarResult.Dismissed -> {}
                }
            }
        } else if (!postNotificationsPermissionState.status.isGranted) {
            exprintln("No permissions -> request")
            // Used when no rationale is due, for example on the first request.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
