package com.jalravan.felicitas

import android.content.Intent
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface

/**
 * Il ponte fra la pagina e l'Android: le funzioni che la pagina può
 * chiamare per i condivisi, i promemoria, il calendario, il filo e gli
 * avvisi.
 */
@Suppress("unused")
class Ponte(private val attivita: MainActivity) {

    /**
     * The page can compare this with VERSIONE to know which bridge it is talking to.
     */
    @JavascriptInterface fun versione(): String = VERSIONE

    @JavascriptInterface fun condivisiElenco(): String =
        Condivisi.elenco(attivita).toString()

    /** Il contenuto del condiviso in Base64, o vuoto se non c'è. */
    @JavascriptInterface fun condivisiLeggi(id: String): String {
        val f = Condivisi.leggi(attivita, id) ?: return ""
        // NO_WRAP keeps the Base64 on one line for the page. A missing file gives an empty string,
        // not an error.
        return Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
    }

    @JavascriptInterface fun condivisiTogli(id: String) {
        Condivisi.togli(attivita, id)
    }

    /** Un orario non numerico viene ignorato. */
    @JavascriptInterface fun promemoria(id: String, titolo: String, quandoMs: String) {
        // A non-numeric time returns silently, with nothing stored or scheduled.
        val quando = quandoMs.toLongOrNull() ?: return
        // Bridge calls arrive off the UI thread, so the permission request is posted there.
        // Scheduling goes ahead without waiting for the answer.
        attivita.runOnUiThread { attivita.chiediNotifiche() }
        Promemoria.programma(attivita, id, titolo, quando)
    }

    @JavascriptInterface fun promemoriaTogli(id: String) {
        Promemoria.togli(attivita, id)
    }

    /** Le voci dell'agenda passano al calendario dell'Android. */
    @JavascriptInterface fun calendario(voci: String) {
        attivita.scriviCalendario(voci)
    }

    @JavascriptInterface fun calendarioAttivo(): Boolean =
        attivita.calendarioConcesso()

    /** Il gettone d'accesso e quello di rinnovo per il filo. */
    @JavascriptInterface fun gettone(accesso: String, rinnovo: String) {
        Connessione.gettone(attivita, accesso, rinnovo)
    }

    @JavascriptInterface fun sessione(): String = Connessione.sessione(attivita)

    /** Il filo via, a voce della pagina. */
    @JavascriptInterface fun filoVia() {
        Connessione.ferma(attivita)
    }

    /** L'avviso di un'orma: chi scrive, il testo e quanti messaggi porta. */
    @JavascriptInterface fun avviso(ormaId: String, orma: String, chi: String, testo: String, quanti: Int) {
        Avvisi.mostra(attivita, ormaId, orma, chi, testo, quanti)
    }

    /** Gli avvisi letti fino a questa orma. */
    @JavascriptInterface fun letti(ormaId: String) {
        Avvisi.letti(attivita, ormaId)
    }

    /**
     * Apre la schermata delle notifiche di questa app nelle impostazioni
     * del telefono.
     */
    @JavascriptInterface fun notifiche() {
        // Starting an activity must happen on the UI thread, not on the bridge thread.
        attivita.runOnUiThread {
            attivita.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, attivita.packageName)
            )
        }
    }

    companion object {
        // Anno.Mese.Giorno con una lettera
        const val VERSIONE = "2026.10.01c"
    }
}
