package com.jalravan.felicitas

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Il filo in ascolto. Un foreground service minimo: tiene aperto un
 * WebSocket verso Supabase Realtime, ascolta gli inserimenti nella
 * tabella notifiche destinati a questo utente, e per ognuno fa suonare
 * Avvisi.
 *
 * Realtime parla Phoenix su JSON, e il protocollo qui sotto è il minimo
 * indispensabile: entro nel canale, ascolto i miei inserimenti, mantengo
 * vivo il gettone e riprovo cadendo.
 */
class Connessione : Service() {

    private var filo: WebSocket? = null
    private var attese = 0L
    private var battiti = 0
    private lateinit var mano: Handler
    /** Il nuovo tentativo in attesa: uno solo alla volta. */
    private val ritessi = Runnable { tessi() }

    /**
     * Timeout di lettura a zero, come serve a un WebSocket lungo; il ping
     * ogni 25 secondi tiene viva la connessione.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val lavorante = HandlerThread("filo").apply { start() }
        mano = Handler(lavorante.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service launched with startForegroundService must call startForeground promptly, even
        // when it is about to stop, so this runs before the session check.
        inPiedi()    // il patto è primo: poi, senza nulla da sussurrare, si congeda
        val d = deposito()
        // Without a refresh token there is nothing to connect with, and START_NOT_STICKY keeps
        // Android from restarting the service.
        if (d.getString("rinnovo", null) == null) { stopSelf(); return START_NOT_STICKY }
        // All connection work runs on the "filo" thread, because gettoneVivo and the reads block
        // on the network.
        mano.post { tessi() }
        // START_STICKY: se Android mi uccide, mi fa ripartire.
        return START_STICKY
    }

    override fun onDestroy() {
        // 1000 is the normal-closure code. The close runs on the "filo" thread, after a tessi
        // still in progress, so the socket it opens is closed too. quitSafely then ends the
        // handler thread, and delayed heartbeats and retries still pending are dropped.
        mano.post { filo?.close(1000, null); filo = null }
        mano.looper.quitSafely()
        super.onDestroy()
    }

    private fun inPiedi() {
        val nm = getSystemService(NotificationManager::class.java)
        val canale = NotificationChannel(
            CANALE_FILO, getString(R.string.canale_connessione), NotificationManager.IMPORTANCE_MIN
        )
        canale.setShowBadge(false)
        nm.createNotificationChannel(canale)
        val apri = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(this, CANALE_FILO)
            .setSmallIcon(R.drawable.ic_notifica)
            .setContentTitle(getString(R.string.filo_in_ascolto))
            .setContentIntent(apri)
            .build()
        // The ongoing notification always uses id 1 on a minimum-importance channel.
        startForeground(1, n)
    }

    private fun deposito(): SharedPreferences = getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE)

    /** Un campo del corpo di un JWT, o "" se manca o il gettone è illeggibile. */
    private fun campo(gettone: String, nome: String): String = try {
        // The payload is the second dot-separated part. A token with no dot throws, and the result
        // is "".
        val corpo = Base64.decode(
            gettone.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        JSONObject(String(corpo, Charsets.UTF_8)).opt(nome)?.toString() ?: ""
    } catch (e: Exception) { "" }

    // ---- gettone, vita e rinnovo locale -------------------------------------------

    private fun tessi() {
        // Closing and clearing first means callbacks from the old socket no longer match filo, so
        // they start no retry.
        filo?.close(1000, null)
        filo = null
        val gettone = gettoneVivo()
        if (gettone == null) { riprova(); return }
        val chi = campo(gettone, "sub")
        if (chi.isEmpty()) { riprova(); return }

        // BASE starts with "https", so the socket URL starts with "wss".
        val host = BASE.replaceFirst("https", "wss")
        val richiesta = Request.Builder()
            .url("$host/realtime/v1/websocket?apikey=$CHIAVE&vsn=1.0.0").build()
        filo = http.newWebSocket(richiesta, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, r: Response) {
                // A successful open resets the backoff to its first step.
                attese = 0
                // Entro nel canale e ascolto gli inserimenti in notifiche destinati a me.
                val unisciti = JSONObject()
                    .put("topic", "realtime:notifiche").put("event", "phx_join").put("ref", "1")
                    .put("payload", JSONObject()
                        .put("access_token", gettone)
                        .put("config", JSONObject().put("postgres_changes", JSONArray().put(
                            JSONObject().put("event", "INSERT").put("schema", "public")
                                .put("table", "notifiche").put("filter", "destinatario_id=eq.$chi")
                        ))))
                ws.send(unisciti.toString())
                battito(ws)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                val m = try { JSONObject(text) } catch (e: Exception) { return }
                when (m.optString("event")) {
                    "postgres_changes" -> {
                        val rec = m.optJSONObject("payload")
                            ?.optJSONObject("data")
                            ?.optJSONObject("record") ?: return
                        // Listener callbacks run on OkHttp's thread. The work moves to the "filo"
                        // thread because rendi makes blocking calls.
                        mano.post {
                            val rif = rec.optString("riferimento_id")
                            val corpo = rec.optString("testo")
                                .ifBlank { rendi(rec.optString("tipo"), rif) ?: return@post }
                            // Senza riferimento, vale l'id della notifica.
                            Avvisi.avvisa(this@Connessione, rif.ifEmpty { rec.optString("id") }, corpo)
                        }
                    }
                }
            }

            // Un filo già sostituito non deve far ripartire quello nuovo.
            override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) {
                if (filo == null || filo === ws) riprova()
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (filo == null || filo === ws) riprova()
            }
        })
    }

    /**
     * Ogni venticinque secondi un heartbeat Phoenix sul filo; ogni 120
     * battiti rimando al canale il gettone, rinnovato se serve.
     */
    private fun battito(ws: WebSocket) {
        mano.postDelayed({
            if (filo !== ws) return@postDelayed        // filo cambiato: questa tessitura ha finito
            battiti++
            ws.send(JSONObject()
                .put("topic", "phoenix").put("event", "heartbeat")
                .put("payload", JSONObject()).put("ref", "$battiti").toString())
            // 120 beats of 25 seconds make 3000 seconds, so the token is sent again every 50
            // minutes; it is renewed here if it would expire before the next check.
            if (battiti % 120 == 0) {
                gettoneVivo(3000 + 60)?.let { nuovo ->
                    ws.send(JSONObject()
                        .put("topic", "realtime:notifiche").put("event", "access_token")
                        .put("payload", JSONObject().put("access_token", nuovo))
                        .put("ref", "$battiti").toString())
                }
            }
            battito(ws)
        }, 25_000)
    }

    /**
     * Il gettone che serve adesso: quello salvato se scade fra più di
     * [margine] secondi (di norma un minuto), altrimenti uno nuovo chiesto col rinnovo.
     * Null se manca la sessione o il rinnovo non riesce.
     */
    private fun gettoneVivo(margine: Long = 60): String? {
        val d = deposito()
        val acc = d.getString("accesso", null) ?: return null
        val scadenza = campo(acc, "exp").toLongOrNull() ?: 0L
        // exp and the clock are both in seconds. A missing or unreadable exp counts as 0, which
        // forces a refresh. With exp 1000 and now 950, the gap of 50 is not over 60, so the token
        // is refreshed.
        if (scadenza - System.currentTimeMillis() / 1000 > margine) return acc
        val rin = d.getString("rinnovo", null) ?: return null
        return try {
            http.newCall(Request.Builder()
                .url("$BASE/auth/v1/token?grant_type=refresh_token")
                .header("apikey", CHIAVE)
                .post(JSONObject().put("refresh_token", rin).toString()
                    .toRequestBody("application/json".toMediaType()))
                .build()).execute().use { r ->
                    if (!r.isSuccessful) return null
                    // A missing body or field throws, and the catch below returns null.
                    val j = JSONObject(r.body!!.string())
                    val nuovo = j.getString("access_token")
                    // Salvo anche il nuovo rinnovo restituito.
                    d.edit().putString("accesso", nuovo)
                        .putString("rinnovo", j.getString("refresh_token")).apply()
                    nuovo
                }
        } catch (e: Exception) { null }
    }

    /** Il testo dell'avviso quando la notifica non ne porta uno, secondo il tipo. */
    private fun rendi(tipo: String, rif: String): String? {
        if (rif.isEmpty()) return null
        // The stored token is used as it is, without refreshing.
        val gettone = deposito().getString("accesso", null) ?: return null
        return when (tipo) {
            "messaggio" -> titoloOrma(rif, gettone)?.let { getString(R.string.avviso_messaggio, it) }
            "orma_chiusa" -> titoloOrma(rif, gettone)?.let { getString(R.string.avviso_completato, it) }
            "invito_accettato" -> nomePersona(rif, gettone)?.let { getString(R.string.avviso_invito, it) }
            else -> null
        }
    }

    // ---- le letture -----------------------------------------------------------------

    private fun leggi(path: String, gettone: String): JSONArray? = try {
        http.newCall(Request.Builder()
            .url("$BASE/rest/v1/$path")
            .header("apikey", CHIAVE).header("Authorization", "Bearer $gettone")
            .build()).execute().use { r -> if (r.isSuccessful) JSONArray(r.body!!.string()) else null }
    } catch (e: Exception) { null }

    /** Il titolo dell'orma; senza, la prima riga del contenuto, al più 60 caratteri. */
    private fun titoloOrma(id: String, gettone: String): String? {
        val a = leggi("orme?id=eq.$id&select=titolo,contenuto", gettone) ?: return null
        val o = a.optJSONObject(0) ?: return null
        val t = o.optString("titolo")
        if (t.isNotBlank()) return t
        val c = o.optString("contenuto")
        // For contenuto "  Ciao\naltro" this gives "Ciao". An empty first line gives null, even if
        // later lines have text.
        return c.lineSequence().firstOrNull()?.trim()?.take(60)?.ifBlank { null }
    }

    private fun nomePersona(id: String, gettone: String): String? {
        val a = leggi("persone_pubbliche?id=eq.$id&select=nome", gettone) ?: return null
        val o = a.optJSONObject(0) ?: return null
        return o.optString("nome").ifBlank { null }
    }

    // ---- il filo spezzato -----------------------------------------------------------

    private fun riprova() {
        // Attesa che raddoppia a ogni tentativo, da 5 secondi fino a 5 minuti.
        attese = if (attese == 0L) 5_000 else (attese * 2).coerceAtMost(300_000)
        // This drops an earlier retry still waiting, so only one tessi is waiting; notifications
        // already queued still run, and the old heartbeat loop ends once tessi replaces filo.
        mano.removeCallbacks(ritessi)
        // Successive waits are 5, 10, 20, 40, 80 and 160 seconds, then 300 seconds each time.
        mano.postDelayed(ritessi, attese)
    }

    companion object {
        private const val DEPOSITO = "connessione"
        const val CANALE_FILO = "connessione"
        /** Il backend; l'impostazione felicitas.base lo punta altrove, per esempio a questa macchina. */
        private val BASE get() = System.getProperty("felicitas.base") ?: "https://progetto.example"
        private const val CHIAVE = "YOUR_SUPABASE_PUBLISHABLE_KEY"

        /** Al segno: salvo la sessione e metto in ascolto il filo. */
        fun gettone(ctx: Context, accesso: String, rinnovo: String) {
            // Blank values are ignored, so nothing is saved and the service is not started.
            if (accesso.isBlank() || rinnovo.isBlank()) return
            ctx.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE).edit()
                .putString("accesso", accesso).putString("rinnovo", rinnovo).apply()
            avvia(ctx)
        }

        /** La sessione salvata in JSON, o "" se non c'è. */
        fun sessione(ctx: Context): String {
            val d = ctx.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE)
            val accesso = d.getString("accesso", null) ?: return ""
            val rinnovo = d.getString("rinnovo", null) ?: return ""
            return JSONObject()
                .put("access_token", accesso).put("refresh_token", rinnovo).toString()
        }

        /** Accende il filo, se c'è una sessione. */
        fun avvia(ctx: Context) {
            if (ctx.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE)
                    .getString("rinnovo", null) == null) return
            try {
                // A failure to start is swallowed, and the service stays off until the next avvia.
                ctx.startForegroundService(Intent(ctx, Connessione::class.java))
            } catch (e: Exception) { }
        }

        /** Cancella la sessione e ferma il filo. */
        fun ferma(ctx: Context) {
            // Clearing everything removes "rinnovo", so neither avvia nor onStartCommand will
            // reconnect.
            ctx.getSharedPreferences(DEPOSITO, Context.MODE_PRIVATE).edit().clear().apply()
            ctx.stopService(Intent(ctx, Connessione::class.java))
        }
    }
}
