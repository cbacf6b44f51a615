/*
 * SOSTITUTO, solo per i test e l'avvio: il fornitore del calendario del telefono (autorità
 * com.android.calendar), che Robolectric non ha. Tiene su un SQLite vero le sole tabelle e
 * colonne di calendars ed events che Calendario legge e scrive; come il fornitore vero, crea
 * calendari solo per un sincronizzatore, e la cancellazione di un sincronizzatore toglie la
 * riga, quella di un altro la segna soltanto come cancellata.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

class CalendarioTelefono : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "${Calendars.ACCOUNT_NAME} TEXT, ${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.NAME} TEXT, " +
            "${Calendars.CALENDAR_DISPLAY_NAME} TEXT, ${Calendars.CALENDAR_COLOR} INTEGER, " +
            "${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, ${Calendars.OWNER_ACCOUNT} TEXT, " +
            "${Calendars.VISIBLE} INTEGER, ${Calendars.SYNC_EVENTS} INTEGER)")
        db.execSQL("CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "${Events.CALENDAR_ID} INTEGER NOT NULL, ${Events._SYNC_ID} TEXT, ${Events.DTSTART} INTEGER, " +
            "${Events.DTEND} INTEGER, ${Events.TITLE} TEXT, ${Events.EVENT_LOCATION} TEXT, " +
            "${Events.ALL_DAY} INTEGER NOT NULL DEFAULT 0, ${Events.EVENT_TIMEZONE} TEXT, " +
            "${Events.DELETED} INTEGER NOT NULL DEFAULT 0)")
        return true
    }

    private fun tabella(uri: Uri) = uri.pathSegments.firstOrNull()?.takeIf { it == "calendars" || it == "events" }
        ?: throw IllegalArgumentException("indirizzo sconosciuto: $uri")

    private fun sincronizzatore(uri: Uri) = uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)

    /** La selezione data, ristretta alla riga se l'indirizzo ne porta l'id. */
    private fun dove(uri: Uri, sel: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.getOrNull(1) ?: return sel to args?.map { it }?.toTypedArray()
        return listOfNotNull("_id = ?", sel?.let { "($it)" }).joinToString(" AND ") to arrayOf(id, *(args ?: emptyArray()))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?) =
        dove(uri, selection, selectionArgs).let { (s, a) ->
            db.query(tabella(uri), projection?.map { it }?.toTypedArray(), s, a, null, null, sortOrder)
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = tabella(uri)
        require(t != "calendars" || sincronizzatore(uri)) { "solo un sincronizzatore crea calendari" }
        val id = db.insertOrThrow(t, null, values)
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        dove(uri, selection, selectionArgs).let { (s, a) -> db.update(tabella(uri), values, s, a) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (s, a) = dove(uri, selection, selectionArgs)
        if (sincronizzatore(uri)) return db.delete(tabella(uri), s, a)
        return db.update(tabella(uri), ContentValues().apply { put(Events.DELETED, 1) }, s, a)
    }

    override fun getType(uri: Uri): String? = null
}
