package io.github.elsalin.mibandoplusbridge;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int surface = 0x7f05030b;
        public static int surface_container_low = 0x7f05030c;
        public static int surface_variant = 0x7f05030d;
        public static int primary_container = 0x7f0502fb;
        public static int secondary_container = 0x7f050306;
        public static int tertiary_container = 0x7f050315;
        public static int error_container = 0x7f05005c;
        public static int outline = 0x7f0502f8;
        public static int outline_variant = 0x7f0502f9;
        public static int on_surface = 0x7f0502f5;
        public static int on_surface_variant = 0x7f0502f6;
        public static int on_primary_container = 0x7f0502f3;
        public static int on_secondary_container = 0x7f0502f4;
        public static int on_tertiary_container = 0x7f0502f7;
        public static int on_error_container = 0x7f0502f1;
        public static int primary = 0x7f0502fa;
        public static int tertiary = 0x7f050314;
        public static int error = 0x7f050059;
        public static int on_primary = 0x7f0502f2;
    }

    public static final class drawable {
        private drawable() { }
        public static int band_card = 0x7f070079;
        public static int ic_launcher_fg = 0x7f070091;
        public static int ic_qs_band = 0x7f070099;
        public static int ic_qs_watch = 0x7f07009a;
    }

    public static final class string {
        private string() { }
        public static int xposed_description = 0x7f0f00a6;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class bool {
        private bool() { }
        public static int light_bars = 0x7f040002;
    }

    public static final class style {
        private style() { }
        public static int ThemeOverlay_OplusBand_Dialog = 0x7f1002e8;
        public static int Theme_OplusBand = 0x7f100274;
        public static int Theme_OplusBand_Tile = 0x7f100275;
    }

    public static final class xml {
        private xml() { }
        public static int debug_log_paths = 0x7f120000;
        public static int device_center = 0x7f120001;
    }

    public static final class dimen {
        private dimen() { }
        public static int device_log_progress_wave_amplitude = 0x7f060000;
        public static int device_log_progress_wavelength_determinate = 0x7f060001;
        public static int device_log_progress_wave_speed = 0x7f060002;
    }

    public static final class id {
        private id() { }
        public static int device_log_progress_status = 0x7f080000;
        public static int device_log_progress = 0x7f080001;
    }

    public static final class layout {
        private layout() { }
        public static int dialog_device_log_progress = 0x7f0c0000;
    }
}
