/*
 * Robolectric tests for reminders set through the bridge from apri(). They check that scheduling
 * arms an alarm and cancelling removes it, and that a fired alarm posts a notification and clears
 * its stored entry. They also check that bad or past times are rejected and that a boot broadcast
 * re-arms stored reminders.
 */
package com.jalravan.felicitas

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromemoriaTest {

    /**
     * Custom getters, so each access fetches the shadow or preferences afresh.
     */
    private val sveglie get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifiche get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val deposito get() = app.getSharedPreferences("promemoria", Context.MODE_PRIVATE)

    @Test fun ilPromemoriaDellaPaginaSuonaAlSuoTempoEPoiSiDimentica() {
        val p = apri().get().ponte
        // One hour ahead, in epoch milliseconds.
        val quando = System.currentTimeMillis() + 3_600_000
        p.promemoria("p1", "Vespri", "$quando")
        // A second reminder is set and then removed, so single() proves that removal also cancels
        // its alarm.
        p.promemoria("p2", "Annullato", "${quando + 1}")
        p.promemoriaTogli("p2")
        val sveglia = sveglie.scheduledAlarms.single()
        assertEquals(quando, sveglia.triggerAtTime)
        sveglia.operation!!.send()
        // Idling the main looper runs the receiver before the assertions.
        shadowOf(app.mainLooper).idle()

        val n = notifiche.allNotifications.single()
        assertEquals(Promemoria.CANALE, n.channelId)
        assertEquals("Vespri", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // Firing must also delete the reminder from the "promemoria" store.
        assertTrue(deposito.all.isEmpty())
    }

    @Test fun unOrarioNonNumericoOPassatoNonProgrammaNulla() {
        val p = apri().get().ponte
        // One second in the past.
        p.promemoria("a", "Ieri", "${System.currentTimeMillis() - 1000}")
        p.promemoria("b", "Domani", "domani")
        assertTrue(sveglie.scheduledAlarms.isEmpty())
        assertTrue(deposito.all.isEmpty())
    }

    @Test fun alRiavvioSiRiaccendonoIFuturiESiScartanoIPassati() {
        val futuro = System.currentTimeMillis() + 60_000
        // Entries are JSON with titolo and quando; 1000L is a time long past.
        deposito.edit()
            .putString("futuro", JSONObject().put("titolo", "Lodi").put("quando", futuro).toString())
            .putString("passato", JSONObject().put("titolo", "Compieta").put("quando", 1000L).toString())
            .commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()
        assertEquals(futuro, sveglie.scheduledAlarms.single().triggerAtTime)
        assertEquals(setOf("futuro"), deposito.all.keys)
        assertNull(notifiche.allNotifications.firstOrNull())
    }
}
