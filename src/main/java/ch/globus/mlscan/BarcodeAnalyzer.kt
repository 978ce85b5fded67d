/*
 * Runs each camera frame through an ML Kit barcode scanner set to read every barcode format, and
 * passes any barcodes it finds to the callback. analyze hands the frame's image and rotation to
 * the scanner, and the frame is closed once the scan task completes, whether it succeeded or
 * failed.
 */
package ch.globus.mlscan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class BarcodeAnalyzer(private val onCodesScanned: (List<Barcode>) -> Unit) : ImageAnalysis.Analyzer {
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
        .build()
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(options)

    override fun analyze(imageProxy: ImageProxy) {
        imageProxy.image?.let { mediaImage ->
            scanner.process(
                InputImage.fromMediaImage(
                    mediaImage,
                    imageProxy.imageInfo.rotationDegrees
                )
            ).addOnSuccessListener { codes ->
                if (!codes.isNullOrEmpty()) {
                    // Frames with no barcodes never reach the callback, and null entries are
                    // dropped before the list is passed on.
                    val filteredCodes = codes.filterNotNull()
                    onCodesScanned(filteredCodes)
                }
            }.addOnCompleteListener { imageProxy.close() }
        }
    }
}
