/*
 * Contract for handing a described file to a background download.
 */
package ch.globus.services

import ch.globus.models.DownloadFileData

interface Downloader {
    fun downloadFile(data: DownloadFileData)
}
