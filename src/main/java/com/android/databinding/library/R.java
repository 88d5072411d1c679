package com.android.databinding.library;

public final class R {
    private R()
    {
    }

    public static final class attr
    {
        public static final int font = 2130968909;
        public static final int fontProviderAuthority = 2130968911;
        public static final int fontProviderCerts = 2130968912;
        public static final int fontProviderFetchStrategy = 2130968913;
        public static final int fontProviderFetchTimeout = 2130968914;
        public static final int fontProviderPackage = 2130968915;
        public static final int fontProviderQuery = 2130968916;
        public static final int fontStyle = 2130968917;
        public static final int fontWeight = 2130968919;

        private attr()
        {
        }
    }


    public static final class bool
    {

        public static final int abc_action_bar_embed_tabs = 0x7f050000;

        private bool()
        {
        }
    }


    public static final class color
    {

        public static final int notification_action_color_filter = 0x7f06009f;

        public static final int notification_icon_bg_color = 0x7f0600a0;

        public static final int ripple_material_light = 0x7f0600ae;

        public static final int secondary_text_default_material_light = 0x7f0600b0;

        private color()
        {
        }
    }


    public static final class dimen
    {


        public static final int compat_button_padding_vertical_material = 0x7f070073;

        public static final int notification_main_column_padding_top = 0x7f0700f1;

        public static final int notification_large_icon_height = 0x7f0700ef;

        public static final int notification_small_icon_background_padding = 0x7f0700f5;

        public static final int notification_big_circle_margin = 0x7f0700ed;

        public static final int compat_button_inset_vertical_material = 0x7f070071;

        public static final int notification_right_side_padding_top = 0x7f0700f4;

        public static final int notification_small_icon_size_as_large = 0x7f0700f6;

        public static final int notification_content_margin_start = 0x7f0700ee;

        public static final int notification_action_text_size = 0x7f0700ec;

        public static final int compat_button_inset_horizontal_material = 0x7f070070;

        public static final int notification_subtext_size = 0x7f0700f7;

        public static final int notification_media_narrow_margin = 0x7f0700f2;

        public static final int notification_top_pad_large_text = 0x7f0700fa;

        public static final int notification_action_icon_size = 0x7f0700eb;

        public static final int notification_large_icon_width = 0x7f0700f0;

        public static final int compat_button_padding_horizontal_material = 0x7f070072;

        public static final int notification_top_pad = 0x7f0700f9;

        public static final int compat_control_corner_material = 0x7f070074;

        public static final int notification_right_icon_size = 0x7f0700f3;

        private dimen()
        {
        }
    }


    public static final class drawable
    {

        public static final int notification_template_icon_bg = 0x7f080129;

        public static final int notification_bg_low_normal = 0x7f080123;

        public static final int notification_bg_low = 0x7f080122;

        public static final int notification_action_background = 0x7F080120;

        public static final int notification_template_icon_low_bg = 0x7F08012A;

        public static final int notification_bg = 0x7f080121;

        public static final int notify_panel_notification_icon_bg = 0x7f08012c;

        public static final int notification_bg_normal_pressed = 0x7f080126;

        public static final int notification_icon_background = 0x7f080127;

        public static final int notification_tile_bg = 0x7f08012b;

        public static final int notification_bg_normal = 0x7f080125;

        public static final int notification_bg_low_pressed = 0x7f080124;


        private drawable()
        {
        }
    }


    public static final class id
    {


        public static final int async = 0x7f0a003f;


        public static final int actions = 0x7f0a002f;


        public static final int icon_group = 0x7f0a013b;


        public static final int notification_main_column_container = 0x7f0a01d1;


        public static final int time = 0x7f0a02a5;


        public static final int notification_background = 0x7f0a01cf;


        public static final int right_icon = 0x7f0a0210;


        public static final int info = 0x7f0a0147;


        public static final int title = 0x7f0a02a8;


        public static final int text = 0x7f0a028b;


        public static final int chronometer = 0x7f0a0083;


        public static final int line3 = 0x7f0a0185;


        public static final int notification_main_column = 0x7f0a01d0;


        public static final int line1 = 0x7f0a0184;


        public static final int action_divider = 0x7f0a0024;


        public static final int right_side = 0x7f0a0211;


        public static final int forever = 0x7f0a010c;


        public static final int action_container = 0x7f0a0022;


        public static final int action_image = 0x7f0a0025;

        public static final int blocking = 0x7F0A004A;


        public static final int action_text = 0x7f0a002d;

        public static final int icon = 0x7f0a013a;


        public static final int italic = 0x7f0a0162;


        public static final int text2 = 0x7f0a028c;


        // Assigned in a static block, so it is not a compile-time constant
        public static final int dataBinding;

        static {
            dataBinding = 0x7f0a00b7;
        }

        public static final int normal = 0x7f0a01ce;

        private id()
        {
        }
    }


    public static final class integer
    {

        public static final int status_bar_notification_info_maxnum = 0x7f0b0012;

        private integer()
        {
        }
    }


    public static final class layout
    {


        public static final int notification_action_tombstone = 0x7f0D0098;


        public static final int notification_template_part_chronometer = 0x7F0D00A4;


        public static final int notification_template_custom_big = 0x7F0D009F;


        public static final int notification_template_part_time = 0x7F0D00A5;


        public static final int notification_action = 0x7F0D0097;


        public static final int notification_template_icon_group = 0x7F0D00A0;


        private layout()
        {
        }
    }


    public static final class string
    {

        public static final int status_bar_notification_info_overflow = 0x7f120192;

        private string()
        {
        }
    }


    public static final class style
    {

        public static final int TextAppearance_Compat_Notification_Title = 0x7F130127;


        public static final int Widget_Compat_NotificationActionText = 0x7F1301D2;


        public static final int TextAppearance_Compat_Notification = 0x7F13011F;


        public static final int Widget_Compat_NotificationActionContainer = 0x7F1301D1;


        public static final int TextAppearance_Compat_Notification_Line2 = 0x7F130122;


        public static final int TextAppearance_Compat_Notification_Info = 0x7F130120;


        public static final int TextAppearance_Compat_Notification_Time = 0x7F130125;


        private style()
        {
        }
    }


    public static final class styleable
    {

        public static final int[] FontFamily = {
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery
        };

        /**
         * Font family attributes, indices into {@link #FontFamily}.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                android.R.attr.ttcIndex,
                android.R.attr.fontVariationSettings,
                R.attr.font,
                R.attr.fontStyle,
                0x7f040156,
                R.attr.fontWeight,
                0x7f0402af
        };

        /**
         * Font attributes, indices into {@link #FontFamilyFont}.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        private styleable()
        {
        }
    }

}
