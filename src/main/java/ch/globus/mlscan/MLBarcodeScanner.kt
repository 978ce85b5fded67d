/*
 * Stacks the camera preview, the Hud overlay and the controls in a full-screen black box, where
 * later children are drawn over earlier ones. The torch state lives here and flows down to
 * CameraScreen on each toggle, while scanned codes flow up through onScanned.
 */
package ch.globus.mlscan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.google.mlkit.vision.barcode.common.Barcode

/**
 * The scanner screen: the camera preview under the Hud frame, a back arrow that calls onClose, the
 * scan label and the torch button. The first code of each analysed frame goes to onScanned.
 */
@Composable
fun MLBarcodeScanner(onClose: () -> Unit, onScanned: (Barcode) -> Unit) {
    // remember keeps the torch choice across recompositions, but it is dropped when the scanner
    // leaves composition, so each opening starts with the torch off.
    var enableTorch by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Resolution reports are ignored. A frame with several codes passes only the first on,
            // and a frame with none calls nothing, so onScanned runs again for every later frame
            // that still shows a code.
            CameraScreen(
                enableTorch = enableTorch,
                onResolution = { },
                onCodesScanned = { codes -> codes.firstOrNull()?.let(onScanned) },
            )
            Hud()
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp).semantics { contentDescription = "Zurück" },
            ) {
                MLBarcodeScannerSingletons.backArrowIcon()
            }
            // The label sits above the torch button. The button flips enableTorch, which
            // recomposes CameraScreen with the new value.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MLBarcodeScannerSingletons.scanLabel()
                TextButton(onClick = { enableTorch = !enableTorch }, content = MLBarcodeScannerSingletons.torchButtonIcon)
            }
        }
    }
}
