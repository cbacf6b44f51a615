/*
 * Mirrors a JSON list of appointments into a calendar of the local "Felicitas" account in the
 * system calendar provider. riconcilia parses the list, then gets the calendar id from
 * idCalendario, which looks it up and creates it on first use. It snapshots existing events keyed
 * by _SYNC_ID, inserts or updates each listed appointment, then deletes events whose sync id was
 * not listed. Every write goes through daSincronizzatore, so the provider treats the app as that
 * account's sync adapter.
 */
package com.jalravan.felicitas

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import java.util.TimeZone
import org.json.JSONArray

/**
 * Gli appuntamenti nel calendario del telefono, in un calendario locale
 * di Felicitas.
 */
object Calendario {

    private const val CONTO = "Felicitas"
    /**
     * The literal is above Int.MAX_VALUE, so toInt() keeps its bit pattern as a negative Int for
     * CALENDAR_COLOR.
     */
    private const val ORO = 0xFFC8A055.toInt()

    /**
     * Le scritture avvengono come sincronizzatore del conto locale
     * di Felicitas.
     */
    private fun daSincronizzatore(uri: Uri): Uri = uri.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CONTO)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        .build()

    private fun idCalendario(ctx: Context): Long {
        val cur = ctx.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_TYPE} = ? AND ${CalendarContract.Calendars.ACCOUNT_NAME} = ?",
            arrayOf(CalendarContract.ACCOUNT_TYPE_LOCAL, CONTO), null,
        )
        // The first matching calendar is used; a null cursor or no row falls through to creating
        // one.
        cur?.use { if (it.moveToFirst()) return it.getLong(0) }

        val v = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, CONTO)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, CONTO)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CONTO)
            put(CalendarContract.Calendars.CALENDAR_COLOR, ORO)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, CONTO)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        // Creating a calendar requires the sync-adapter URI; a null result throws
        // IllegalStateException out of riconcilia.
        val uri = ctx.contentResolver.insert(daSincronizzatore(CalendarContract.Calendars.CONTENT_URI), v)
            ?: error("calendario non creato")
        // parseId reads the new row's id from the last segment of the returned URI.
        return ContentUris.parseId(uri)
    }

    /**
     * Porta il calendario a coincidere con il foglio. Per ciascun
     * appuntamento: uguale, cambiato, o nuovo. Gli altri spariscono.
     */
    fun riconcilia(ctx: Context, grezzo: String) {
        // Malformed JSON throws here, before the calendar is created or any event touched.
        val lista = JSONArray(grezzo)
        val id = idCalendario(ctx)

        data class Riga(val id: Long, val inizio: Long, val fine: Long, val titolo: String, val luogo: String, val giornata: Int)
        val gia = HashMap<String, Riga>()

        // Rows with deleted = 1 are excluded, so an event awaiting removal is never matched or
        // rewritten.
        ctx.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID, CalendarContract.Events._SYNC_ID,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.ALL_DAY,
            ),
            "${CalendarContract.Events.CALENDAR_ID} = ? AND deleted != 1",
            arrayOf(id.toString()), null,
        )?.use { r ->
            while (r.moveToNext()) {
                // Events without a sync id are skipped, so riconcilia never updates or deletes
                // them.
                val sync = r.getString(1) ?: continue
                gia[sync] = Riga(r.getLong(0), r.getLong(2), r.getLong(3), r.getString(4) ?: "", r.getString(5) ?: "", r.getInt(6))
            }
        }

        val presenti = HashSet<String>()
        for (i in 0 until lista.length()) {
            val p = lista.getJSONObject(i)
            val sync = p.optString("id")
            val inizio = p.optLong("inizio", 0L)
            // A skipped item is not added to presenti, so an existing event with that id is
            // deleted below.
            if (sync.isEmpty() || inizio <= 0) continue

            val titolo = p.optString("titolo")
            val luogo = p.optString("luogo")
            // For inizio 1_000_000 with no fine, the fallback gives 4_600_000 for a timed event
            // and 87_400_000 for an all-day one. A "fine" that is present but not numeric makes
            // getLong throw.
            val giornata = if (p.optBoolean("giornata")) 1 else 0
            // Senza fine: un giorno per le giornate intere, altrimenti un'ora.
            val fine = if (p.has("fine")) p.getLong("fine")
                       else inizio + if (giornata == 1) 86_400_000L else 3_600_000L
            presenti += sync

            val v = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, id)
                put(CalendarContract.Events.TITLE, titolo)
                put(CalendarContract.Events.DTSTART, inizio)
                put(CalendarContract.Events.DTEND, fine)
                put(CalendarContract.Events.EVENT_LOCATION, luogo)
                // Le giornate intere vanno in UTC, le altre nel fuso del telefono.
                put(CalendarContract.Events.ALL_DAY, giornata)
                put(CalendarContract.Events.EVENT_TIMEZONE, if (giornata == 1) "UTC" else TimeZone.getDefault().id)
                // The sync id links this row to its list item on the next run.
                put(CalendarContract.Events._SYNC_ID, sync)
            }

            val c = gia[sync]
            // An event equal in all five compared fields is left untouched; the time zone is not
            // compared.
            when {
                c == null -> ctx.contentResolver.insert(daSincronizzatore(CalendarContract.Events.CONTENT_URI), v)
                c.inizio != inizio || c.fine != fine || c.titolo != titolo || c.luogo != luogo || c.giornata != giornata ->
                    ctx.contentResolver.update(
                        ContentUris.withAppendedId(daSincronizzatore(CalendarContract.Events.CONTENT_URI), c.id), v, null, null,
                    )
            }
        }

        // Deleting through the sync-adapter URI removes the row instead of only marking it
        // deleted.
        for ((sync, c) in gia) {
            if (sync !in presenti) {
                ctx.contentResolver.delete(ContentUris.withAppendedId(daSincronizzatore(CalendarContract.Events.CONTENT_URI), c.id), null, null)
            }
        }
    }
}
