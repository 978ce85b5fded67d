/*
 * Saves a byte array under the app cache and opens it through a FileProvider content Uri: the Uri
 * is built, any old file with that name is removed, the bytes are written through the content
 * resolver, and then showFile starts a view intent that grants read access. Failures end in a log
 * line.
 */
package ch.globus.services

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import ch.globus.exprintln
import java.io.File

class FileManagerImpl () : FileManager {
    override fun savePrivateFileAndOpenIt(context : Context, data : ByteArray, fileName : String, mimeType : String) {
        // All saves share this folder, so a later save with the same fileName replaces the earlier
        // file.
        val directory =
            File(
                context.cacheDir,
                "internal_downloads"
            )
        try {
            if (!directory.isDirectory) {
                directory.mkdirs()
            }

            val file = File(directory, fileName)
            // The authority must match a FileProvider declared as packageName plus .fileprovider
            // whose paths cover this folder; otherwise getUriForFile throws and the outer catch
            // logs.
            val fileUri = FileProvider.getUriForFile(
                context,
                context.applicationInfo.packageName + ".fileprovider",
                file
            )

            if (fileUri == null) {
                exprintln("Couldn't get uri for $file")
            }

            if (file.exists()) {
                file.delete()
            }

            context.contentResolver.openOutputStream(fileUri)?.use {
                it.write(data)
                it.flush()
            }

            showFile(context, fileUri!!, mimeType)

        } catch (e: Exception) {
            exprintln("Failed saving and opening file $fileName to $directory")
        }
    }

    private fun showFile(context : Context, uri : Uri, mimeType : String) {

        val data = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            context.startActivity(data)
        } catch (ex : ActivityNotFoundException) {
            context.startActivity(Intent.createChooser(data, "Open File"))
        } catch (ex : Exception) {
            exprintln("Failed opening internal file: ${ex.message}")
        }
    }
}
