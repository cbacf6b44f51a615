package com.jalravan.felicitas

import android.provider.CalendarContract
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.CalendarioTelefono

/**
 * L'avvio dell'app come dal launcher, sotto Robolectric: fa la parte del
 * telefono (il lancio e lo sblocco) e stampa cio' che l'app mostra.
 * Non e' un test: `mvn -q test -Dtest=Avvio`.
 */
@RunWith(RobolectricTestRunner::class)
class Avvio {
    @Test fun avvia() {
        Robolectric.setupContentProvider(CalendarioTelefono::class.java, CalendarContract.AUTHORITY)
        val a = apri().get()
        shadowOf(a.mainLooper).idle()
        println("pagina: ${a.url}")
        println("ponte: FelicitasApp -> ${a.ponte.javaClass.simpleName} ${a.ponte.versione()}")
        println("user agent: ${a.web.settings.userAgentString}")
        println("velo prima dello sblocco: ${if (a.velo.visibility == View.VISIBLE) "su" else "giu"}")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(a.mainLooper).idle()
        println("velo dopo lo sblocco: ${if (a.velo.visibility == View.VISIBLE) "su" else "giu"}")
    }
}
