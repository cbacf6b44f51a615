package com.jalravan.felicitas;

/** Risorse dell'app. (Questo file è generato automaticamente dal sistema di build.) */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int avorio = 0x7f010000;
        public static int carta = 0x7f010001;
        public static int navy = 0x7f010002;
        public static int oro = 0x7f010003;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notifica = 0x7f020000;
        public static int riquadro_sfondo = 0x7f020001;
    }

    public static final class id {
        private id() {}
        public static int riquadro = 0x7f030000;
        public static int riquadro_data = 0x7f030001;
        public static int riquadro_luna = 0x7f030002;
    }

    public static final class layout {
        private layout() {}
        public static int riquadro_giorno = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_bg = 0x7f050001;
        public static int ic_launcher_fg = 0x7f050002;
        public static int ic_launcher_round = 0x7f050003;
    }

    public static final class raw {
        private raw() {}
        public static int campane_app = 0x7f060000;
    }

    public static final class string {
        private string() {}
        public static int annulla = 0x7f070000;
        public static int app_name = 0x7f070001;
        public static int avvisi_quanti = 0x7f070002;
        public static int avviso_completato = 0x7f070003;
        public static int avviso_esegue = 0x7f070004;
        public static int avviso_invito = 0x7f070005;
        public static int avviso_messaggio = 0x7f070006;
        public static int canale_connessione = 0x7f070007;
        public static int canale_felicitas = 0x7f070008;
        public static int canale_promemoria = 0x7f070009;
        public static int filo_in_ascolto = 0x7f07000a;
    }

    public static final class style {
        private style() {}
        public static int Theme_Felicitas = 0x7f080000;
        public static int Theme_Felicitas_Trasparente = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int riquadro_giorno_info = 0x7f090000;
    }
}
