/*
 * Exposes files in a "scatti" folder under the app cache through content URIs, read or written
 * through file descriptors. nuovoScatto creates an empty file and returns its URI, and openFile
 * and query map that URI back to the same file through the shared file() helper. insert, update
 * and delete change nothing.
 */
package com.jalravan.felicitas

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File

/**
 * Dà alla fotocamera i file degli scatti, uno per nome, dalla cartella
 * "scatti" nella cache dell'app.
 */
class ScattiProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    /**
     * The caller's mode string, such as "r" or "w", goes through parseMode, so the caller picks
     * read or write access.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val f = file(context!!, uri) ?: return null
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri) = "image/jpeg"

    // Nome e misura del file, per chi li chiede.
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        val f = file(context!!, uri)
        val cols = projection ?: arrayOf(
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        )
        val c = MatrixCursor(cols)
        // A rejected name or a missing file yields an empty cursor, not null, and any requested
        // column other than name and size gets null.
        if (f != null && f.exists())
            c.addRow(cols.map { when (it) {
                OpenableColumns.DISPLAY_NAME -> f.name
                OpenableColumns.SIZE -> f.length()
                else -> null
            }}.toTypedArray())
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private const val AUTORITA = "com.jalravan.felicitas.scatti"

        /** Crea il file vuoto per un nuovo scatto e ne dà l'indirizzo. */
        fun nuovoScatto(ctx: Context): Uri {
            // The name comes from the clock in milliseconds, and createNewFile leaves an existing
            // file with that name untouched.
            val nome = "scatto_${System.currentTimeMillis()}.jpg"
            File(cartella(ctx), nome).createNewFile()
            return Uri.parse("content://$AUTORITA/$nome")
        }

        private fun cartella(ctx: Context) =
            File(ctx.cacheDir, "scatti").apply { mkdirs() }

        private fun file(ctx: Context, uri: Uri): File? {
            // Only the last path segment counts, and the file need not exist yet.
            val nome = uri.lastPathSegment ?: return null
            // niente risalite: solo file dentro la cartella degli scatti
            if (nome.contains('/') || nome.contains("..")) return null
            return File(cartella(ctx), nome)
        }
    }
}
