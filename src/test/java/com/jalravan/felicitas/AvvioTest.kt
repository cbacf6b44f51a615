/*
 * Checks what a launcher start leaves behind, and the home-screen widget. The first test reads the
 * launch time from the `avvio` query parameter, the visible cover, the bridge version and its
 * user-agent suffix, and the notification channel. It then checks that the connection service
 * starts only once tokens are saved in the "connessione" preferences. The second test builds the
 * widget, compares its date and moon texts with today's values, and clicks it to see MainActivity
 * open.
 */
package com.jalravan.felicitas

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvvioTest {

    @Test fun ilLauncherApreLaPaginaSottoIlVelo() {
        val prima = System.currentTimeMillis()
        val a = apri().get()
        // The home URL carries the epoch millis of the load after "?avvio=". Because that value is
        // not below `prima`, it was taken at this launch.
        val avvio = a.url.substringAfter(MainActivity.CASA + "?avvio=").toLong()
        assertTrue(avvio >= prima)
        assertEquals(View.VISIBLE, a.velo.visibility)
        assertEquals("2026.10.01c", a.ponte.versione())
        assertTrue(a.web.settings.userAgentString.endsWith(" FelicitasApp/2026.10.01c"))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Avvisi.CANALE))
        // Il filo parte all'apertura solo se c'e' una sessione salvata.
        assertNull(shadowOf(app).nextStartedService)
        // `commit` writes synchronously, so the tokens are stored before the second `apri` starts
        // the activity.
        app.getSharedPreferences("connessione", 0).edit().putString("accesso", "a").putString("rinnovo", "r").commit()
        apri()
        assertEquals(Connessione::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun ilRiquadroMostraOggiELaLunaEApreLApp() {
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RiquadroGiorno::class.java, R.layout.riquadro_giorno)
        val vista = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        // The expected text is weekday, day number and month name in Italian, so any other pattern
        // in the widget fails here.
        val oggi = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN))
        assertEquals(oggi, vista.findViewById<TextView>(R.id.riquadro_data).text.toString())
        assertEquals(Luna.oggi(), vista.findViewById<TextView>(R.id.riquadro_luna).text.toString())
        vista.findViewById<View>(R.id.riquadro).performClick()
        val aperta: Intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, aperta.component!!.className)
    }
}
