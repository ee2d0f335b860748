package it.dorbeno.webcam;

public final class R {
    private R() {}
    public static final class color {
        public static int blu = 0x7f020002;
        public static int sfondo = 0x7f020007;
        private color() {}
    }
    public static final class drawable {
        public static int ic_notifica = 0x7f040006;
        public static int logo_bianco = 0x7f040007;
        private drawable() {}
    }
    public static final class font {
        public static int plus_jakarta_sans_bold = 0x7f050000;
        public static int plus_jakarta_sans_extrabold = 0x7f050001;
        public static int plus_jakarta_sans_regular = 0x7f050002;
        public static int plus_jakarta_sans_semibold = 0x7f050003;
        private font() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_background = 0x7f090001;
        public static int ic_launcher_foreground = 0x7f090002;
        private mipmap() {}
    }
    public static final class style {
        public static int Tema_DorbeNo = 0x7f0b0005;
        private style() {}
    }
    public static final class xml {
        public static int admin = 0x7f0d0000;
        private xml() {}
    }
}
