package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130968616;
        public static final int font = 2130968848;
        public static final int fontProviderAuthority = 2130968852;
        public static final int fontProviderCerts = 2130968853;
        public static final int fontProviderFetchStrategy = 2130968854;
        public static final int fontProviderFetchTimeout = 2130968855;
        public static final int fontProviderPackage = 2130968856;
        public static final int fontProviderQuery = 2130968857;
        public static final int fontStyle = 2130968858;
        public static final int fontVariationSettings = 2130968859;
        public static final int fontWeight = 2130968860;
        public static final int ttcIndex = 2130969241;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099800;
        public static final int notification_icon_bg_color = 2131099801;
        public static final int ripple_material_light = 2131099818;
        public static final int secondary_text_default_material_light = 2131099820;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165286;
        public static final int compat_button_inset_vertical_material = 2131165287;
        public static final int compat_button_padding_horizontal_material = 2131165288;
        public static final int compat_button_padding_vertical_material = 2131165289;
        public static final int compat_control_corner_material = 2131165290;
        public static final int compat_notification_large_icon_max_height = 2131165291;
        public static final int compat_notification_large_icon_max_width = 2131165292;
        public static final int notification_action_icon_size = 2131165438;
        public static final int notification_action_text_size = 2131165439;
        public static final int notification_big_circle_margin = 2131165440;
        public static final int notification_content_margin_start = 2131165441;
        public static final int notification_large_icon_height = 2131165442;
        public static final int notification_large_icon_width = 2131165443;
        public static final int notification_main_column_padding_top = 2131165444;
        public static final int notification_media_narrow_margin = 2131165445;
        public static final int notification_right_icon_size = 2131165446;
        public static final int notification_right_side_padding_top = 2131165447;
        public static final int notification_small_icon_background_padding = 2131165448;
        public static final int notification_small_icon_size_as_large = 2131165449;
        public static final int notification_subtext_size = 2131165450;
        public static final int notification_top_pad = 2131165451;
        public static final int notification_top_pad_large_text = 2131165452;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230951;
        public static final int notification_bg = 2131230952;
        public static final int notification_bg_low = 2131230953;
        public static final int notification_bg_low_normal = 2131230954;
        public static final int notification_bg_low_pressed = 2131230955;
        public static final int notification_bg_normal = 2131230956;
        public static final int notification_bg_normal_pressed = 2131230957;
        public static final int notification_icon_background = 2131230958;
        public static final int notification_template_icon_bg = 2131230959;
        public static final int notification_template_icon_low_bg = 2131230960;
        public static final int notification_tile_bg = 2131230961;
        public static final int notify_panel_notification_icon_bg = 2131230962;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131361839;
        public static final int action_divider = 2131361841;
        public static final int action_image = 2131361842;
        public static final int action_text = 2131361848;
        public static final int actions = 2131361849;
        public static final int async = 2131361857;
        public static final int blocking = 2131361863;
        public static final int chronometer = 2131361932;
        public static final int forever = 2131362009;
        public static final int icon = 2131362019;
        public static final int icon_group = 2131362020;
        public static final int info = 2131362058;
        public static final int italic = 2131362061;
        public static final int line1 = 2131362081;
        public static final int line3 = 2131362082;
        public static final int normal = 2131362148;
        public static final int notification_background = 2131362149;
        public static final int notification_main_column = 2131362150;
        public static final int notification_main_column_container = 2131362151;
        public static final int right_icon = 2131362171;
        public static final int right_side = 2131362172;
        public static final int tag_transition_group = 2131362227;
        public static final int tag_unhandled_key_event_manager = 2131362228;
        public static final int tag_unhandled_key_listeners = 2131362229;
        public static final int text = 2131362231;
        public static final int text2 = 2131362232;
        public static final int time = 2131362243;
        public static final int title = 2131362244;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427344;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131558551;
        public static final int notification_action_tombstone = 2131558552;
        public static final int notification_template_custom_big = 2131558561;
        public static final int notification_template_icon_group = 2131558562;
        public static final int notification_template_part_chronometer = 2131558566;
        public static final int notification_template_part_time = 2131558567;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131820674;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886390;
        public static final int TextAppearance_Compat_Notification_Info = 2131886391;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886393;
        public static final int TextAppearance_Compat_Notification_Time = 2131886396;
        public static final int TextAppearance_Compat_Notification_Title = 2131886398;
        public static final int Widget_Compat_NotificationActionContainer = 2131886570;
        public static final int Widget_Compat_NotificationActionText = 2131886571;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, R.attr.alpha};
        public static int ColorStateListItem_alpha = 2;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        private styleable() {
        }
    }
}
