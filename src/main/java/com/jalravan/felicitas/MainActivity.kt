package com.jalravan.felicitas

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Felicitas Mundi — lo strato sottile. App Android nativa che avvolge l'app web
 * in una WebView: cancello dello sblocco, permessi della pagina, scelta dei file
 * e calendario del telefono.
 */
class MainActivity : Activity() {

    companion object {
        const val BASE = "https://pages.example/communitas-aeterna/"
        const val CASA = BASE + "accesso.html"
        const val CH_PERMESSO_WEB = 11
        const val CH_FILE = 12
        const val CH_POSIZIONE = 13
        const val CH_NOTIFICHE = 14
        const val CH_FILE_CAMERA = 15
        const val CH_CALENDARIO = 16
        /** Oltre questo tempo fermo, alla ripresa la pagina rinasce fresca. */
        const val FRESCA_MS = 15L * 60 * 1000   // 15 minuti
        /** Oltre questa assenza, al rientro il cancello si richiude. */
        const val RIENTRO_MS = 5L * 60 * 1000

        /** Domini DENTRO la communitas: restano nella WebView. */
        val DENTRO = setOf(
            "pages.example",
            "portal.example",
            "www.portal.example",
            "app.portal.example",
            "backend.example"
        )
    }

    lateinit var web: WebView
    private lateinit var velo: View
    private var scegliFile: ValueCallback<Array<Uri>?>? = null
    private var permessoWeb: PermissionRequest? = null
    private var posizioneOrigine: String? = null
    private var posizioneRisposta: GeolocationPermissions.Callback? = null
    private var scattoUri: Uri? = null
    private var calendarioInAttesa: String? = null

    /** Il cancello è già stato superato in questa sessione di app aperta. */
    private var riconosciuto = false
    /** C'è una richiesta di sblocco in volo (evita richieste doppie). */
    private var cancelloInCorso = false
    /** Quando siamo andati in background: rientrando oltre i 5 minuti si richiude. */
    private var fermoDa = 0L
    /** Una pagina ha finito di caricarsi: la UI può ricevere eventi dal JS. */
    private var paginaPronta = false
    /** Una condivisione è arrivata prima che la pagina fosse pronta a riceverla. */
    private var condivisoDaSegnalare = false

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Avvisi.canale(this)    // il canale delle notifiche, subito
        Connessione.avvia(this)

        val radice = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0A0C1A"))
            fitsSystemWindows = true
        }

        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0A0C1A"))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.setGeolocationEnabled(true)
            // Marchio dentro lo user-agent: la pagina può sapere d'essere dentro l'app.
            settings.userAgentString = settings.userAgentString + " FelicitasApp/2026.10.01c"
            CookieManager.getInstance().setAcceptCookie(true)
            addJavascriptInterface(Ponte(this@MainActivity), "FelicitasApp")
            webViewClient = Guida()
            webChromeClient = Cornice()
            // Cio' che non si naviga ma si scarica va all'app che sa aprirlo.
            setDownloadListener { url, _, _, _, _ ->
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                catch (_: ActivityNotFoundException) { /* nessun lettore: pazienza */ }
            }
        }

        // Velo scuro sopra la pagina finche' il cancello non e' superato.
        velo = View(this).apply { setBackgroundColor(Color.parseColor("#0A0C1A")) }

        // velo is added after web, so it draws on top and hides the page.
        radice.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        radice.addView(velo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(radice)
        // The page loads under the veil while the gate is still closed. apri() only uncovers it.
        web.loadUrl(destinazione(intent))

        // Apertura fredda da una condivisione: la si segnala alla pagina appena e' pronta.
        condivisoDaSegnalare = intent?.getBooleanExtra("condiviso", false) == true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the newest one.
        setIntent(intent)
        // Una condivisione si segnala alla pagina (subito o appena pronta);
        // altrimenti un intent con un URL lo si carica.
        if (intent.getBooleanExtra("condiviso", false)) {
            // While a page is still loading the event is only marked, and onPageFinished
            // dispatches it.
            if (paginaPronta) segnalaCondiviso() else condivisoDaSegnalare = true
        } else if (intent.data != null) { paginaPronta = false; web.loadUrl(destinazione(intent)) }
    }

    /**
     * Ricarica FRESCA di una pagina: stessi parametri ma con un nuovo segnaposto
     * ?avvio= al posto del vecchio, cosi' il browser non la riprende dalla cache.
     */
    private fun fresca(url: String): String {
        // Repeated parameters keep all their values, and only "avvio" is dropped and added again
        // at the end. For example, "x.html?a=1&avvio=5&a=2" becomes "x.html?a=1&a=2&avvio=<current
        // millis>".
        val pezzi = Uri.parse(url)
        val costruttore = pezzi.buildUpon().clearQuery()
        for (nome in pezzi.queryParameterNames) {
            if (nome == "avvio") continue
            for (valore in pezzi.getQueryParameters(nome)) {
                costruttore.appendQueryParameter(nome, valore)
            }
        }
        costruttore.appendQueryParameter("avvio", System.currentTimeMillis().toString())
        return costruttore.build().toString()
    }

    /**
     * Da dove si parte: il link entrante, se c'e' e resta dentro la communitas;
     * altrimenti il portone (accesso.html, servito fresco grazie al segnaposto anti-cache).
     */
    private fun destinazione(intent: Intent?): String {
        val link = intent?.data
        // Un link del backend che porta un codice ?c= si apre passando per index.html.
        if (link != null && link.host == "backend.example") {
            val codice = link.getQueryParameter("c")
            // The code is percent-encoded. For example, c="ab cd" gives "index.html?c=ab%20cd".
            if (codice != null) return BASE + "index.html?c=" + Uri.encode(codice)
        }
        // The host must match an entry exactly. A host such as "cdn.portal.example" is not in the
        // set and falls back to CASA.
        if (link != null && (link.scheme == "http" || link.scheme == "https") && link.host in DENTRO) {
            return link.toString()
        }
        // The timestamp makes each cold start ask for a different URL.
        return CASA + "?avvio=" + System.currentTimeMillis()
    }

    /** Avvisa la pagina che e' arrivata una condivisione. */
    private fun segnalaCondiviso() {
        // The flag is cleared first, so later page loads in onPageFinished do not dispatch the
        // event again.
        condivisoDaSegnalare = false
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('felicitas-condiviso'))", null)
    }

    // ---- cancello del galeone: impronta, PIN o figura -----------------------

    private fun cancello() {
        // Below API 29 there is no gate, and the page is uncovered at once.
        if (Build.VERSION.SDK_INT < 29) { apri(); return }
        val bio = getSystemService(BiometricManager::class.java)
        val stato = if (Build.VERSION.SDK_INT >= 30)
            bio.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        // API 29: canAuthenticate() guarda solo l'impronta, ma anche il PIN del telefono fa da cancello.
        else if (getSystemService(KeyguardManager::class.java).isDeviceSecure) BiometricManager.BIOMETRIC_SUCCESS
        else bio.canAuthenticate()
        // With no usable biometric or screen lock, apri() runs and the gate stays open.
        if (stato != BiometricManager.BIOMETRIC_SUCCESS) { apri(); return }  // nessun cancello: la porta si apre
        // This guard stops onStart, the post in onStart and sentinella from stacking a second
        // prompt.
        if (cancelloInCorso) return
        cancelloInCorso = true
        val builder = BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.app_name))
        if (Build.VERSION.SDK_INT >= 30) {
            // API 30+: impronta/volto o PIN/sagoma del telefono, a scelta
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        } else {
            // API 29: anche il PIN del telefono fa da cancello
            builder.setDeviceCredentialAllowed(true)
        }
        builder.build().authenticate(CancellationSignal(), mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    cancelloInCorso = false; apri()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Annullato o errore: fuori dall'app, mai nella pagina
                    cancelloInCorso = false; moveTaskToBack(true)
                }
            })
        sentinella()
    }

    /**
     * Se dopo dieci secondi il cancello e' ancora appeso senza risposta, lo si
     * richiude e si riprova quando la finestra ha il fuoco; altrimenti si riattende.
     */
    private fun sentinella() {
        velo.postDelayed({
            // The chain stops once the gate is passed or the attempt is no longer pending. Without
            // focus it checks again every 10 seconds.
            if (!riconosciuto && cancelloInCorso) {
                if (hasWindowFocus()) {
                    // The flag is reset first, or the guard in cancello() would return without
                    // prompting.
                    cancelloInCorso = false
                    cancello()
                } else sentinella()
            }
        }, 10_000L)
    }

    private fun apri() {
        riconosciuto = true
        velo.visibility = View.GONE   // la pagina e' gia' sotto: si scopre
    }

    override fun onStart() {
        super.onStart()
        // Riapertura dopo lungo riposo: la pagina rinasce fresca.
        if (fermoDa > 0L && System.currentTimeMillis() - fermoDa > FRESCA_MS) {
            // La pagina che se ne va non e' piu' pronta: una condivisione aspetta la nuova.
            web.url?.let { paginaPronta = false; web.loadUrl(fresca(it)) }
        }
        if (!riconosciuto) {
            velo.visibility = View.VISIBLE     // nasconde la pagina finche' non e' chiaro chi entra
            // The prompt is posted rather than shown directly, and riconosciuto is checked again
            // because it may have changed before the post runs.
            velo.post { if (!riconosciuto) cancello() }
        } else if (fermoDa > 0L && System.currentTimeMillis() - fermoDa > RIENTRO_MS) {
            riconosciuto = false
            velo.visibility = View.VISIBLE
            cancello()
        }
    }

    override fun onStop() {
        super.onStop()
        fermoDa = System.currentTimeMillis()  // segna l'uscita: al ritorno si vede da quanto eri via
        // Clearing the flag here lets the next onStart prompt again. A prompt left pending in the
        // background would otherwise block every later cancello() call.
        cancelloInCorso = false
    }

    // ---- indietro: la freccia di casa, non la bandiera ----------------------

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    // ---- il calendario del telefono -----------------------------------------

    /** Lettura e scrittura del calendario sono concesse. */
    fun calendarioConcesso() =
        checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
        checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /** Riconcilia il calendario con le voci passate, in un thread a parte; senza permesso lo chiede e le tiene in attesa. */
    fun scriviCalendario(voci: String) {
        if (calendarioConcesso()) {
            // The reconcile runs off the main thread. A failure is only logged, and the entries
            // are lost.
            Thread {
                try {
                    Calendario.riconcilia(this, voci)
                } catch (e: Exception) {
                    Log.w("Felicitas", "calendario non scritto", e)
                }
            }.start()
        } else {
            // Only the latest entries wait for permission, and a second call before the answer
            // replaces the first.
            calendarioInAttesa = voci
            // runOnUiThread lets this method be called from any thread.
            runOnUiThread {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),
                    CH_CALENDARIO)
            }
        }
    }

    /** Chiede il permesso alle notifiche (Android 13+), se manca. */
    fun chiediNotifiche() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), CH_NOTIFICHE)
        }
    }

    // ---- permessi della WebView: microfono, camera, posizione, file ---------

    private fun mancano(permessi: List<String>) =
        permessi.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    inner class Cornice : WebChromeClient() {
        /** Microfono e camera richiesti dalla pagina: si chiedono al telefono i permessi che mancano. */
        override fun onPermissionRequest(request: PermissionRequest) {
            val chiesti = ArrayList<String>()
            for (r in request.resources) when (r) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> chiesti.add(Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> chiesti.add(Manifest.permission.CAMERA)
            }
            // A request with no microphone or camera resource is denied outright.
            if (chiesti.isEmpty()) { request.deny(); return }
            val ancora = mancano(chiesti)
            if (ancora.isEmpty()) request.grant(request.resources)
            else { permessoWeb = request; requestPermissions(ancora.toTypedArray(), CH_PERMESSO_WEB) }
        }

        /** Posizione chiesta dalla pagina: se manca ogni permesso lo si chiede al telefono. */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            val ancora = mancano(listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
            // Each entry in ancora is a permission still missing, so fewer than two means at least
            // one of fine or coarse is granted. For example, fine denied and coarse granted leaves
            // size 1, and the page gets the location. The last argument false means the choice is
            // not retained.
            if (ancora.size < 2) {
                // Un permesso (preciso o di rete) basta al browser per il consenso
                callback.invoke(origin, true, false)
            } else {
                posizioneOrigine = origin
                posizioneRisposta = callback
                requestPermissions(ancora.toTypedArray(), CH_POSIZIONE)
            }
        }

        /** Scelta file: si apre sempre, con la camera se il permesso e' concesso. */
        override fun onShowFileChooser(
            view: WebView, callback: ValueCallback<Array<Uri>?>, params: FileChooserParams
        ): Boolean {
            // Only one chooser callback is held at a time. An earlier one still unanswered is
            // closed with null before being replaced.
            scegliFile?.onReceiveValue(null)
            scegliFile = callback
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CH_FILE_CAMERA)
            } else apriScelta()
            // Returning true takes ownership of the callback. Every path must later call
            // onReceiveValue exactly once: onActivityResult, the ActivityNotFoundException branch,
            // or the replacement above.
            return true
        }
    }

    inner class Guida : WebViewClient() {
        /** Dentro la communitas si resta nella WebView; il resto va all'app che lo apre. */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // Non-web schemes never load inside the WebView. Returning true cancels the load, and
            // another app is asked to open it.
            if (url.scheme != "http" && url.scheme != "https") { fuori(url); return true }
            // Returning false lets the WebView load a host from DENTRO itself.
            if (url.host in DENTRO) return false
            fuori(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            paginaPronta = true
            if (condivisoDaSegnalare) segnalaCondiviso()
        }

        private fun fuori(uri: Uri) {
            try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            catch (e: ActivityNotFoundException) { Log.w("Felicitas", "nessuna app per $uri") }
        }
    }

    /**
     * Apre il selettore dei file (GET_CONTENT, ogni tipo); se la camera e'
     * concessa vi aggiunge lo scatto di una foto, scritta in un file nostro.
     */
    private fun apriScelta() {
        val sfoglia = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        val scelta = Intent.createChooser(sfoglia, null)
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scattoUri = ScattiProvider.nuovoScatto(this)
            val scatto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            scatto.putExtra(MediaStore.EXTRA_OUTPUT, scattoUri)
            scatto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            scelta.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(scatto))
        }
        try { startActivityForResult(scelta, CH_FILE) }
        catch (e: ActivityNotFoundException) { scegliFile?.onReceiveValue(null); scegliFile = null }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are not ours and go to the superclass.
        if (requestCode != CH_FILE) { super.onActivityResult(requestCode, resultCode, data); return }
        // The callback is cleared before it is answered, so a repeated result for CH_FILE finds
        // null and returns without answering twice.
        val callback = scegliFile ?: return
        scegliFile = null
        // On cancel, the reserved camera URI is forgotten too.
        if (resultCode != Activity.RESULT_OK) { callback.onReceiveValue(null); scattoUri = null; return }
        val uris = ArrayList<Uri>()
        val clip = data?.clipData
        val unico = data?.data
        // The order matters. clipData holds a multiple selection, data holds a single pick, and
        // when both are absent the result is taken to be the camera's, which wrote into scattoUri.
        if (clip != null) for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
        else if (unico != null) uris.add(unico)
        else scattoUri?.let { uris.add(it) }   // dalla camera: il file lo abbiamo scritto noi
        scattoUri = null
        // An empty list is sent as null, so the page sees a cancelled choice rather than an empty
        // one.
        callback.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            CH_PERMESSO_WEB -> {
                val r = permessoWeb ?: return
                permessoWeb = null
                // Every requested permission must be granted. An empty result, as from an
                // interrupted request, denies.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
                    r.grant(r.resources) else r.deny()
            }
            CH_POSIZIONE -> {   // basta un permesso concesso perche' il browser abbia la posizione
                val dato = grantResults.isNotEmpty() && grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                posizioneRisposta?.invoke(posizioneOrigine, dato, false)
                posizioneRisposta = null; posizioneOrigine = null
            }
            CH_NOTIFICHE -> { }    // il permesso c'e' o non c'e': nulla da fare
            CH_CALENDARIO -> {     // col permesso in tasca, il calendario si riconcilia all'istante
                val voci = calendarioInAttesa
                calendarioInAttesa = null
                // Both calendar permissions are checked again. If either is refused, the waiting
                // entries are dropped.
                if (voci != null && calendarioConcesso()) scriviCalendario(voci)
            }
            // The chooser opens either way, and apriScelta adds the camera only if CAMERA was
            // granted.
            CH_FILE_CAMERA -> apriScelta()   // concessa o no, la scelta si apre
        }
    }

}
