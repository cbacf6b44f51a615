package com.jalravan.felicitas

/**
 * La fase lunare di oggi. Nessuna chiamata esterna: calcolo contro un
 * novilunio noto e il mese sinodico medio. Precisione rozza, ma basta.
 */
object Luna {

    /** Il novilunio di riferimento: 6 gennaio 2000, 18:14 UTC. */
    private const val RIFERIMENTO_MS = 947_182_440_000L
    /** Il mese sinodico medio, in giorni. */
    private const val MESE_SINODICO_G = 29.530588853

    fun oggi(): String {
        // mod, unlike %, never gives a negative age for dates before the reference: -3 becomes
        // 26.53.
        val eta = ((System.currentTimeMillis() - RIFERIMENTO_MS) / 86_400_000.0).mod(MESE_SINODICO_G)

        // These are eight equal slices of about 3.69 days, each centred on its phase. An age of
        // 14.7 gives 3.98, plus half a slice, so slice 4; past 7.5 it is new moon again.
        return when (((eta / MESE_SINODICO_G * 8 + 0.5).toInt()) % 8) {
            0 -> "🌑 luna nuova"
            1 -> "🌒 luna crescente"
            2 -> "🌓 primo quarto"
            3 -> "🌔 gibbosa crescente"
            4 -> "🌕 luna piena"
            5 -> "🌖 gibbosa calante"
            6 -> "🌗 ultimo quarto"
            else -> "🌘 luna calante"
        }
    }
}
