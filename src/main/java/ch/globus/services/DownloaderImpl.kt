/*
 * Queues a file download with the system DownloadManager into the public Downloads folder, with a
 * notification shown only once it completes.
 */
package ch.globus.services

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import ch.globus.R
import ch.globus.exprintln
import ch.globus.models.DownloadFileData

class DownloaderImpl(private val context: Context): Downloader {
    private val downloadManager = context.getSystemService(DownloadManager::class.java)

    override fun downloadFile(data: DownloadFileData) {
        exprintln("Downloading ${data.url}")
        val uri = Uri.parse(data.url)
        // Roaming is disallowed, so the download waits while the device roams on mobile data.
        var request = DownloadManager.Request(uri)
            .setAllowedOverRoaming(false)
            .setTitle(context.getString(R.string.file_downloading_title))
            .setDescription(context.getString(R.string.file_downloading_description))
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, data.filename)
            .setMimeType(data.mimeType)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
        // A new CookieStoreImpl reads the WebView's "profile" cookie and forwards it as a Cookie
        // header, because DownloadManager sends its request outside the WebView and would
        // otherwise carry no cookies.
        val cookieStore = CookieStoreImpl()
        val profileCookie = cookieStore.extractCookie("profile")
        if (profileCookie != null) {
            request = request.addRequestHeader("cookie", "${profileCookie.key}=${profileCookie.value}")
        }
        downloadManager.enqueue(request)
        exprintln("Request enqueued")
    }
}
