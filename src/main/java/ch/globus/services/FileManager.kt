/*
 * Contract for storing bytes privately and opening them in a viewer.
 */
package ch.globus.services

import android.content.Context

interface FileManager {
    fun savePrivateFileAndOpenIt(context : Context, data : ByteArray, fileName : String, mimeType : String)
}
