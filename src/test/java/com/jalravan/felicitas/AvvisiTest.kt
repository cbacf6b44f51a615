/*
 * Tests per-conversation notifications. Each reference string maps to one notification posted
 * under the reference's hashCode, and a running count is kept in the "avvisi" preferences. The
 * steps run in order: posting, dismissing through deleteIntent, and marking read through the
 * bridge. Each step checks the count that the previous one left behind.
 */
package com.jalravan.felicitas

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvvisiTest {

    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * The lookup uses id.hashCode() as the notification id, which is the id the test expects
     * Avvisi to post under.
     */
    private fun n(id: String): Notification? = shadowOf(nm).getNotification(id.hashCode())
    private fun Notification.testi() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT).map { extras.getCharSequence(it)?.toString() }

    @Test fun unaNotificaPerConversazioneColSuoConteggio() {
        val p = apri().get().ponte
        Avvisi.avvisa(app, "conv", "Anna: ciao")
        // A blank text does not count. After four calls, two of them for "conv" with real text,
        // "conv" shows 2 and there are only two notifications.
        Avvisi.avvisa(app, "conv", "  ")
        Avvisi.avvisa(app, "altra", "Marco: salve")
        Avvisi.avvisa(app, "conv", "Anna: ci sei?")
        assertEquals(2, shadowOf(nm).allNotifications.size)
        val c = n("conv")!!
        assertEquals(Avvisi.CANALE to 2, c.channelId to c.number)
        assertEquals("Anna: ci sei?", c.extras.getString(Notification.EXTRA_TITLE))
        // The version shown on a locked screen carries only the app name, not the message.
        assertEquals("Felicitas Mundi", c.publicVersion.extras.getString(Notification.EXTRA_TITLE))   // schermo bloccato
        assertEquals(MainActivity::class.java.name, shadowOf(c.contentIntent).savedIntent.component!!.className)

        // Chiusa senza aprirla: il conteggio riparte.
        c.deleteIntent.send()
        // The delete intent reaches its receiver only once the main looper is drained. After that
        // the next message for "conv" starts again from 1.
        shadowOf(app.mainLooper).idle()
        Avvisi.avvisa(app, "conv", "Anna: eccomi")
        assertEquals(1, n("conv")!!.number)

        // Letta dalla pagina: la notifica se ne va, e il conteggio con lei.
        p.letti("altra")
        assertEquals(null, n("altra"))
        // Reading "altra" removes both its notification and its preference key. A blank reference
        // on the next call changes nothing.
        assertTrue(app.getSharedPreferences("avvisi", Context.MODE_PRIVATE).all.keys == setOf("conv"))
        p.letti(" ")
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test fun lAvvisoDiUnOrma() {
        val p = apri().get().ponte
        p.avviso("o1", "Pellegrinaggio", "Anna", "Partiamo alle 7", 1)
        assertEquals(listOf("Anna", "Partiamo alle 7", "Pellegrinaggio"), n("o1")!!.testi())
        assertEquals(Avvisi.CANALE, n("o1")!!.channelId)
        p.avviso("o1", "Pellegrinaggio", "Anna", "Portate l'acqua", 3)
        // At a count of 3 the layout changes. The orma title becomes the title, a "3 messaggi
        // nuovi" summary becomes the text, and the sender moves to the subtext. At a count of 1
        // the sender was the title and the orma title was the subtext.
        assertEquals(listOf("Pellegrinaggio", "3 messaggi nuovi", "Anna"), n("o1")!!.testi())
        assertEquals(3, n("o1")!!.number)
        p.letti("o1")
        assertEquals(null, n("o1"))
    }

    @Test fun leImpostazioniDelleNotifiche() {
        val a = apri().get()
        a.ponte.notifiche()
        shadowOf(a.mainLooper).idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.action)
        assertEquals(app.packageName, i.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
