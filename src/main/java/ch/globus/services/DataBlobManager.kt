/*
 * Decodes a base64 data URL to bytes when its MIME type matches the requested one.
 */
package ch.globus.services

import ch.globus.exprintln
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

object DataBlobManager {
    @OptIn(ExperimentalEncodingApi::class)
    fun getSupportedBlobBytes(url: String, mimeType: String): ByteArray? {
        // With mimeType "application/pdf" the URL must begin "data:application/pdf;base64,";
        // otherwise, or on bad base64, null is returned.
        val prefix = "data:$mimeType;base64,"
        if (!url.startsWith(prefix)) {
            return null;
        }
        try {
            val base64 = url.substring(prefix.length)
            return Base64.decode(base64)
        } catch (e: Exception) {
            exprintln("Failed converting data blob to bytes: ${e.message}")
            return null;
        }
    }
}
