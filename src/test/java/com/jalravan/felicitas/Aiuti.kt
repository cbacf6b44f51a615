/*
 * Test helpers that open MainActivity under Robolectric with the launcher intent the package
 * manager builds from the manifest, and reach the parts of the activity a test inspects. These
 * parts are the cover view, the last URL the WebView loaded, the bridge object registered as
 * "FelicitasApp", and the WebView's page and chrome clients. `rispondi` plays the phone's side of
 * a runtime permission dialog, so it must come after the app has asked for permissions.
 */
package com.jalravan.felicitas

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Aiuti dei test: l'app aperta come la apre Android, e le parti che la pagina vede. */
val app get() = RuntimeEnvironment.getApplication()

/** L'intent del launcher, come lo costruisce il telefono dal manifest. */
fun lanciatore(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

fun apri(intent: Intent = lanciatore()): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * This reads the second child of the first view inside the content frame, so it depends on the
 * cover sitting at that position in the activity's layout.
 */
val MainActivity.velo: View
    get() = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)
val MainActivity.url: String get() = shadowOf(web).lastLoadedUrl
val MainActivity.ponte: Ponte get() = shadowOf(web).getJavascriptInterface("FelicitasApp") as Ponte
val MainActivity.guida: WebViewClient get() = shadowOf(web).webViewClient
val MainActivity.cornice: WebChromeClient get() = shadowOf(web).webChromeClient

/** La risposta del telefono all'ultima richiesta di permessi, dalla sua schermata. */
fun rispondi(a: MainActivity, vararg si: Boolean) {
    val r = shadowOf(a).lastRequestedPermission
    val schermata = shadowOf(a).nextStartedActivityForResult.intent
    // Only the permissions whose flag is true are granted. `si` needs at least as many flags as
    // there were requested permissions, or the indexing throws.
    r.requestedPermissions.filterIndexed { i, _ -> si[i] }.forEach { shadowOf(app).grantPermissions(it) }
    shadowOf(a).receiveResult(schermata, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
            si.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()))
}
