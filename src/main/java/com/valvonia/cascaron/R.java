package com.valvonia.cascaron;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class style {

        private style() {}

        public static int Theme_ValvoNiaCascaron = 2131624202;
    }

    public static final class id {

        private id() {}

        public static int extract_bar = 2131230804;

        public static int extract_label = 2131230805;

        public static int extract_overlay = 2131230806;

        public static int webview = 2131230901;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2131755008;

        public static int network_security_config = 2131755009;
    }
}
