/*
 * SOSTITUTO, solo per i test: il backend Supabase, che qui non si raggiunge. Un piccolo server
 * vero su mockwebserver, con solo cio' che Connessione chiama: il rinnovo del gettone
 * (/auth/v1/token, gettoni JWT firmati con sub ed exp, rinnovi a uso singolo), le letture REST
 * delle sue tabelle orme e persone_pubbliche (filtrate con id=eq.), e il WebSocket di Realtime
 * (/realtime/v1/websocket): risponde all'ingresso nel canale e ai battiti, tiene il filtro di
 * ogni canale, e a ogni riga inserita in notifiche la spinge come postgres_changes ai socket
 * il cui filtro le corrisponde. L'impostazione felicitas.base vi punta Connessione.
 */
package stubs

import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class SupabaseFinto : Dispatcher() {

    private var server = MockWebServer().apply { dispatcher = this@SupabaseFinto }
    private val segreto = SecretKeySpec(UUID.randomUUID().toString().toByteArray(), "HmacSHA256")
    /** Rinnovo -> utente: ogni rinnovo vale una volta sola. */
    private val rinnovi = HashMap<String, String>()
    private val prese = CopyOnWriteArrayList<Presa>()

    val orme = CopyOnWriteArrayList<JSONObject>()
    val persone = CopyOnWriteArrayList<JSONObject>()
    val notifiche = CopyOnWriteArrayList<JSONObject>()
    /** I gettoni con cui i socket sono entrati nel canale, in ordine. */
    val ingressi = CopyOnWriteArrayList<String>()
    @Volatile var battiti = 0

    /** Avvia il server e vi punta Connessione. */
    fun avvia() {
        // Una porta data, non 0: solo cosi' mockwebserver la riusa quando il server si riavvia.
        server.start(ServerSocket(0).use { it.localPort })
        System.setProperty("felicitas.base", server.url("/").toString().removeSuffix("/"))
    }

    fun chiudi() {
        server.shutdown()
        System.clearProperty("felicitas.base")
    }

    // ---- i gettoni ---------------------------------------------------------------

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun firma(s: String) = b64(Mac.getInstance("HmacSHA256").apply { init(segreto) }.doFinal(s.toByteArray()))

    /** Un gettone d'accesso per l'utente, valido per tanti secondi (negativi: gia' scaduto). */
    fun gettone(utente: String, secondi: Long = 3600): String {
        val testa = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val corpo = b64(JSONObject().put("sub", utente)
            .put("exp", System.currentTimeMillis() / 1000 + secondi).toString().toByteArray())
        return "$testa.$corpo.${firma("$testa.$corpo")}"
    }

    @Synchronized fun rinnovo(utente: String): String = UUID.randomUUID().toString().also { rinnovi[it] = utente }

    /** L'utente di un gettone firmato qui e non scaduto, o null. */
    private fun utente(gettone: String?): String? {
        val p = gettone?.split(".")?.takeIf { it.size == 3 && firma("${it[0]}.${it[1]}") == it[2] } ?: return null
        val corpo = JSONObject(String(Base64.getUrlDecoder().decode(p[1])))
        return corpo.getString("sub").takeIf { corpo.getLong("exp") > System.currentTimeMillis() / 1000 }
    }

    // ---- HTTP --------------------------------------------------------------------

    private fun json(codice: Int, corpo: Any) = MockResponse().setResponseCode(codice)
        .setHeader("Content-Type", "application/json").setBody(corpo.toString())

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (request.getHeader("apikey") == null && url.queryParameter("apikey") == null)
            return json(401, JSONObject().put("message", "manca la chiave"))
        return when (url.encodedPath) {
            "/auth/v1/token" -> rinnova(request)
            "/rest/v1/orme" -> leggi(orme, request)
            "/rest/v1/persone_pubbliche" -> leggi(persone, request)
            "/realtime/v1/websocket" -> MockResponse().withWebSocketUpgrade(Presa())
            else -> json(404, JSONObject().put("message", "non trovato"))
        }
    }

    @Synchronized private fun rinnova(r: RecordedRequest): MockResponse {
        if (r.requestUrl!!.queryParameter("grant_type") != "refresh_token")
            return json(400, JSONObject().put("error", "unsupported_grant_type"))
        val vecchio = JSONObject(r.body.readUtf8()).optString("refresh_token")
        val chi = rinnovi.remove(vecchio) ?: return json(400, JSONObject().put("error", "invalid_grant"))
        return json(200, JSONObject().put("access_token", gettone(chi)).put("token_type", "bearer")
            .put("expires_in", 3600).put("refresh_token", rinnovo(chi)))
    }

    private fun leggi(tabella: List<JSONObject>, r: RecordedRequest): MockResponse {
        if (utente(r.getHeader("Authorization")?.removePrefix("Bearer ")) == null)
            return json(401, JSONObject().put("message", "gettone non valido"))
        val url = r.requestUrl!!
        val id = url.queryParameter("id")?.removePrefix("eq.")
        val colonne = url.queryParameter("select")?.split(",")
        val righe = JSONArray()
        tabella.filter { id == null || it.optString("id") == id }.forEach { riga ->
            righe.put(if (colonne == null) riga else JSONObject().apply { colonne.forEach { put(it, riga.opt(it)) } })
        }
        return json(200, righe)
    }

    // ---- Realtime ----------------------------------------------------------------

    /** Inserisce una riga in notifiche e la spinge ai canali il cui filtro le corrisponde. */
    fun inserisci(riga: JSONObject) {
        notifiche += riga
        for (p in prese) for (f in p.filtri) {
            val (colonna, valore) = f.optString("filter").split("=eq.", limit = 2).let { it[0] to it.getOrNull(1) }
            if (f.optString("table") != "notifiche" || f.optString("event") !in setOf("INSERT", "*")) continue
            if (colonna.isNotEmpty() && riga.opt(colonna)?.toString() != valore) continue
            p.ws.send(JSONObject().put("topic", p.canale).put("event", "postgres_changes").put("ref", JSONObject.NULL)
                .put("payload", JSONObject().put("ids", JSONArray().put(f.getInt("id")))
                    .put("data", JSONObject().put("schema", "public").put("table", "notifiche")
                        .put("type", "INSERT").put("record", riga))).toString())
        }
    }

    /** Il filo cade: il server si riavvia sulla stessa porta, e ogni socket aperto si spezza. */
    fun spezza() {
        val porta = server.port
        server.shutdown()
        prese.clear()
        server = MockWebServer().apply { dispatcher = this@SupabaseFinto; start(porta) }
    }

    private inner class Presa : WebSocketListener() {
        lateinit var ws: WebSocket
        var canale = ""
        var filtri = listOf<JSONObject>()

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; prese += this }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { prese -= this }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { prese -= this }

        private fun rispondi(topic: String, ref: Any?, stato: String, risposta: JSONObject) = ws.send(JSONObject()
            .put("topic", topic).put("event", "phx_reply").put("ref", ref)
            .put("payload", JSONObject().put("status", stato).put("response", risposta)).toString())

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val topic = m.optString("topic")
            val ref = m.opt("ref")
            val carico = m.optJSONObject("payload") ?: JSONObject()
            when (m.optString("event")) {
                "heartbeat" -> { battiti++; rispondi(topic, ref, "ok", JSONObject()) }
                "access_token" -> rispondi(topic, ref, if (utente(carico.optString("access_token")) != null) "ok" else "error", JSONObject())
                "phx_join" -> {
                    val gettone = carico.optString("access_token")
                    if (utente(gettone) == null) { rispondi(topic, ref, "error", JSONObject().put("reason", "gettone non valido")); return }
                    val cambi = carico.optJSONObject("config")?.optJSONArray("postgres_changes") ?: JSONArray()
                    canale = topic
                    filtri = List(cambi.length()) { cambi.getJSONObject(it).put("id", it + 1) }
                    ingressi += gettone
                    rispondi(topic, ref, "ok", JSONObject().put("postgres_changes", JSONArray(filtri)))
                }
            }
        }
    }
}
