package com.jalravan.felicitas

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Allo scoccare della sveglia mostra la notifica del promemoria; al
 * tocco si apre l'app.
 */
class PromemoriaReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Al riavvio del telefono le sveglie sono perse: si riaccendono quelle ancora future.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) { Promemoria.riprogrammaTutti(ctx); return }
        // Without both extras nothing is shown, and the stored entry is not removed.
        val id = intent.getStringExtra("id") ?: return
        val titolo = intent.getStringExtra("titolo") ?: return
        Promemoria.canale(ctx)
        val intento = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(ctx, Promemoria.CANALE)
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(titolo)
            .setContentIntent(intento)
            .setAutoCancel(true)
            .build()
        try {
            // The notification id comes from the reminder id's hash, so the same reminder replaces
            // its earlier notification.
            ctx.getSystemService(NotificationManager::class.java)
                .notify(id.hashCode(), n)
        } catch (_: SecurityException) {
            // senza il permesso delle notifiche il promemoria resta muto
        }
        // The entry is removed even when the notification could not be posted.
        Promemoria.compiuto(ctx, id)
    }
}
