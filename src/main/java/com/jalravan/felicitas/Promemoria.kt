package com.jalravan.felicitas

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import org.json.JSONObject

/**
 * I promemoria della casa: ognuno è ricordato nelle preferenze e
 * affidato a una sveglia dell'Android, che allo scoccare avvisa
 * PromemoriaReceiver.
 */
object Promemoria {

    // Il canale vecchio "promemoria" viene tolto e sostituito da questo.
    const val CANALE = "promemoria_vibra"
    private const val DEPOSITO = "promemoria"

    fun canale(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Any failure while removing the old channel is ignored, so the new one is still created.
        try { nm.deleteNotificationChannel("promemoria") } catch (_: Exception) {}
        nm.createNotificationChannel(
            NotificationChannel(
                CANALE, ctx.getString(R.string.canale_promemoria),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setSound(null, null)       // niente suoneria…
                enableVibration(true)
                // …solo due vibrazioni brevi
                vibrationPattern = longArrayOf(0, 180, 120, 180)
            }
        )
    }

    fun programma(ctx: Context, id: String, titolo: String, quando: Long) {
        // A time that is now or already past is dropped. Nothing is stored and no alarm is set.
        if (quando <= System.currentTimeMillis()) return
        // The channel must exist before the receiver can post to it.
        canale(ctx)
        // Stored as JSON with titolo and quando under the id. Scheduling the same id again
        // overwrites it.
        ctx.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE)
            .edit().putString(id, JSONObject().put("titolo", titolo).put("quando", quando).toString()).apply()
        sveglia(ctx, id, titolo, quando)
    }

    fun togli(ctx: Context, id: String) {
        ctx.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE).edit().remove(id).apply()
        // Alarm matching looks at the intent's action, data and component, not its extras. An
        // empty title and 0 still find the alarm set for this id.
        ctx.getSystemService(AlarmManager::class.java)
            .cancel(intento(ctx, id, "", 0L))
    }

    /** A promemoria scoccato, il ricordo fa posto al prossimo. */
    fun compiuto(ctx: Context, id: String) {
        ctx.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE).edit().remove(id).apply()
    }

    /** Riaccende le sveglie ancora future e scarta quelle già passate. */
    fun riprogrammaTutti(ctx: Context) {
        val sp = ctx.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE)
        val ora = System.currentTimeMillis()
        // An entry that is not a string or not valid JSON throws and is skipped, but left stored.
        for ((id, v) in sp.all) {
            try {
                val j = JSONObject(v as String)
                val quando = j.getLong("quando")
                // A past entry is removed here rather than fired late.
                if (quando > ora) sveglia(ctx, id, j.getString("titolo"), quando)
                else sp.edit().remove(id).apply()
            } catch (_: Exception) {}
        }
    }

    private fun sveglia(ctx: Context, id: String, titolo: String, quando: Long) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val pi = intento(ctx, id, titolo, quando)
        // Dal 12 (S) senza il permesso per le sveglie esatte si ripiega
        // su una sveglia non esatta.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !am.canScheduleExactAlarms()
        ) am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, quando, pi
        )
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pi)
    }

    /**
     * The request code is always 0, so only the data URI "promemoria:id" keeps each id's alarm
     * separate. FLAG_UPDATE_CURRENT refreshes the title for the same id.
     */
    private fun intento(ctx: Context, id: String, titolo: String, quando: Long): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, 0,
            Intent(ctx, PromemoriaReceiver::class.java)
                .setAction("com.jalravan.felicitas.PROMEMORIA")
                .setData(Uri.parse("promemoria:$id"))
                .putExtra("id", id).putExtra("titolo", titolo),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
}
