/*
 * Describes a file to download by URL, with its file name and MIME type.
 */
package ch.globus.models

data class DownloadFileData(
    val url: String,
    val filename: String,
    val mimeType: String
)
