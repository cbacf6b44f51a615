/*
 * Posts and clears one vibrate-only notification per conversation or per orma, always on the
 * channel that canale builds before each post. avvisa keeps its own count per conversation in the
 * "avvisi" preferences, while mostra receives the count from its caller. Both use the string's
 * hashCode() as notification id and PendingIntent request code, so a new call replaces the earlier
 * notification for the same string. letti, given that same string, removes the preference key and
 * cancels that id.
 */
package com.jalravan.felicitas

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Notifiche native: UNA per conversazione.
 *
 *  1. CANALE SENZA SUONO. La notifica vibra e basta.
 *  2. TOCCARLA ENTRA: apre l'app e si cancella; chiuderla lo segnala
 *     ad `AvvisiReceiver`.
 *  3. SCHERMO BLOCCATO: si mostra la versione pubblica della notifica.
 */
object Avvisi {

    private const val CANALE_VECCHIO = "felicitas"
    const val CANALE = "felicitas_vibra"

    /** Si cancella il canale precedente: Android non cambia le impostazioni
     *  di un canale già esistente. */
    fun canale(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Any exception from deleting the old channel is swallowed, so the new channel is still
        // created.
        runCatching { nm.deleteNotificationChannel(CANALE_VECCHIO) }
        nm.createNotificationChannel(
            NotificationChannel(
                CANALE, ctx.getString(R.string.canale_felicitas),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                setSound(null, null)
                enableVibration(true)
                // Android vibration pattern in milliseconds: no delay, 180 on, 120 off, 180 on.
                vibrationPattern = longArrayOf(0, 180, 120, 180)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                setShowBadge(true)
            },
        )
    }

    /**
     * Messaggio di chat: `riferimento` identifica la conversazione e fa da
     * id della notifica e da chiave del conteggio, che cresce a ogni avviso.
     * Un `testo` vuoto non avvisa.
     */
    fun avvisa(
        ctx: Context,
        riferimento: String,
        testo: String,
    ) {
        if (testo.isBlank()) return
        canale(ctx)

        val prefs = ctx.getSharedPreferences("avvisi", Context.MODE_PRIVATE)
        // The counter is saved before posting, so it grows even when notify later fails; a stored
        // 2 becomes 3 and is shown through setNumber.
        val quanti = prefs.getInt(riferimento, 0) + 1
        prefs.edit().putInt(riferimento, quanti).apply()

        // The request code equals the notification id, and FLAG_UPDATE_CURRENT makes a repeat for
        // the same riferimento refresh the same PendingIntent.
        val apri = PendingIntent.getActivity(
            ctx, riferimento.hashCode(),
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Chiuderla senza aprirla avvisa AvvisiReceiver.
        val via = PendingIntent.getBroadcast(
            ctx, riferimento.hashCode(),
            Intent(ctx, AvvisiReceiver::class.java)
                .setAction("com.jalravan.felicitas.AVVISO_VIA")
                .putExtra("riferimento", riferimento),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Lock-screen replacement: only icon and the app's name, without the message, count or
        // actions.
        val schermo = Notification.Builder(ctx, CANALE)
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(ctx.getString(R.string.app_name))
            .build()

        // Re-posting with the same id updates this one notification. setOnlyAlertOnce keeps the
        // update silent while it is still showing, and setAutoCancel removes it when tapped.
        val notifica = Notification.Builder(ctx, CANALE)
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(testo)
            .setNumber(quanti)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(schermo)
            .setContentIntent(apri)
            .setDeleteIntent(via)
            .setAutoCancel(true)
            .build()

        // A SecurityException from notify is discarded, so the method just returns without
        // posting.
        try {
            ctx.getSystemService(NotificationManager::class.java).notify(riferimento.hashCode(), notifica)
        } catch (_: SecurityException) {}
    }

    /**
     * Notifica di un'orma: con più messaggi mostra il conteggio al posto
     * del testo.
     */
    fun mostra(
        ctx: Context,
        ormaId: String,
        orma: String,
        chi: String,
        testo: String,
        quanti: Int,
    ) {
        // Unlike avvisa, this reads and stores no counter and attaches no delete intent.
        canale(ctx)
        val apri = PendingIntent.getActivity(
            ctx, ormaId.hashCode(),
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val schermo = Notification.Builder(ctx, CANALE)
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(chi)
            .setContentText(orma)
            .build()
        // With quanti 3: title orma, text avvisi_quanti filled with 3, subtext chi. With quanti 1
        // or less: title chi, text testo, subtext orma.
        val notifica = Notification.Builder(ctx, CANALE)
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(if (quanti > 1) orma else chi)
            .setContentText(if (quanti > 1) ctx.getString(R.string.avvisi_quanti, quanti) else testo)
            .setSubText(if (quanti > 1) chi else orma)
            .setNumber(quanti)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(schermo)
            .setContentIntent(apri)
            .setAutoCancel(true)
            .build()
        try {
            ctx.getSystemService(NotificationManager::class.java).notify(ormaId.hashCode(), notifica)
        } catch (_: SecurityException) {}
    }

    fun letti(ctx: Context, ormaId: String) {
        // A blank id returns without touching preferences or notifications.
        if (ormaId.isBlank()) return
        // Azzera il conteggio e toglie la notifica.
        ctx.getSharedPreferences("avvisi", Context.MODE_PRIVATE).edit().remove(ormaId).apply()
        runCatching {
            ctx.getSystemService(NotificationManager::class.java).cancel(ormaId.hashCode())
        }
    }
}
