/*
 * Tests the share path. Another app sends text or streams, and CondividiActivity stores each one
 * in files/condivisi with a ".meta" JSON beside it. It then finishes and starts MainActivity with
 * "condiviso" set. The page learns of new items through a "felicitas-condiviso" JavaScript event.
 * Through the bridge it lists them, reads them as Base64 and removes them. Stream names come from
 * the AltraApp provider registered under "altra.app" before each test. Stream bytes come from
 * streams registered on the shadow content resolver.
 */
package com.jalravan.felicitas

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CondivisiTest {

    private val cartella get() = File(app.filesDir, "condivisi")

    /** Un file di un'altra app, col suo nome, servito dal content resolver. */
    private fun altrui(n: Int, byte: ByteArray): Uri {
        // The number is the last path segment, so AltraApp names this file "foto<n>.png".
        val u = Uri.parse("content://altra.app/file/$n")
        shadowOf(app.contentResolver).registerInputStream(u, byte.inputStream())
        return u
    }

    /** L'altra app dice il nome dei suoi file. */
    class AltraApp : ContentProvider() {
        override fun onCreate() = true
        /**
         * Whatever the projection or selection, the provider answers one row whose display name is
         * built from the URI's last segment.
         */
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("foto${u.lastPathSegment}.png")) }
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
    }

    @Before fun altraApp() { Robolectric.setupContentProvider(AltraApp::class.java, "altra.app") }

    /** La condivisione come la manda un'altra app; torna l'intent con cui si apre MainActivity. */
    private fun condividi(i: Intent): Intent {
        // Resolving through the package manager checks that the manifest's filters send this share
        // to CondividiActivity.
        assertEquals(CondividiActivity::class.java.name, app.packageManager.resolveActivity(i, 0)!!.activityInfo.name)
        val c = Robolectric.buildActivity(CondividiActivity::class.java, i).setup()
        // The activity finishes during setup. The activity it started is the one the caller gets
        // back.
        assertTrue(c.get().isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    private fun elenco(p: Ponte) = JSONArray(p.condivisiElenco()).let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test fun testoFileEFileSiCondividonoELaPaginaLiLegge() {
        val aperta = condividi(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "città").putExtra(Intent.EXTRA_SUBJECT, "oggetto"))
        assertEquals(MainActivity::class.java.name, aperta.component!!.className)
        assertTrue(aperta.getBooleanExtra("condiviso", false))
        condividi(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, altrui(1, byteArrayOf(0, 1, 2, -1))))
        condividi(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            arrayListOf(altrui(2, byteArrayOf(7)), altrui(3, byteArrayOf(8, 9)))))

        // A freddo la pagina riceve l'evento quando ha finito di caricarsi, e una volta sola.
        val a = apri(aperta).get()
        // On a cold start nothing is evaluated until the page reports it has finished loading.
        assertEquals(null, shadowOf(a.web).lastEvaluatedJavascript)
        a.guida.onPageFinished(a.web, a.url)
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("felicitas-condiviso"))
        // Setting the last script to "0" lets the next assertion show that a second page finish
        // does not send the event again.
        a.web.evaluateJavascript("0", null)
        a.guida.onPageFinished(a.web, a.url)
        assertEquals("0", shadowOf(a.web).lastEvaluatedJavascript)

        val voci = elenco(a.ponte)
        assertEquals(listOf("text/plain", "image/png", "image/*", "image/*"), voci.map { it.getString("tipo") })
        assertEquals(listOf("oggetto", "foto1.png", "foto2.png", "foto3.png"), voci.map { it.getString("nome") })
        // "città" is 6 bytes in UTF-8 because "à" takes two. The streams hold 4, 1 and 2 bytes.
        assertEquals(listOf(6L, 4L, 1L, 2L), voci.map { it.getLong("byte") })
        assertTrue(voci.all { it.getLong("quando") > 0 })
        assertEquals("città", String(Base64.decode(a.ponte.condivisiLeggi(voci[0].getString("id")), 0)))
        assertEquals(byteArrayOf(0, 1, 2, -1).toList(), Base64.decode(a.ponte.condivisiLeggi(voci[1].getString("id")), 0).toList())
        // An unknown id reads as an empty string.
        assertEquals("", a.ponte.condivisiLeggi("nessuno"))
        a.ponte.condivisiTogli(voci[1].getString("id"))
        assertEquals(listOf(voci[0], voci[2], voci[3]).map { it.toString() }, elenco(a.ponte).map { it.toString() })
        assertFalse(File(cartella, voci[1].getString("id")).exists())
    }

    @Test fun conLaPaginaGiaCaricataLEventoArrivaSubito() {
        val c = apri()
        c.get().guida.onPageFinished(c.get().web, c.get().url)
        // With the page already loaded, the share intent is delivered to the running activity and
        // the event is sent at once.
        condividi(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ciao")).also { c.newIntent(it) }
        assertTrue(shadowOf(c.get().web).lastEvaluatedJavascript.contains("felicitas-condiviso"))
    }

    @Test fun unFlussoVinceSulTestoEQuelloIlleggibileNonLasciaNulla() {
        condividi(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "testo").putExtra(Intent.EXTRA_STREAM, altrui(4, byteArrayOf(4))))
        // When both text and a stream arrive, only the stream is kept, and its meta records the
        // stream's type and provider name.
        val meta = JSONObject(cartella.listFiles()!!.single { it.name.endsWith(".meta") }.readText())
        assertEquals("image/png" to "foto4.png", meta.getString("tipo") to meta.getString("nome"))

        val rotto = Uri.parse("content://altra.app/rotto")
        // This stream throws when opened. MainActivity is still opened with "condiviso", but the
        // folder holds only the two files of the earlier share.
        shadowOf(app.contentResolver).registerInputStreamSupplier(rotto) { throw FileNotFoundException() }
        val aperta = condividi(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, rotto))
        assertTrue(aperta.getBooleanExtra("condiviso", false))
        assertEquals(2, cartella.list()!!.size)
    }

    @Test fun gliIdCheRisalgonoSonoRifiutati() {
        File(app.filesDir, "segreto").writeText("no")
        cartella.mkdirs()
        val p = Ponte(apri().get())
        // Ids that climb out of the folder read as empty, and removing them deletes nothing
        // outside it.
        for (id in listOf("../segreto", "a/../../segreto", "..")) {
            assertEquals("", p.condivisiLeggi(id))
            p.condivisiTogli(id)
        }
        assertTrue(File(app.filesDir, "segreto").exists())
        // A ".meta" file in the folder is not served as shared content.
        assertEquals("", p.condivisiLeggi("a.meta".also { File(cartella, it).writeText("{}") }))
    }
}
