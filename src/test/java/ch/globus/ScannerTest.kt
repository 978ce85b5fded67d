/*
 * Runs the barcode scanner against a camera Robolectric pretends to have. start registers a back
 * camera with the camera service, grants CAMERA and starts ML Kit before launching MainActivity,
 * so CameraX can bind to it. The scanner is opened through the view model's toggleScanner, called
 * from a page thread, after which awaitCamera gives CameraX's own threads time. The tests check
 * the overlay's controls, the resolution CameraScreen reports, how a scanned code reaches the
 * local page's script, and how back closes the scanner and passes the shop's location to the local
 * page.
 */
package ch.globus

import android.Manifest.permission.CAMERA
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Size
import androidx.activity.compose.setContent
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.globus.mlscan.CameraScreen
import ch.globus.ui.browser.LocalWebViewImpl
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = startedApp()
    private lateinit var activity: MainActivity

    /** The host's part: a back camera (a device) in the camera service, ML Kit started as its provider would. */
    @Before
    fun start() {
        // Just enough characteristics for CameraX: facing, orientation, a hardware level and a
        // stream map offering one size in two output formats, so 320×240 is the only resolution it
        // can choose.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x22, Size(320, 240)).addOutputSize(0x23, Size(320, 240)).build()
                    as StreamConfigurationMap
            )
        }
        // This becomes the only camera the camera manager lists.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        shadowOf(app).grantPermissions(CAMERA)
        MlKitContext.initializeIfNeeded(app)
        activity = launchMain().awaitNextPermissionStep()
        compose.waitForIdle()
    }

    @After
    fun finish() = endApp()

    private fun openScanner() {
        // toggleScanner is a bridge call, so it runs on a separate thread through fromPage.
        fromPage { activity.viewModel.toggleScanner(true) }
        awaitCamera()
    }

    /** CameraX opens the camera on its own threads. */
    private fun awaitCamera() = repeat(30) {
        compose.waitForIdle()
        runFor(100)
        Thread.sleep(100)
    }

    @Test
    fun theScannerOpensOverABoundCamera() {
        openScanner()
        compose.onNodeWithText(app.getString(R.string.scan)).assertExists()
        compose.onNodeWithContentDescription("Zurück").assertExists()
        // Two clicks switch the torch on and off again without error.
        compose.onNodeWithContentDescription("Torch").performClick().performClick()
        assertTrue(activity.allViews().any { it is PreviewView })
        // The provider sees the registered camera as the default back camera.
        val cameras = ProcessCameraProvider.getInstance(app).get()
        assertTrue(cameras.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA))
    }

    @Test
    fun theBoundCameraKeepsReportingItsResolution() {
        val sizes = mutableListOf<Size>()
        val torch = mutableStateOf(false)
        // CameraScreen is composed on its own, with the torch held in state so the test can
        // recompose it.
        activity.setContent { CameraScreen(torch.value, onResolution = { sizes += it }, onCodesScanned = {}) }
        awaitCamera()
        // Sizes reported while binding are dropped, so only reports after the torch change count.
        sizes.clear()
        torch.value = true
        compose.waitForIdle()
        // One recomposition gives exactly one report, of the only size offered.
        assertEquals(listOf(Size(320, 240)), sizes)
    }

    @Test
    fun aScannedCodeReachesTheLocalPage() {
        // The code reaches the local page as evaluated JavaScript naming a scannedCode event and
        // carrying the code.
        activity.viewModel.barcodeScanned("7612345678900")
        compose.waitForIdle()
        val script = shadowOf(activity.findView<LocalWebViewImpl>()).lastEvaluatedJavascript
        assertTrue(script.contains("'scannedCode'") && script.contains("code: \"7612345678900\""))
    }

    @Test
    fun backClosesTheScanner() {
        openScanner()
        // Back removes the scanner overlay.
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(app.getString(R.string.scan)).assertDoesNotExist()

        // A visit recorded in the shop WebView's history gives the next back a shop location to
        // hand the local page.
        shadowOf(activity.findView<ch.globus.ui.browser.CustomerWebViewImpl>()).webViewClient
            .doUpdateVisitedHistory(activity.findView<ch.globus.ui.browser.CustomerWebViewImpl>(), "https://www.globus.ch/de", false)
        openScanner()
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.waitForIdle()
        val script = shadowOf(activity.findView<LocalWebViewImpl>()).lastEvaluatedJavascript
        // The escaped slash shows the location is passed JSON-encoded inside the script.
        assertTrue(script.contains("nativeShopNavigation") && script.contains("www.globus.ch\\/de"))
    }
}
