/*
 * Tests the calendar sync against a fake calendar provider that is registered before each test.
 * The first `calendario` call asks for write and read calendar permission. Events are written only
 * after the grant, and on a background thread, which is why `attendi` polls. Events are matched by
 * sync id, so a second list updates changed entries, inserts new ones and removes absent ones.
 * Rows without a sync id are left untouched.
 */
package com.jalravan.felicitas

import android.Manifest
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CalendarioTelefono

@RunWith(RobolectricTestRunner::class)
class CalendarioTest {

    @Before fun telefono() { Robolectric.setupContentProvider(CalendarioTelefono::class.java, CalendarContract.AUTHORITY) }

    /** Gli eventi del calendario: sync id -> titolo, inizio, fine, luogo, giornata, fuso. */
    private fun eventi(): Map<String?, List<Any?>> {
        val m = HashMap<String?, List<Any?>>()
        app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._SYNC_ID, Events.TITLE, Events.DTSTART, Events.DTEND,
            Events.EVENT_LOCATION, Events.ALL_DAY, Events.EVENT_TIMEZONE, Events.CALENDAR_ID), null, null, null)!!.use {
            // Each list holds title, start, end, location, all-day flag and timezone. The calendar
            // id is queried but not kept. Rows with a null sync id all land on the single null
            // key.
            while (it.moveToNext()) m[it.getString(0)] = listOf(it.getString(1), it.getLong(2), it.getLong(3), it.getString(4), it.getInt(5), it.getString(6))
        }
        return m
    }

    /** Il calendario si scrive in un thread a parte: lo si attende, per poco. */
    private fun attendi(atteso: Map<String?, List<Any?>>) {
        // The deadline is five seconds in nanoseconds and the loop polls every 20 ms. The final
        // assert runs once more, so a timeout fails with the differing maps.
        val fine = System.nanoTime() + 5_000_000_000
        while (eventi() != atteso && System.nanoTime() < fine) Thread.sleep(20)
        assertEquals(atteso, eventi())
    }

    private val fuso = TimeZone.getDefault().id
    private fun voce(id: String, titolo: String, inizio: Long, luogo: String = "") =
        """{"id":"$id","titolo":"$titolo","inizio":$inizio,"fine":${inizio + 1000},"luogo":"$luogo","giornata":false}"""
    private fun riga(titolo: String, inizio: Long, luogo: String = "") = listOf(titolo, inizio, inizio + 1000, luogo, 0, fuso)

    @Test fun gliAppuntamentiDellaPaginaNelCalendario() {
        val a = apri().get()
        assertFalse(a.ponte.calendarioAttivo())
        a.ponte.calendario("[${voce("a", "Vespri", 1_000)}, ${voce("b", "Lodi", 2_000)}, ${voce("c", "Compieta", 3_000)}]")
        assertEquals(listOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(eventi().isEmpty())
        rispondi(a, true, true)
        assertTrue(a.ponte.calendarioAttivo())
        attendi(mapOf("a" to riga("Vespri", 1_000), "b" to riga("Lodi", 2_000), "c" to riga("Compieta", 3_000)))

        // In the second list "b" moves to 2500 and gains a location, "c" is dropped and must be
        // deleted, and "d" is new.
        a.ponte.calendario("[${voce("a", "Vespri", 1_000)}, ${voce("b", "Lodi", 2_500, "Chiostro")}, ${voce("d", "Mattutino", 4_000)}]")
        attendi(mapOf("a" to riga("Vespri", 1_000), "b" to riga("Lodi", 2_500, "Chiostro"), "d" to riga("Mattutino", 4_000)))
    }

    @Test fun leRegoleDellaRiconciliazione() {
        // Un evento senza sync id, nello stesso calendario, resta com'e'.
        Calendario.riconcilia(app, "[]")
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, 1); put(Events.TITLE, "a mano"); put(Events.DTSTART, 5L); put(Events.DTEND, 6L)
        })
        Calendario.riconcilia(app, """[
            {"id":"ora","titolo":"Udienza","inizio":1000000,"luogo":"Roma"},
            {"id":"giorno","titolo":"Festa","inizio":1000000,"giornata":true},
            {"id":"","titolo":"senza id","inizio":1000},
            {"id":"zero","titolo":"senza inizio","inizio":0}]""")
        // An event with no end gets one hour: 1,000,000 becomes 4,600,000. An all-day event gets
        // one day in UTC: 1,000,000 becomes 87,400,000, with an empty location. Entries with an
        // empty id or a zero start are not written. The hand-made row keeps its null location and
        // timezone.
        assertEquals(mapOf(
            null to listOf("a mano", 5L, 6L, null, 0, null),
            "ora" to listOf("Udienza", 1_000_000L, 4_600_000L, "Roma", 0, fuso),
            "giorno" to listOf("Festa", 1_000_000L, 87_400_000L, "", 1, "UTC")), eventi())
    }
}
