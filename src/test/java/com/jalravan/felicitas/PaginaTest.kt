/*
 * Tests MainActivity's WebView behaviour with the app's package instrumented. It covers which
 * links open which page, the cover and biometric gate, a reload after a long pause, which
 * navigations stay inside, and how page permission requests map to Android permissions. It also
 * covers the file chooser with camera capture through ScattiProvider. `link` builds a browsable
 * VIEW intent, `richiesta` builds a main-frame request with a gesture, and `Richiesta` records
 * whether a WebView permission request was granted or denied.
 */
package com.jalravan.felicitas

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.jalravan.felicitas"])
class PaginaTest {

    /**
     * CATEGORY_BROWSABLE is needed for resolveActivity to match the manifest's link filters.
     */
    private fun link(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse(u)).addCategory(Intent.CATEGORY_BROWSABLE)
    private fun richiesta(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * `grant` keeps the granted resources in `data`, and `deny` sets `negata`, so each test can
     * tell which outcome happened.
     */
    private class Richiesta(private val r: Array<String>) : PermissionRequest() {
        var data: Array<String>? = null; var negata = false
        override fun getOrigin() = Uri.parse(MainActivity.BASE)
        override fun getResources() = r
        override fun grant(resources: Array<String>) { data = resources }
        override fun deny() { negata = true }
    }
    @Test fun iLinkApronoLaPaginaGiusta() {
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link("https://backend.example/x"), 0)!!.activityInfo.name)
        assertNull(app.packageManager.resolveActivity(link("https://altrove.example/x"), 0))
        // Links on one host are turned into index.html with the query re-encoded: the space
        // becomes %20, the slash %2F and "è" %C3%A8. Links on the other site load as they are. An
        // unmatched subdomain falls back to the home page with a fresh `avvio`.
        assertEquals(MainActivity.BASE + "index.html?c=ab%20cd%2F%C3%A8",
            apri(link("https://backend.example/invito?c=ab%20cd/è")).get().url)
        assertEquals("https://portal.example/orma/7?x=1", apri(link("https://portal.example/orma/7?x=1")).get().url)
        assertTrue(apri(link("https://cdn.portal.example/x")).get().url.startsWith(MainActivity.CASA + "?avvio="))
        val c = apri()
        // A link delivered to the running activity is loaded directly.
        c.newIntent(link("https://app.portal.example/nuovo"))
        assertEquals("https://app.portal.example/nuovo", c.get().url)
    }

    @Test fun ilCancelloCopreFinoAlloSblocco() {
        val c = apri()
        val a = c.get()
        shadowOf(a.mainLooper).idle()
        assertEquals(View.VISIBLE, a.velo.visibility)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(a.mainLooper).idle()
        assertEquals(View.GONE, a.velo.visibility)
        // Oltre 5 minuti fuori il cancello si richiude; un errore manda l'app dietro.
        c.pause().stop()
        // After stopping, six minutes away is past the five-minute limit, so the cover is back on
        // resume.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        c.restart().resume()
        assertEquals(View.VISIBLE, a.velo.visibility)
        // Cancelling the prompt moves the task to the back and leaves the cover up.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "annullato")
        shadowOf(a.mainLooper).idle()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertEquals(View.VISIBLE, a.velo.visibility)
    }

    @Test fun senzaBloccoLaPaginaSiVedeSubito() {
        // With no biometrics and no secure lock there is no gate, and the cover drops at once.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val a = apri().get()
        shadowOf(a.mainLooper).idle()
        assertEquals(View.GONE, a.velo.visibility)
    }

    @Test fun suAndroid10IlPinSenzaImprontaFaDaCancello() {
        // On SDK 29 the device PIN alone is enough to raise the gate.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val a = apri().get()
        shadowOf(a.mainLooper).idle()
        assertEquals(View.VISIBLE, a.velo.visibility)
    }

    @Test fun dopoUnLungoRiposoLaPaginaRinasceFresca() {
        val c = apri()
        val a = c.get()
        // The URL has a repeated "a", an old `avvio` and a "b" holding an encoded space.
        a.web.loadUrl("https://pages.example/x.html?a=1&avvio=5&b=%20&a=2")
        a.guida.onPageFinished(a.web, a.url)
        c.pause().stop()
        // After 16 minutes away, the restart reloads the same path. It keeps the other parameters
        // in order, "a" twice, and "b" decoded to a space. `avvio` is replaced by a new time and
        // moved to the end.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16))
        val ora = ShadowSystem.currentTimeMillis()
        c.restart()
        val u = Uri.parse(a.url)
        assertEquals("/x.html", u.path)
        assertEquals(listOf("a", "b", "avvio"), u.queryParameterNames.toList())
        assertEquals(listOf("1", "2"), u.getQueryParameters("a"))
        assertEquals(" ", u.getQueryParameter("b"))
        assertTrue(u.getQueryParameter("avvio")!!.toLong() >= ora)
        // Una condivisione durante la ricarica aspetta la pagina nuova.
        a.web.evaluateJavascript("", null)
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("condiviso", true))
        assertEquals("", shadowOf(a.web).lastEvaluatedJavascript)
        a.guida.onPageFinished(a.web, a.url)
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("felicitas-condiviso"))
    }

    @Test fun laNavigazioneRestaDentroOEsce() {
        val a = apri().get()
        // A subdomain of the site stays in the WebView. Other hosts, a subdomain of the other
        // site, tel and mailto are handed to an outside VIEW activity.
        assertFalse(a.guida.shouldOverrideUrlLoading(a.web, richiesta("https://www.portal.example/a")))
        for (u in listOf("https://altrove.example/b", "https://cdn.pages.example/c", "tel:+39061234", "mailto:a@b.example")) {
            assertTrue(a.guida.shouldOverrideUrlLoading(a.web, richiesta(u)))
            val fuori = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to u, fuori.action to fuori.dataString)
        }
        // A download opens the file's URL in an outside activity.
        shadowOf(a.web).downloadListener.onDownloadStart("https://pages.example/f.pdf", "", "", "application/pdf", 1)
        assertEquals("https://pages.example/f.pdf", shadowOf(a).nextStartedActivity.dataString)
        shadowOf(a.web).setCanGoBack(true)
        // Back moves through the WebView's history when it can. Otherwise it finishes the
        // activity.
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun iPermessiDellaPagina() {
        val a = apri().get()
        val av = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Audio and video map to RECORD_AUDIO and CAMERA. A partial grant denies the whole
        // request. The next request asks only for the camera, and once both are held the request
        // is granted without asking. A MIDI sysex request is denied outright.
        val r1 = Richiesta(av).also { a.cornice.onPermissionRequest(it) }
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
            shadowOf(a).lastRequestedPermission.requestedPermissions)
        rispondi(a, true, false)
        assertTrue(r1.negata)
        val r2 = Richiesta(av).also { a.cornice.onPermissionRequest(it) }
        rispondi(a, true)   // manca ormai solo la camera
        assertArrayEquals(av, r2.data)
        assertArrayEquals(av, Richiesta(av).also { a.cornice.onPermissionRequest(it) }.data)
        assertTrue(Richiesta(arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX)).also { a.cornice.onPermissionRequest(it) }.negata)

        val dati = mutableListOf<Boolean>()
        // The callback is never told to remember the answer. Denying both location permissions
        // refuses, and granting one of the two allows. The third prompt is allowed without a
        // dialog.
        val cb = GeolocationPermissions.Callback { o, si, ricorda -> assertFalse(ricorda); assertEquals("https://pages.example", o); dati += si }
        a.cornice.onGeolocationPermissionsShowPrompt("https://pages.example", cb)
        rispondi(a, false, false)
        a.cornice.onGeolocationPermissionsShowPrompt("https://pages.example", cb)
        rispondi(a, false, true)
        a.cornice.onGeolocationPermissionsShowPrompt("https://pages.example", cb)
        assertEquals(listOf(false, true, true), dati)

        // `chiediNotifiche` asks for POST_NOTIFICATIONS alone.
        a.chiediNotifiche()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun laSceltaDeiFileEIlNuovoScatto() {
        val a = apri().get()
        val risposte = mutableListOf<List<Uri>?>()
        val cb = android.webkit.ValueCallback<Array<Uri>?> { risposte += it?.toList() }
        fun scegli(camera: Boolean): Intent {
            a.cornice.onShowFileChooser(a.web, cb, Parametri)
            // The camera answer is given only when the last request was for the camera alone.
            if (shadowOf(a).lastRequestedPermission?.requestedPermissions?.single() == Manifest.permission.CAMERA) rispondi(a, camera)
            return shadowOf(a).nextStartedActivityForResult.intent
        }
        // Senza camera: annullata, vuota, un file, piu' file.
        val uno = Uri.parse("content://altro/1"); val due = Uri.parse("content://altro/2")
        shadowOf(a).receiveResult(scegli(false), Activity.RESULT_CANCELED, null)
        shadowOf(a).receiveResult(scegli(false), Activity.RESULT_OK, null)
        shadowOf(a).receiveResult(scegli(false), Activity.RESULT_OK, Intent().setData(uno))
        shadowOf(a).receiveResult(scegli(false), Activity.RESULT_OK,
            Intent().setData(due).apply { clipData = ClipData.newRawUri("", uno).apply { addItem(ClipData.Item(due)) } })
        // A cancelled pick or an OK with no data gives null. A data URI gives one item. When
        // clipData is present, it gives both items without repeating the data URI.
        assertEquals(listOf(null, null, listOf(uno), listOf(uno, due)), risposte)
        // Con la camera: lo scatto va nel file di ScattiProvider.
        val scelta = scegli(true)
        assertEquals(Intent.ACTION_CHOOSER, scelta.action)
        // With the camera granted, a chooser wraps the picker and offers a capture intent as its
        // initial intent.
        val scatto = (scelta.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, scatto.action)
        val foto = scatto.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(foto)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(scelta, Activity.RESULT_OK, null)
        // An OK with no data returns the capture's output URI, after the test has written bytes
        // into it.
        assertEquals(listOf(foto), risposte.last())
    }

    @Test fun ilFileDelloScatto() {
        val r = app.contentResolver
        val foto = ScattiProvider.nuovoScatto(app)
        r.openOutputStream(foto)!!.use { it.write("jpeg!".toByteArray()) }
        assertEquals("jpeg!", r.openInputStream(foto)!!.use { String(it.readBytes()) })
        // The provider serves the photo as image/jpeg, with its last path segment as display name
        // and the 5 written bytes as size.
        assertEquals("image/jpeg", r.getType(foto))
        r.query(foto, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(foto.lastPathSegment, it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(5L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        // Encoded paths that climb out of the folder give no descriptor.
        assertNull(r.openFileDescriptor(Uri.parse("content://com.jalravan.felicitas.scatti/..%2Fcondivisi"), "r"))
        assertNull(r.openFileDescriptor(Uri.parse("content://com.jalravan.felicitas.scatti/a%2F..%2Fb"), "r"))
    }

    /**
     * These parameters ask for multiple files of any type, and `createIntent` gives a plain
     * GET_CONTENT.
     */
    private object Parametri : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
