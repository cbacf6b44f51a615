/*
 * Handles a share intent by passing its stream URIs or text to Condivisi. It then always opens
 * MainActivity with the extra "condiviso" set to true and closes itself. A failure while
 * collecting is only logged, so MainActivity opens either way.
 */
package com.jalravan.felicitas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * Riceve ciò che viene condiviso, lo affida a `Condivisi` e apre
 * MainActivity.
 */
class CondividiActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before startActivity, so the calls into Condivisi return before MainActivity is
        // asked to open.
        runCatching { raccogli() }.onFailure { Log.w("Felicitas", "condivisione non raccolta", it) }

        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("condiviso", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Finishing at once removes this activity, so Back does not return to it.
        finish()
    }

    private fun raccogli() {
        when (intent.action) {
            Intent.ACTION_SEND -> {
                if (Build.VERSION.SDK_INT >= 33) {
                    val u = intent.getParcelableExtra(
                        Intent.EXTRA_STREAM, Uri::class.java,
                    )
                    // A stream wins over text. Text is saved only when there is no EXTRA_STREAM,
                    // and EXTRA_SUBJECT may be null.
                    if (u != null) Condivisi.salvaFlusso(this, u, intent.type) else intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                        Condivisi.salvaTesto(this, it, intent.getStringExtra(Intent.EXTRA_SUBJECT))
                    }
                    return
                }
                // Below API 33 the untyped getParcelableExtra is used.
                val u = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (u != null) {
                    Condivisi.salvaFlusso(this, u, intent.type)
                } else {
                    intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                        Condivisi.salvaTesto(this, it, intent.getStringExtra(Intent.EXTRA_SUBJECT))
                    }
                }
            }

            // Più file insieme.
            Intent.ACTION_SEND_MULTIPLE ->
                if (Build.VERSION.SDK_INT >= 33) {
                    // Each URI goes to salvaFlusso with the single MIME type of the whole intent.
                    // A missing list saves nothing, and other actions are ignored.
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }?.forEach { Condivisi.salvaFlusso(this, it, intent.type) }
        }
    }
}
