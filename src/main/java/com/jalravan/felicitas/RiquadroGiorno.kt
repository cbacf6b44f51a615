/*
 * Fills each home-screen instance of this widget with today's date in Italian (weekday, day and
 * month) and the text from Luna.oggi(), and makes a tap anywhere on it open MainActivity.
 */
package com.jalravan.felicitas

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Il riquadro del giorno: la data di oggi e la fase della luna; al
 * tocco si apre l'app.
 */
class RiquadroGiorno : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // The date is formatted once, before the loop, so every instance updated in one call shows
        // the same text.
        val data = LocalDate.now()
            .format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN))
        for (id in ids) {
            val vista = RemoteViews(ctx.packageName, R.layout.riquadro_giorno)
            vista.setTextViewText(R.id.riquadro_data, data)
            vista.setTextViewText(R.id.riquadro_luna, Luna.oggi())
            vista.setOnClickPendingIntent(
                R.id.riquadro,
                PendingIntent.getActivity(
                    ctx, 0, Intent(ctx, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            // Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same PendingIntent,
            // and updateAppWidget replaces each instance's whole view.
            mgr.updateAppWidget(id, vista)
        }
    }
}
