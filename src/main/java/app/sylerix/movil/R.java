package app.sylerix.movil;

public final class R {
    private R() {}

    public static final class color {
        public static int azul_primario = 0x7f030003;
        public static int tinta_suave = 0x7f03000d;
        public static int papel = 0x7f03000b;
        public static int borde = 0x7f030004;
        public static int marino = 0x7f030008;
        public static int ambar = 0x7f030000;
        public static int teal_salud = 0x7f03000c;
        public static int ic_launcher_background = 0x7f030007;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int hola_titulo = 0x7f0b0011;
        public static int hola_subtitulo = 0x7f0b0010;
        private string() {}
    }

    public static final class style {
        public static int Theme_Sylerix = 0x7f0c0011;
        public static int Theme_Sylerix_Splash = 0x7f0c0012;
        private style() {}
    }

    public static final class drawable {
        public static int logo_vertical = 0x7f050009;
        public static int splash_icon = 0x7f050017;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;
        private mipmap() {}
    }
}
