/*
 * Shows the back camera's preview in Compose and binds a preview use case and a barcode-analysis
 * use case to the current lifecycle owner once the camera provider has loaded. The provider starts
 * as null, so the bound camera stays null until it arrives, and the torch effect and tap handler
 * are keyed on that camera. The analysis resolution is reported through onResolution whenever it
 * is known during composition, and leaving the composition unbinds every use case.
 */
package ch.globus.mlscan

import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.google.mlkit.vision.barcode.common.Barcode

import kotlinx.coroutines.guava.await

@Composable
fun CameraScreen(
    enableTorch: Boolean,
    modifier: Modifier = Modifier,
    onResolution: (Size) -> Unit,
    onCodesScanned: (codes: List<Barcode>) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scaleType = PreviewView.ScaleType.FILL_CENTER
    val implementationMode = PreviewView.ImplementationMode.PERFORMANCE

    // Starts at null and suspends on the provider future; when the future resolves, the new value
    // triggers recomposition.
    val cameraProvider by produceState<ProcessCameraProvider?>(null) {
        value = ProcessCameraProvider.getInstance(context).await()
    }

    val selector = CameraSelector.Builder()
        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
        .build()

    // Asks for about 2000x2000; if that size is not supported, the closest larger size is tried
    // before a smaller one.
    val strategy = ResolutionStrategy(Size(2000, 2000), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
    val selectorBuilt = ResolutionSelector.Builder().setResolutionStrategy(strategy).build()
    // Remembered so that recompositions reuse the same use case and analyzer; frames are analyzed
    // on the main executor.
    val analysis = remember {
        ImageAnalysis.Builder().setResolutionSelector(selectorBuilt).build().apply {
            setAnalyzer(ContextCompat.getMainExecutor(context), BarcodeAnalyzer(onCodesScanned))
        }
    }

    val preview = remember { Preview.Builder().build() }

    // Binding runs again only when the provider changes; unbindAll clears earlier bindings first
    // so the same use cases are not bound twice.
    val camera = remember(cameraProvider) {
        cameraProvider?.run {
            unbindAll()

            val useCases = listOfNotNull(preview, analysis).toTypedArray()
            bindToLifecycle(owner, selector, *useCases)
        }
    }

    // resolutionInfo stays null until the use case is bound, so this callback only fires after
    // binding, and then again on each later recomposition.
    analysis.resolutionInfo?.let { info ->
        onResolution(info.resolution)
    }

    // Runs again whenever the camera or enableTorch changes; cameras without a flash unit skip the
    // torch call.
    LaunchedEffect(camera, enableTorch) {
        if (camera?.cameraInfo?.hasFlashUnit() == true) {
            camera.cameraControl.enableTorch(enableTorch)
        }
    }

    // Keyed on Unit, so the dispose block runs only when the screen leaves composition; it reads
    // the provider through the state delegate at that moment.
    DisposableEffect(Unit) {
        onDispose {
            cameraProvider?.unbindAll()
        }
    }

    // Tap-to-focus is switched off; the gesture handler returns before detecting taps
    val enableTapToFocus = false

    AndroidView(
        modifier = modifier.fillMaxSize().pointerInput(camera, enableTapToFocus) {
            if (!enableTapToFocus) return@pointerInput
            detectTapGestures(onTap = {
                val factory = SurfaceOrientedMeteringPointFactory(size.width.toFloat(), size.height.toFloat())
                val action = FocusMeteringAction.Builder(factory.createPoint(it.x, it.y), FocusMeteringAction.FLAG_AF)
                    .disableAutoCancel()
                    .build()
                camera?.cameraControl?.startFocusAndMetering(action)
            })
        },
        factory = { _ ->
            PreviewView(context).apply {
                this.scaleType = scaleType
                this.implementationMode = implementationMode
                // Connects the preview use case to this view's surface so camera frames appear on
                // screen.
                preview.setSurfaceProvider(this.surfaceProvider)
            }
        }
    )
}
