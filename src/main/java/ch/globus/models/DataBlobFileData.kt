/*
 * Holds raw bytes with a file name and MIME type; not a data class, so instances compare by
 * identity.
 */
package ch.globus.models

class DataBlobFileData(
    val data: ByteArray,
    val fileName: String,
    val mimeType: String
)
