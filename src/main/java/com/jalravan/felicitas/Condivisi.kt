package com.jalravan.felicitas

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Il guardaroba locale dei contenuti condivisi verso l'app.
 *
 * Testi e flussi ricevuti vengono riposti nella cartella privata dell'app
 * (condivisi/).
 *
 * Due file per contenuto: il corpo nella cartella condivisi/ (un nome fatto di
 * tempo e contatore) e, accanto, un foglietto .meta in JSON con id, tipo, nome,
 * byte e quando.
 */
object Condivisi {

  private fun cartella(ctx: Context): File =
    File(ctx.filesDir, "condivisi").also { it.mkdirs() }

  private var progressivo = 0

  /** Un nome nuovo: tempo corrente e piccolo contatore. */
  @Synchronized
  private fun nuovoId(): String {
    // The counter keeps apart ids created in the same millisecond.
    progressivo++
    return "${System.currentTimeMillis()}_$progressivo"
  }

  /** Condivide un testo: nel guardaroba, con il suo oggetto come nome. */
  fun salvaTesto(ctx: Context, testo: String, oggetto: String?) {
    val id = nuovoId()
    File(cartella(ctx), id).writeText(testo)
    // Size in UTF-8 bytes: "è" counts as 2.
    scriviMeta(ctx, id, "text/plain", oggetto ?: "", testo.toByteArray().size.toLong())
  }

  /** Condivide un flusso: lo ricopia dall'uri nel guardaroba,
   *  col tipo dichiarato (o quello dell'uri, o "application/octet-stream"). */
  fun salvaFlusso(ctx: Context, uri: Uri, tipo: String?) {
    val id = nuovoId()
    val file = File(cartella(ctx), id)
    var nomeOrig = ""
    try {
      ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (i >= 0 && c.moveToFirst()) nomeOrig = c.getString(i) ?: ""
      }
    } catch (_: Exception) { }
    val flusso = ctx.contentResolver.openInputStream(uri)
    if (flusso == null) {
      Log.w("Felicitas", "flusso non apribile: $uri")
      // No file has been created yet, so nothing is left behind.
      return
    }
    // The body is written before its .meta, and elenco lists only .meta files, so a copy that
    // throws midway leaves a body that is never listed.
    flusso.use { inS -> file.outputStream().use { outS -> inS.copyTo(outS) } }
    val tipoFinale = tipo ?: ctx.contentResolver.getType(uri) ?: "application/octet-stream"
    scriviMeta(ctx, id, tipoFinale, nomeOrig, file.length())
  }

  private fun scriviMeta(ctx: Context, id: String, tipo: String, nome: String, byte: Long) {
    val meta = JSONObject()
      .put("id", id)
      .put("tipo", tipo)
      .put("nome", nome)
      .put("byte", byte)
      .put("quando", System.currentTimeMillis())
    File(cartella(ctx), "$id.meta").writeText(meta.toString())
  }

  /** L'elenco dei contenuti condivisi: una riga a testa, ordinate per nome. */
  fun elenco(ctx: Context): JSONArray {
    val arr = JSONArray()
    // Names start with the millisecond time, so name order follows arrival; within one millisecond
    // counters compare as text, so _10 sorts before _9.
    cartella(ctx).listFiles { f -> f.name.endsWith(".meta") }
      ?.sortedBy { it.name }
      ?.forEach { f ->
        try { arr.put(JSONObject(f.readText())) } catch (_: Exception) { /* ignora */ }
      }
    return arr
  }

  /** Il file di un contenuto per [id].
   *  Rifiuta ogni id con '/' o "..": niente uscite dal guardaroba. */
  fun leggi(ctx: Context, id: String): File? {
    if (id.contains('/') || id.contains("..")) return null
    val f = File(cartella(ctx), id)
    // A .meta file is never handed out as content.
    return if (f.isFile && !f.name.endsWith(".meta")) f else null
  }

  /** Elimina un contenuto: corpo e foglietto. */
  fun togli(ctx: Context, id: String) {
    if (id.contains('/') || id.contains("..")) return
    File(cartella(ctx), id).delete()
    File(cartella(ctx), "$id.meta").delete()
  }
}
