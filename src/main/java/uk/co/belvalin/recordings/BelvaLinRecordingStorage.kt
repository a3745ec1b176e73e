package uk.co.belvalin.recordings

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.OpenableColumns

import androidx.core.net.toUri

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

class BelvaLinRecordingStorage(private val context: Context) {
    private val prefs = context.getSharedPreferences("belvalin_recording_storage", Context.MODE_PRIVATE)

    fun tree(): Uri? = prefs.getString("tree", null)?.toUri()
    fun setTree(uri: Uri?) { prefs.edit().putString("tree", uri?.toString()).apply() }

    /**
     * Falls back to internal storage when external app storage is unavailable.
     */
    private fun local(): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "recordings")

    private fun name(id: String): String {
        // Accepts only an id already in canonical UUID form, so the file name cannot carry path
        // characters.
        require(UUID.fromString(id).toString() == id)
        return "belvalin-$id.ts"
    }

    fun create(id: String): Pair<Uri, OutputStream> {
        tree()?.let { tree ->
            val directory = DocumentsContract.buildDocumentUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree)
            )
            val document = DocumentsContract.createDocument(
                context.contentResolver, directory, "video/mp2t", name(id)
            ) ?: error("The recording folder is unavailable.")
            // If the stream cannot be opened, the empty document is removed before the failure is
            // rethrown.
            return try {
                document to checkNotNull(context.contentResolver.openOutputStream(document, "w"))
            } catch (caught: Exception) {
                runCatching { DocumentsContract.deleteDocument(context.contentResolver, document) }
                throw caught
            }
        }

        val directory = local()
        if (!directory.isDirectory && !directory.mkdirs()) error("Device recording storage is unavailable.")
        // Refuses to start with 64 MiB or less free on the device.
        if (StatFs(directory.path).availableBytes <= MIN_FREE_BYTES) {
            error("Free up device storage before recording.")
        }
        val file = File(directory, name(id))
        return file.toUri() to FileOutputStream(file)
    }

    /**
     * Space is checked only for device files; documents in a chosen folder always pass.
     */
    fun hasSpace(uri: Uri) =
        uri.scheme != "file" || StatFs(local().path).availableBytes > MIN_FREE_BYTES

    fun delete(entry: BelvaLinRecording): Boolean {
        // A recording with no uri has nothing to delete.
        val uri = entry.uri?.toUri() ?: return true
        if (uri.scheme == "file") {
            val file = File(requireNotNull(uri.path)).canonicalFile
            // Deletes only the expected file directly inside the recordings folder, so a stored
            // uri cannot point elsewhere.
            require(file.parentFile == local().canonicalFile && file.name == name(entry.id))
            // A file that is already gone counts as deleted.
            return !file.exists() || file.delete()
        }
        require(uri.scheme == "content")
        // Only delete a document whose name still matches the one this recording created.
        val displayName = context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { found ->
            if (found.moveToFirst()) found.getString(0) else null
        }
        // A missing or renamed document fails here instead of being deleted.
        require(displayName == name(entry.id)) { "This file is no longer the original recording." }
        return DocumentsContract.deleteDocument(context.contentResolver, uri)
    }

    companion object {
        private const val MIN_FREE_BYTES = 64L * 1024L * 1024L
    }
}
