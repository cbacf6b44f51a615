package com.jalravan.felicitas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * La notifica di una conversazione chiusa senza aprirla: il suo
 * conteggio riparte da capo.
 */
class AvvisiReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val riferimento = intent.getStringExtra("riferimento") ?: return
        Avvisi.letti(ctx, riferimento)
    }
}
