/*
 * Tests the Connessione service against a fake backend that is started before each test and closed
 * after it. `accedi` hands tokens to the bridge and then builds the service from the start intent
 * the app issued. The service works on its own threads, so `attendi` polls for up to ten seconds.
 * Each round it can also advance Android's clock to drive heartbeats, token renewal and
 * reconnects. Backend notifications for the logged-in user become notifications on Avvisi.CANALE.
 */
package com.jalravan.felicitas

import android.app.Notification
import android.app.NotificationManager
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import stubs.SupabaseFinto

@RunWith(RobolectricTestRunner::class)
class ConnessioneTest {

    private val backend = SupabaseFinto()
    private var servizio: ServiceController<Connessione>? = null

    @Before fun su() = backend.avvia()
    @After fun giu() { servizio?.destroy(); backend.chiudi() }

    /** La pagina consegna la sessione; Android avvia il servizio chiesto. */
    private fun accedi(p: Ponte, accesso: String, rinnovo: String) {
        p.gettone(accesso, rinnovo)
        // Robolectric only records the start request, so the test builds the service from that
        // intent. The controller is kept so `giu` can destroy it.
        servizio = Robolectric.buildService(Connessione::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Il filo lavora sui suoi thread: lo si attende, per poco; [passo] fa scorrere l'orologio di Android. */
    private fun attendi(passo: Long = 0, cosa: () -> Boolean) {
        val fine = System.nanoTime() + 10_000_000_000
        // With `passo` at 0 the Android clock does not move. Real time still passes in 20 ms
        // sleeps.
        while (!cosa() && System.nanoTime() < fine) { Thread.sleep(20); ShadowSystemClock.advanceBy(Duration.ofMillis(passo)) }
        assertTrue(cosa())
    }

    private fun titoli() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == Avvisi.CANALE }.map { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun notifica(id: String, a: String, testo: String, tipo: String = "messaggio", rif: String = "") =
        JSONObject().put("id", id).put("destinatario_id", a).put("tipo", tipo).put("riferimento_id", rif).put("testo", testo)

    @Test fun unaNotificaInseritaPerLUtenteDiventaUnAvviso() {
        val p = apri().get().ponte
        val accesso = backend.gettone("u1")
        accedi(p, accesso, backend.rinnovo("u1"))
        attendi { backend.ingressi.isNotEmpty() }
        // `ingressi` records the access token used for each join. Exactly one join happened, with
        // the given token.
        assertEquals(listOf(accesso), backend.ingressi)
        // The notification for another user is ignored. The user's own one becomes a notification
        // titled with its text.
        backend.inserisci(notifica("n1", "u2", "Per un altro"))
        backend.inserisci(notifica("n2", "u1", "Anna: pace e bene", rif = "conv9"))
        attendi { titoli().isNotEmpty() }
        assertEquals(listOf("Anna: pace e bene"), titoli())

        // The clock moves 1000 ms per round until the backend has seen at least one heartbeat.
        attendi(1000) { backend.battiti > 0 }

        assertEquals(accesso, JSONObject(p.sessione()).getString("access_token"))
        // `filoVia` empties the stored session and stops the service.
        p.filoVia()
        assertEquals("", p.sessione())
        assertEquals(Connessione::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun unGettoneScadutoSiRinnovaPrimaDelFilo() {
        val p = apri().get().ponte
        val rinnovo = backend.rinnovo("u1")
        // The access token given here is already expired. The join uses a renewed token, and the
        // stored refresh token changes too.
        accedi(p, backend.gettone("u1", -10), rinnovo)
        attendi { backend.ingressi.isNotEmpty() }
        val s = JSONObject(p.sessione())
        assertEquals(listOf(s.getString("access_token")), backend.ingressi)
        assertNotEquals(rinnovo, s.getString("refresh_token"))
    }

    @Test fun unGettoneCheScadrebbePrimaDelProssimoControlloSiRinnova() {
        val p = apri().get().ponte
        val accesso = backend.gettone("u1", 600)
        accedi(p, accesso, backend.rinnovo("u1"))
        // The clock moves 25,000 ms per round until 120 heartbeats have arrived. By then the
        // stored access token must have been replaced.
        attendi(25_000) { backend.battiti >= 120 }
        attendi { JSONObject(p.sessione()).getString("access_token") != accesso }
    }

    @Test fun senzaTestoLAvvisoSiFaDallOrmaODallaPersona() {
        // With an empty text the title comes from elsewhere. A message in an orma uses the orma's
        // title, or the trimmed first line of its content when the title is empty. A closed orma
        // uses its title, and an accepted invite uses the person's name. The unknown type produces
        // nothing, so only three titles appear.
        backend.orme += JSONObject().put("id", "o1").put("titolo", "").put("contenuto", "  Salita al monte\naltro")
        backend.orme += JSONObject().put("id", "o2").put("titolo", "Veglia").put("contenuto", "")
        backend.persone += JSONObject().put("id", "p1").put("nome", "Chiara")
        accedi(apri().get().ponte, backend.gettone("u1"), backend.rinnovo("u1"))
        attendi { backend.ingressi.isNotEmpty() }
        backend.inserisci(notifica("n1", "u1", "", rif = "o1"))
        backend.inserisci(notifica("n2", "u1", "", "orma_chiusa", "o2"))
        backend.inserisci(notifica("n3", "u1", "", "invito_accettato", "p1"))
        backend.inserisci(notifica("n4", "u1", "", "ignoto", "p1"))
        attendi { titoli().size == 3 }
        assertEquals(setOf("Nuovo messaggio in Salita al monte", "Orma compiuta: Veglia", "Chiara ha accettato il tuo invito"), titoli().toSet())
    }

    @Test fun ilFiloCadutoSiRiannoda() {
        accedi(apri().get().ponte, backend.gettone("u1"), backend.rinnovo("u1"))
        attendi { backend.ingressi.isNotEmpty() }
        // After the backend drops the connection, the service joins again and still delivers new
        // notifications.
        backend.spezza()
        attendi(1000) { backend.ingressi.size == 2 }
        backend.inserisci(notifica("n1", "u1", "Di nuovo qui"))
        attendi { titoli().isNotEmpty() }
        assertEquals(listOf("Di nuovo qui"), titoli())
    }
}
