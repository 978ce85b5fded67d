/*
 * Opens a finished DownloadManager download in another app. The ID from the completion broadcast
 * is looked up, and a successful entry's local file path becomes a FileProvider content URI with
 * its recorded MIME type. That URI is launched with read access granted, or through a chooser when
 * no handler resolves.
 */
package ch.globus.services

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import ch.globus.exprintln
import java.io.File

class DownloadReceiver: BroadcastReceiver() {
    companion object {
        const val FILE_SCHEMA = "file://"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null || DownloadManager.ACTION_DOWNLOAD_COMPLETE != intent.action) {
            return
        }
        // The extra defaults to -1 when absent, so a negative ID leaves nothing to look up.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        if (downloadId < 0) {
            return
        }
        val fileInfo = getDownloadedFileUri(context, downloadId) ?: return
        // NEW_TASK is needed because a receiver context is not an Activity; the read grant lets
        // the viewer open the FileProvider URI.
        val fileIntent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(fileInfo.uri, fileInfo.mimeType)
            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(fileIntent)
        } catch (e: ActivityNotFoundException) {
            val chooserIntent = Intent.createChooser(fileIntent, "Open File")
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooserIntent)
        } catch(e: Exception) {
            exprintln("Failed opening downloaded file: ${e.message}")
        }
    }

    private fun getDownloadedFileUri(context: Context, id: Long): DownloadedFileInfo? {
        val manager = context.getSystemService(DownloadManager::class.java)
        val query = DownloadManager.Query()
        query.setFilterById(id)
        val cursor = manager.query(query)
        try {
            // Each path through the body returns or breaks, so only the first row is ever read.
            while (cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    break
                }
                val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE))
                val rawUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                if (!rawUri.startsWith(FILE_SCHEMA)) {
                    exprintln("Uri $rawUri does not start with $FILE_SCHEMA")
                    return null
                }
                val filePath = Uri.decode(rawUri.substring(FILE_SCHEMA.length))
                val file = File(filePath)
                // The authority must match the FileProvider declared for this package, and the
                // file must lie in its configured paths, or getUriForFile throws and null is
                // returned.
                val uri = FileProvider.getUriForFile(context, context.applicationInfo.packageName + ".fileprovider", file)
                return DownloadedFileInfo(uri, mimeType)
            }
        } catch (e: Exception) {
            exprintln("Failed receiving: ${e.message}")
        } finally {
            cursor.close()
        }
        return null
    }

    data class DownloadedFileInfo(val uri: Uri, val mimeType: String)
}
