/*
 * Handles foreground and background location permission, driven by the step that
 * BrowserPageViewModel exposes. Each step is answered either from the current grant or from the
 * system permission dialog, and the boolean result goes to locationPermissionSet or
 * backgroundPermissionSet. The foreground step is handled during composition behind a rationale
 * dialog, while the background step runs inside an effect keyed on the step.
 */
package ch.globus.ui.browser

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.globus.R
import ch.globus.exprintln
import ch.globus.ui.LocationPermissionRationalDialog
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ManageLocationPermissions(viewModel: BrowserPageViewModel, snackBarHostState: SnackbarHostState) {
    val scope = rememberCoroutineScope()
    // The step is collected only while the lifecycle is at least started, so a change made in the
    // background is picked up when the screen returns.
    val state by viewModel.permissionRequestStep.collectAsStateWithLifecycle()
    val locationPermissionState = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
    val backgroundLocationPermissionState = rememberPermissionState(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val rationaleMessage = stringResource(R.string.location_rationale)
    val okLabel = stringResource(R.string.ok)

    // The contract's callback gets true when the permission was granted and false otherwise, and
    // passes it on unchanged.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.locationPermissionSet(it)
    }

    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        exprintln("START")
    }

    val backgroundLocationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.backgroundPermissionSet(it)
    }

    // This check runs during composition. While the step is Location, an existing grant is
    // reported once, by an effect keyed on the step. Otherwise the rationale dialog shows:
    // dismissing reports a denial and confirming opens the system request.
    if (state == PermissionRequestStep.Location) {
        if (locationPermissionState.status.isGranted) {
            LaunchedEffect(state) { viewModel.locationPermissionSet(true) }
        } else {
            LocationPermissionRationalDialog({ viewModel.locationPermissionSet(false) },
                { locationPermissionLauncher.launch(locationPermissionState.permission) })
        }
    }

    // Keyed on the step, so the background check and request run once each time the step changes,
    // not on every recomposition.
    LaunchedEffect(state) {
        exprintln("locationPermissionState at ${state}")
        when (state) {
            PermissionRequestStep.BackgroundLocation -> {
                // The grant is read once, when the effect starts, and a later change to it does
                // not restart this effect.
                if (backgroundLocationPermissionState.status.isGranted) {
                    viewModel.backgroundPermissionSet(true)
                } else {
                    exprintln("Background no permissions -> request")
                    backgroundLocationPermissionLauncher.launch(backgroundLocationPermissionState.permission)
                }
            }
            else -> {

            }
        }

    }

}
