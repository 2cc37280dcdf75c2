/*
 * Holds fixed integer identifiers for UI resources, grouped by kind into nested holder classes:
 * layouts, drawables, colors, styles, dimensions, theme attributes, view IDs, integers and
 * styleable index tables. Nothing here runs logic or computes a value. Callers read each value as
 * a qualified path such as UiResourceIds.color.ujet_white. Each int field is a compile-time
 * constant, so javac copies its value into every class that reads it, and changing one means
 * recompiling those readers. The styleable section links the attr values to array positions: each
 * int[] lists attr identifiers, and each index constant names one position in one of those arrays.
 */
package co.lorbemex.android.ui;

/**
 * A final outer class whose only role is a namespace. Every nested class follows the same pattern:
 * public static final fields plus a private no-argument constructor, so none of them is ever
 * instantiated.
 */
public final class UiResourceIds {

    /**
     * No code in this class calls this constructor, and outside code cannot, so no instance ever
     * exists and every access goes through the static fields.
     */
    private UiResourceIds() {
        // Hide constructor
    }

    /**
     * Layout identifiers. The lowercase nested class name lets call sites read like
     * UiResourceIds.layout.chat_input_bar_layout. The values are plain literals that nothing here
     * computes or checks, so each is correct only while it equals the identifier carried by the
     * resource of the same name.
     */
    public static final class layout {
        public static final int header_footer_message_view_holder = 2131492951;
        public static final int chat_input_bar_layout = 2131492903;
        public static final int chat_content_card_layout = 2131492901;
        public static final int chat_content_cards_container_layout = 2131492902;
        public static final int ujet_view_chat_web_form = 2131493126;
        /**
         * The picker screen and a single picker row have separate identifiers; the row value is
         * the one to use when building each list entry.
         */
        public static final int ujet_picker = 2131493092;
        public static final int ujet_picker_item = 2131493093;

        /**
         * Without this private constructor, Java would add a public default constructor and allow
         * pointless instances of a constants holder.
         */
        private layout() {}
    }

    /**
     * Drawable identifiers, one int per image or shape. Several come in families, such as the
     * close icons in gray, light, pressed and white forms. Each variant is its own unrelated
     * number, so changing appearance means passing a different constant, not adjusting a value.
     */
    public static final class drawable {
        public static final int ujet_ic_chat_actions = 2131231073;
        public static final int ujet_ic_escalate_chat = 2131231106;
        public static final int ujet_fragment_background = 2131231062;
        public static final int ujet_download_attachment_icon = 2131231042;
        public static final int ujet_ic_cobrowse_chat = 2131231092;
        public static final int ujet_ic_cobrowse_active_call = 2131231090;
        /**
         * The light-mode and dark-mode icons are two separate constants, and nothing in this class
         * chooses between them. The caller has to pick one per theme, and supporting another mode
         * means adding another field.
         */
        public static final int ujet_email_success_icon_light_mode = 2131231049;
        public static final int ujet_email_success_icon_dark_mode = 2131231048;
        public static final int ujet_bordered_background = 2131231008;
        public static final int ujet_button_close_gray = 2131231015;
        /**
         * The resend icon and its background are separate identifiers; applying one does not bring
         * in the other.
         */
        public static final int ujet_button_resend = 2131231020;
        public static final int ujet_button_resend_bg = 2131231021;
        public static final int ujet_ic_camera = 2131231071;
        public static final int ujet_ic_close = 2131231084;
        public static final int ujet_ic_close_gray = 2131231085;
        public static final int ujet_ic_close_light = 2131231086;
        public static final int ujet_ic_close_pressed = 2131231087;
        public static final int ujet_ic_close_white = 2131231088;
        public static final int ujet_ic_cobrowse_active_chat = 2131231091;
        public static final int ujet_ic_csat_check = 2131231093;
        public static final int ujet_list_view_fading_gradient = 2131231152;
        public static final int ujet_picker_list_selector_background = 2131231170;
        public static final int ujet_smart_action_verification_background = 2131231182;

        /**
         * Same private-constructor guard as the other holders.
         */
        private drawable() {}
    }

    /**
     * Color identifiers. These ints name colors rather than encode them: 2131100598 under
     * ujet_white is an identifier, not an ARGB value. It must go through a color lookup before
     * being drawn, and passing it straight to a setter that expects ARGB would paint whatever
     * color those bits happen to form.
     */
    public static final class color {
        /**
         * Many colors come as a base name plus a _dark twin, as here. The two values share only
         * the naming pattern, so code that switches themes has to select the matching field
         * explicitly.
         */
        public static final int ujet_attachment_download_icon = 2131100478;
        public static final int ujet_attachment_download_icon_dark = 2131100479;
        public static final int ujet_chat_local_message_background = 2131100504;
        public static final int ujet_chat_local_message_background_dark = 2131100505;
        public static final int ujet_chat_local_message_text_color = 2131100506;
        public static final int ujet_chat_local_message_text_color_dark = 2131100507;
        public static final int ujet_chat_remote_message_text_color = 2131100517;
        public static final int ujet_chat_remote_message_text_color_dark = 2131100518;
        public static final int ujet_document_generic_icon = 2131100539;
        public static final int ujet_document_generic_icon_dark = 2131100540;
        public static final int ujet_attachment_failure_icon = 2131100480;
        public static final int ujet_attachment_success_icon = 2131100481;
        public static final int ujet_attachment_success_icon_dark = 2131100482;
        /**
         * The dark partner of ujet_background is ujet_background_color_dark, not
         * ujet_background_dark. Code that builds a dark name by appending _dark to a base name
         * would miss it.
         */
        public static final int ujet_background = 2131100483;
        public static final int ujet_background_color_dark = 2131100484;
        public static final int ujet_background_overlay_color_dark = 2131100485;
        public static final int ujet_black = 2131100486;
        public static final int ujet_blue_light = 2131100487;
        public static final int ujet_blue_lighter = 2131100488;
        public static final int ujet_bottom_sheet_divider_color = 2131100489;
        public static final int ujet_channel_border_color_dark = 2131100497;
        public static final int ujet_channel_icon_color_dark = 2131100498;
        public static final int ujet_chat_actions_menu_text_color = 2131100501;
        public static final int ujet_chat_end_user_message_bottom_bubble_dark = 2131100502;
        public static final int ujet_chat_end_user_message_top_bubble_dark = 2131100503;
        public static final int ujet_chat_message_background = 2131100508;
        public static final int ujet_chat_message_background_dark = 2131100509;
        public static final int ujet_chat_post_session_border_color = 2131100510;
        public static final int ujet_chat_quick_reply_buttons_background_color = 2131100511;
        public static final int ujet_chat_quick_reply_buttons_disabled_text_color = 2131100512;
        public static final int ujet_chat_quick_reply_buttons_stroke_color = 2131100513;
        public static final int ujet_chat_quick_reply_buttons_text_color = 2131100514;
        public static final int ujet_chat_remote_agent_message_background = 2131100515;
        public static final int ujet_chat_remote_agent_message_background_dark = 2131100516;
        public static final int ujet_chat_remote_virtual_agent_message_border_dark = 2131100519;
        public static final int ujet_chat_web_form_close_text_color = 2131100520;
        public static final int ujet_chat_web_form_error_text_color = 2131100521;
        public static final int ujet_chat_web_form_error_text_color_dark = 2131100522;
        public static final int ujet_chat_web_form_title_text_color = 2131100523;
        public static final int ujet_chat_web_form_title_text_color_dark = 2131100524;
        public static final int ujet_content_card_background_color = 2131100525;
        public static final int ujet_content_card_background_color_dark = 2131100526;
        /**
         * This pair uses explicit _dark and _light suffixes and has no plain base name, unlike the
         * base and _dark pairs above. A name-based lookup has to handle both forms.
         */
        public static final int ujet_content_card_button_secondary_dark = 2131100527;
        public static final int ujet_content_card_button_secondary_light = 2131100528;
        public static final int ujet_danger = 2131100530;
        public static final int ujet_disabled = 2131100531;
        public static final int ujet_disabled_background = 2131100532;
        public static final int ujet_disabled_text = 2131100533;
        public static final int ujet_disabled_text_mask = 2131100534;
        public static final int ujet_document_audio_icon = 2131100535;
        public static final int ujet_document_audio_icon_dark = 2131100536;
        public static final int ujet_document_excel_icon = 2131100537;
        public static final int ujet_document_excel_icon_dark = 2131100538;
        public static final int ujet_document_pdf_icon = 2131100541;
        public static final int ujet_document_pdf_icon_dark = 2131100542;
        public static final int ujet_document_power_point_icon = 2131100543;
        public static final int ujet_document_power_point_icon_dark = 2131100544;
        public static final int ujet_document_text_icon = 2131100545;
        public static final int ujet_document_text_icon_dark = 2131100546;
        public static final int ujet_document_video_icon = 2131100547;
        public static final int ujet_document_video_icon_dark = 2131100548;
        public static final int ujet_document_word_icon = 2131100549;
        public static final int ujet_document_word_icon_dark = 2131100550;
        public static final int ujet_error = 2131100551;
        public static final int ujet_gray = 2131100552;
        public static final int ujet_gray_light = 2131100553;
        public static final int ujet_gray_lighter = 2131100554;
        public static final int ujet_green = 2131100555;
        public static final int ujet_green_dark = 2131100556;
        public static final int ujet_green_light = 2131100557;
        public static final int ujet_hint_color = 2131100558;
        public static final int ujet_incoming_call_accept = 2131100559;
        public static final int ujet_incoming_call_background = 2131100560;
        public static final int ujet_incoming_call_decline = 2131100561;
        public static final int ujet_incoming_call_name = 2131100562;
        public static final int ujet_incoming_call_name_dark = 2131100563;
        public static final int ujet_incoming_call_title = 2131100564;
        public static final int ujet_message_link_text_color = 2131100567;
        public static final int ujet_message_link_text_color_dark = 2131100568;
        public static final int ujet_orange = 2131100569;
        public static final int ujet_picker_background_color_dark = 2131100570;
        /**
         * Picker disabled colors again use the _dark and _light form, while the picker background,
         * highlight and separator are declared only in _dark form.
         */
        public static final int ujet_picker_disabled_color_dark = 2131100571;
        public static final int ujet_picker_disabled_color_light = 2131100572;
        public static final int ujet_picker_highlighted_color_dark = 2131100573;
        public static final int ujet_picker_separator_color_dark = 2131100574;
        public static final int ujet_place_holder_text_color_dark = 2131100575;
        public static final int ujet_place_holder_text_color_light = 2131100576;
        public static final int ujet_plain_gray_button = 2131100577;
        public static final int ujet_primary = 2131100578;
        public static final int ujet_primary_dark = 2131100579;
        public static final int ujet_primary_light = 2131100580;
        public static final int ujet_red = 2131100581;
        public static final int ujet_success_color = 2131100582;
        public static final int ujet_survey_free_form_gray_dark = 2131100583;
        public static final int ujet_survey_free_form_gray_light = 2131100584;
        public static final int ujet_survey_gray = 2131100585;
        public static final int ujet_survey_gray_dark = 2131100586;
        public static final int ujet_survey_stars_gray = 2131100587;
        public static final int ujet_text_focus_background = 2131100588;
        public static final int ujet_text_focus_background_dark = 2131100589;
        /**
         * The three text tones are each split into _dark and _light fields, six constants in all,
         * with no neutral default among them.
         */
        public static final int ujet_text_primary_dark = 2131100590;
        public static final int ujet_text_primary_light = 2131100591;
        public static final int ujet_text_secondary_dark = 2131100592;
        public static final int ujet_text_secondary_light = 2131100593;
        public static final int ujet_text_tertiary_dark = 2131100594;
        public static final int ujet_text_tertiary_light = 2131100595;
        public static final int ujet_voice_mail_icon_color = 2131100596;
        public static final int ujet_warning = 2131100597;
        public static final int ujet_white = 2131100598;

        /**
         * Same private-constructor guard as the other holders.
         */
        private color() {}
    }

    /**
     * Style and theme identifiers. Names share prefixes such as UjetButton and Ujet_PickerUI, but
     * the numbers show no parent-child link. Each is a separate identifier, and nothing here
     * relates one style to another.
     */
    public static final class style {
        public static final int Ujet = 2131952564;
        public static final int Theme_Ujet = 2131952441;
        public static final int Theme_Ujet_Bridge = 2131952442;
        public static final int Theme_AppCompat_Translucent = 2131952356;
        public static final int Theme_Ujet_Dialog = 2131952444;
        public static final int UjetButton_Default = 2131952586;
        public static final int UjetButton_Inverted = 2131952592;
        public static final int UjetButton_Flat = 2131952587;
        public static final int UjetButton_Flat_Exit = 2131952588;
        public static final int UjetButton_Light = 2131952593;
        public static final int UjetButton_Channel = 2131952585;
        /**
         * UjetWarningButton does not follow the UjetButton_ prefix of the other button styles, so
         * a search by that prefix misses it.
         */
        public static final int UjetWarningButton = 2131952612;
        public static final int UjetButton_Gray = 2131952589;
        public static final int UjetToolbarTitleTextStyle = 2131952611;
        public static final int UjetToolBarStyle = 2131952610;
        public static final int UjetButton_QuickReplyButton = 2131952594;
        public static final int UjetButton_QuickReplyListButton = 2131952595;
        /**
         * The picker item styles are named by their place relative to the centre row: center,
         * near, far, no-center and small. No mapping from row position to style exists here, so
         * the caller decides which one each row gets.
         */
        public static final int Ujet_PickerUI_ListView = 2131952568;
        public static final int Ujet_PickerUI_Center_Item = 2131952566;
        public static final int Ujet_PickerUI_Far_Center_Item = 2131952567;
        public static final int Ujet_PickerUI_Near_Center_Item = 2131952569;
        public static final int Ujet_PickerUI_No_Center_Item = 2131952570;
        public static final int Ujet_PickerUI_Small_Item = 2131952571;
        public static final int Theme_UjetMediaPreview = 2131952446;
        public static final int Theme_Ujet_Bridge_NoToolBar = 2131952443;
        public static final int UjetButton = 2131952584;
        public static final int UjetChatBounds = 2131952598;

        /**
         * Same private-constructor guard as the other holders.
         */
        private style() {}
    }

    /**
     * Dimension identifiers. Each names a size resource, not a pixel count: 2131166031 under
     * ujet_button_radius must be resolved through a dimension lookup before it can be used as a
     * length.
     */
    public static final class dimen {
        public static final int list_item_spacing = 2131165380;
        public static final int list_item_spacing_half = 2131165381;
        public static final int ujet_avatar = 2131166029;
        public static final int ujet_avatar_background = 2131166030;
        public static final int ujet_description = 2131166076;
        public static final int ujet_chat_message_avatar_size = 2131166057;
        /**
         * The half, negative-half and quarter avatar sizes are their own identifiers, not
         * arithmetic on ujet_chat_message_avatar_size. Changing the full size does not move them;
         * each changes only when its own value does.
         */
        public static final int ujet_chat_message_avatar_size_half = 2131166058;
        public static final int ujet_chat_message_avatar_size_half_negative = 2131166059;
        public static final int ujet_chat_message_avatar_size_quarter = 2131166060;
        public static final int ujet_chat_message_margin = 2131166061;
        public static final int ujet_chat_message_padding = 2131166062;
        public static final int ujet_chat_input_bar_layout_padding = 2131166056;
        public static final int ujet_chat_corner_radius = 2131166053;
        public static final int ujet_chat_input_bar_icon_margin = 2131166054;
        public static final int ujet_chat_input_bar_icon_params = 2131166055;
        public static final int ujet_picker_height = 2131166115;
        public static final int ujet_picker_title_top_margin = 2131166120;
        public static final int ujet_picker_description_top_margin = 2131166114;
        public static final int ujet_picker_next_button_bottom_margin = 2131166119;
        public static final int ujet_picker_layout_margin = 2131166118;
        public static final int ujet_picker_white_background_top_bottom_margin = 2131166124;
        public static final int ujet_picker_white_background_start_end_margin = 2131166122;
        /**
         * The landscape variants are separate constants. Nothing here switches on orientation, so
         * the caller chooses between the plain field and its _landscape field.
         */
        public static final int ujet_picker_white_background_top_bottom_margin_landscape = 2131166125;
        public static final int ujet_picker_white_background_start_end_margin_landscape = 2131166123;
        public static final int ujet_survey_error_top_margin = 2131166139;
        public static final int ujet_chat_agent_name_margin_left = 2131166052;
        public static final int ujet_dialog_outside_margin = 2131166079;
        public static final int ujet_dialog_padding = 2131166080;
        public static final int ujet_survey_screen_margin = 2131166141;
        public static final int ujet_survey_outline_stroke = 2131166140;
        public static final int ujet_survey_title_margin = 2131166145;
        public static final int ujet_survey_top_margin = 2131166146;
        public static final int ujet_survey_thank_you_screen_button_bottom_margin = 2131166142;
        public static final int ujet_survey_thank_you_screen_top_padding = 2131166143;
        /**
         * The large-text padding is another separate identifier beside the normal top padding;
         * choosing it depends on the caller.
         */
        public static final int ujet_survey_thank_you_screen_top_padding_large_text = 2131166144;
        public static final int ujet_icon = 2131166099;
        public static final int ujet_psa_scroll_view_bottom_margin = 2131166131;
        public static final int ujet_psa_scroll_view_top_margin = 2131166134;
        public static final int ujet_psa_top_padding = 2131166136;
        public static final int ujet_psa_bottom_margin = 2131166126;
        public static final int ujet_psa_next_button_end_margin = 2131166129;
        public static final int ujet_psa_next_button_start_margin = 2131166130;
        public static final int ujet_psa_next_button_bottom_margin = 2131166128;
        public static final int ujet_psa_scroll_view_container_start_margin = 2131166133;
        public static final int ujet_psa_scroll_view_container_end_margin = 2131166132;
        public static final int ujet_psa_toolbar_height = 2131166135;
        public static final int ujet_psa_bottom_padding = 2131166127;
        public static final int ujet_channel_view_min_height = 2131166049;
        public static final int ujet_channel_view_start_margin = 2131166051;
        public static final int ujet_channel_list_view_top_margin = 2131166045;
        public static final int ujet_channel_list_view_bottom_margin = 2131166044;
        public static final int ujet_channel_button_margin = 2131166040;
        public static final int ujet_channel_button_stroke = 2131166041;
        public static final int ujet_channel_icon_margin = 2131166043;
        public static final int ujet_channel_top_margin = 2131166047;
        public static final int ujet_channel_text_start_margin = 2131166046;
        public static final int ujet_channel_view_padding = 2131166050;
        public static final int ujet_channel_view_bottom_margin = 2131166048;
        public static final int ujet_picker_item_height = 2131166116;
        public static final int ujet_picker_item_text_size = 2131166117;
        public static final int ujet_chat_message_triangle = 2131166063;
        public static final int ujet_chat_quick_reply_text_size = 2131166074;
        public static final int ujet_call_views_top_margin = 2131166037;
        public static final int ujet_call_toolbar_top_margin = 2131166035;
        public static final int ujet_call_toolbar_top_margin_landscape = 2131166036;
        public static final int ujet_call_start_end_margin_landscape = 2131166034;
        public static final int ujet_call_extra_scrollable_margin = 2131166032;
        public static final int ujet_channel_extra_scrollable_margin = 2131166042;
        public static final int ujet_button_radius = 2131166031;
        public static final int ujet_margin = 2131166103;
        public static final int ujet_toggle_button = 2131166149;
        public static final int ujet_heading_1 = 2131166096;
        public static final int ujet_heading_2 = 2131166097;
        public static final int ujet_heading_3 = 2131166098;
        public static final int ujet_icon_medium = 2131166100;
        public static final int ujet_icon_small = 2131166101;
        public static final int ujet_in_call_icon = 2131166102;
        public static final int ujet_title = 2131166148;
        public static final int ujet_timer = 2131166147;
        public static final int ujet_wheel = 2131166150;
        public static final int ujet_rate_star = 2131166137;
        public static final int ujet_dialog_text_size = 2131166081;
        public static final int ujet_dialog_margin = 2131166078;
        public static final int ujet_resize_dialog_start_margin = 2131166138;
        public static final int ujet_dialog_half_margin = 2131166077;
        public static final int ujet_md_button_textsize = 2131166113;
        public static final int ujet_call_white_background_top_margin_landscape = 2131166039;
        public static final int ujet_call_white_background_top_margin = 2131166038;
        public static final int ujet_call_extra_white_background_margin = 2131166033;
        public static final int ujet_picker_white_background_bottom_margin = 2131166121;
        public static final int ujet_fancy_button_padding = 2131166094;
        public static final int ujet_download_attachment_icon_corner_radius = 2131166083;
        public static final int ujet_dialog_top_margin = 2131166082;
        public static final int ujet_fragment_layout_margin = 2131166095;

        // Chat Quick Reply Buttons
        public static final int ujet_chat_quick_reply_buttons_vertical_padding = 2131166073;
        /**
         * Horizontal padding exists as a general value and again as separate start/end and
         * top/bottom values in the next lines. Each is a distinct identifier, so changing one
         * leaves the others as they were.
         */
        public static final int ujet_chat_quick_reply_buttons_horizontal_padding = 2131166065;

        public static final int ujet_chat_quick_reply_buttons_horizontal_padding_start_end = 2131166066;
        public static final int ujet_chat_quick_reply_buttons_horizontal_padding_top_bottom = 2131166067;
        public static final int ujet_chat_quick_reply_buttons_corner_radius = 2131166064;
        /**
         * The minimum height and minimum width of a quick-reply button are independent values, so
         * one can be changed without affecting the other.
         */
        public static final int ujet_chat_quick_reply_buttons_min_height = 2131166069;
        public static final int ujet_chat_quick_reply_buttons_inset_top_bottom = 2131166068;
        public static final int ujet_chat_quick_reply_buttons_min_width = 2131166070;
        public static final int ujet_chat_quick_reply_buttons_vertical_margin = 2131166072;
        public static final int ujet_chat_quick_reply_buttons_stroke = 2131166071;

        // Sticky Buttons
        public static final int ujet_chat_sticky_buttons_corner_radius = 2131166075;

        /**
         * Same private-constructor guard as the other holders.
         */
        private dimen() {}
    }

    /**
     * Theme attribute identifiers. Unlike the other groups, these values reappear inside the
     * styleable arrays below. For example, ujet_buttonRadius, 2130969827, is entry 0 of
     * styleable.UjetAttrs, so changing a value here without changing the matching array entry
     * would break the index mapping.
     */
    public static final class attr {
        // Basics theming
        public static final int ujet_colorPrimary = 2130969855;
        public static final int ujet_colorPrimaryDark = 2130969856;
        /**
         * The background and window background colors each have a Dark counterpart; in
         * styleable.UjetAttrs they sit at indexes 12, 13, 31 and 32.
         */
        public static final int ujet_colorBackground = 2130969843;
        public static final int ujet_colorBackgroundDark = 2130969844;
        public static final int ujet_colorWindowBackground = 2130969862;
        public static final int ujet_colorWindowBackgroundDark = 2130969863;
        /**
         * At 2130969930, ujet_typeFace is the largest value listed in styleable.UjetAttrs and
         * therefore its last entry, index 35.
         */
        public static final int ujet_typeFace = 2130969930;

        // PickerUI Theming
        public static final int UjetPickerUI = 2130968578;
        /**
         * These four attributes are exactly the entries of styleable.UjetPickerUI in this order,
         * at indexes 0 to 3. The attr.UjetPickerUI value, 2130968578, is not one of them, even
         * though the array shares its name.
         */
        public static final int backgroundColor = 2130968650;
        public static final int entries = 2130969019;
        public static final int textCenterColor = 2130969719;
        public static final int textNoCenterColor = 2130969733;

        // Button theme
        public static final int ujet_buttonRadius = 2130969827;
        public static final int ujet_colorText = 2130969857;
        /**
         * The quick-reply color attributes come in base and Dark pairs for text, background,
         * stroke, pressed text and pressed background, ten values in all. Sorted by value, they
         * fill styleable.UjetAttrs indexes 14 to 23. For example,
         * ujet_colorChatQuickReplyButtonText, 2130969853, lands at index 22.
         */
        public static final int ujet_colorChatQuickReplyButtonText = 2130969853;
        public static final int ujet_colorChatQuickReplyButtonTextDark = 2130969854;
        public static final int ujet_colorChatQuickReplyButtonBackground = 2130969845;
        public static final int ujet_colorChatQuickReplyButtonBackgroundDark = 2130969846;
        public static final int ujet_colorChatQuickReplyButtonStroke = 2130969851;
        public static final int ujet_colorChatQuickReplyButtonStrokeDark = 2130969852;
        public static final int ujet_colorChatQuickReplyButtonPressedText = 2130969849;
        public static final int ujet_colorChatQuickReplyButtonPressedTextDark = 2130969850;
        public static final int ujet_colorChatQuickReplyButtonPressedBackground = 2130969847;
        public static final int ujet_colorChatQuickReplyButtonPressedBackgroundDark = 2130969848;
        /**
         * The non-color quick-reply attributes occupy styleable.UjetAttrs indexes 5 to 11.
         * Positions follow numeric value, not declaration order:
         * ujet_chatQuickReplyButtonAlignment, 2130969832, is index 5 even though it is declared
         * after the typeface attribute at 2130969836, index 9.
         */
        public static final int ujet_chatQuickReplyButtonTypeFace = 2130969836;
        public static final int ujet_chatQuickReplyButtonAlignment = 2130969832;
        public static final int ujet_chatQuickReplyButtonCornerRadius = 2130969833;
        public static final int ujet_chatQuickReplyButtonHorizontalPadding = 2130969834;
        public static final int ujet_chatQuickReplyButtonVerticalPadding = 2130969838;
        public static final int ujet_chatQuickReplyButtonVerticalMargin = 2130969837;
        public static final int ujet_chatQuickReplyButtonStrokeWidth = 2130969835;

        /**
         * These four button text colors fill UjetAttrs indexes 27 to 30, ordered by value.
         * ujet_colorTextButtonSelected, 2130969861, is declared second but sits at index 30, after
         * the two Cancel values at 28 and 29.
         */
        public static final int ujet_colorTextButton = 2130969858;
        public static final int ujet_colorTextButtonSelected = 2130969861;
        public static final int ujet_colorTextButtonCancel = 2130969859;
        public static final int ujet_colorTextButtonCancelSelected = 2130969860;

        // Logo
        public static final int ujet_companyLogo = 2130969864;
        /**
         * The logo and avatar attributes are UjetAttrs entries 33 and 34, just before
         * ujet_typeFace.
         */
        public static final int ujet_defaultAvatar = 2130969865;

        // Chat Header
        public static final int ujet_chatCustomHeaderTextSize = 2130969830;
        /**
         * The custom header attributes take UjetAttrs indexes 1 to 4.
         * ujet_chatCustomHeaderTextSize, 2130969830, is declared first but ends up at index 3,
         * because its value is larger than those of the two color attributes.
         */
        public static final int ujet_chatCustomHeaderTextColor = 2130969828;
        public static final int ujet_chatCustomHeaderTextColorDark = 2130969829;
        public static final int ujet_chatCustomHeaderTextStyle = 2130969831;

        // Fancy Buttons
        public static final int ujet_fb_autoResizeText = 2130969882;
        /**
         * The fancy button attributes are 34 consecutive values from 2130969882 to 2130969915,
         * declared in numeric order. They match styleable.UjetFancyButtonsAttrs one to one; for
         * example, ujet_fb_borderColor, 2130969883, is entry 1.
         */
        public static final int ujet_fb_borderColor = 2130969883;
        public static final int ujet_fb_borderWidth = 2130969884;
        public static final int ujet_fb_contentGravity = 2130969885;
        public static final int ujet_fb_defaultColor = 2130969886;
        public static final int ujet_fb_disabledTextColor = 2130969887;
        public static final int ujet_fb_enableRipple = 2130969888;
        public static final int ujet_fb_focusBorderColor = 2130969889;
        public static final int ujet_fb_focusColor = 2130969890;
        public static final int ujet_fb_focusIconColor = 2130969891;
        public static final int ujet_fb_focusTextColor = 2130969892;
        public static final int ujet_fb_fontIconResource = 2130969893;
        public static final int ujet_fb_fontIconSize = 2130969894;
        public static final int ujet_fb_iconColor = 2130969895;
        public static final int ujet_fb_iconFont = 2130969896;
        public static final int ujet_fb_iconPaddingBottom = 2130969897;
        public static final int ujet_fb_iconPaddingLeft = 2130969898;
        public static final int ujet_fb_iconPaddingRight = 2130969899;
        public static final int ujet_fb_iconPaddingTop = 2130969900;
        public static final int ujet_fb_iconPosition = 2130969901;
        public static final int ujet_fb_iconResource = 2130969902;
        public static final int ujet_fb_indicator_size = 2130969903;
        public static final int ujet_fb_indicator_visible = 2130969904;
        public static final int ujet_fb_radius = 2130969905;
        public static final int ujet_fb_subText = 2130969906;
        public static final int ujet_fb_text = 2130969907;
        public static final int ujet_fb_textAllCaps = 2130969908;
        public static final int ujet_fb_textBold = 2130969909;
        public static final int ujet_fb_textColor = 2130969910;
        public static final int ujet_fb_textFont = 2130969911;
        public static final int ujet_fb_textGravity = 2130969912;
        public static final int ujet_fb_textPadding = 2130969913;
        public static final int ujet_fb_textPosition = 2130969914;
        public static final int ujet_fb_textSize = 2130969915;

        /**
         * Same private-constructor guard as the other holders.
         */
        private attr() {}
    }

    /**
     * View identifiers used to find individual views inside inflated layouts. Each is a plain int,
     * unique within this class, and distinct from the layout identifiers that name whole layouts.
     */
    public static final class id {
        public static final int chat_actions_menu_button = 2131296425;
        public static final int action_icons_layout = 2131296318;
        public static final int hidden_panel = 2131296739;
        public static final int main_input_container = 2131296787;
        public static final int top_border = 2131297130;
        public static final int banner_top_border = 2131296369;
        public static final int progressBar = 2131296946;
        public static final int escalate_button = 2131296682;
        public static final int status = 2131297059;
        public static final int button_container = 2131296401;
        public static final int success_icon = 2131297073;
        public static final int quick_reply_list_view = 2131296950;
        public static final int card_layout = 2131296406;
        public static final int title = 2131297120;
        public static final int subtitle = 2131297072;
        public static final int message_edit_text_layout = 2131296825;
        public static final int message_edit_text = 2131296824;
        public static final int footer_quick_reply_buttons = 2131296713;
        public static final int dot_separator = 2131296636;
        public static final int root_view = 2131296975;
        public static final int view_pager = 2131297211;
        /**
         * These position-named identifiers are ordinary distinct ints, not powers of two, so
         * combining them with bitwise OR does not express a combined position the way gravity
         * flags would.
         */
        public static final int start = 2131297052;
        public static final int end = 2131296667;
        public static final int left = 2131296774;
        public static final int right = 2131296970;
        public static final int top = 2131297128;
        public static final int bottom = 2131296378;
        public static final int center = 2131296408;
        public static final int center_horizontal = 2131296411;
        public static final int center_vertical = 2131296412;
        public static final int fill = 2131296693;
        public static final int clip_vertical = 2131296451;
        public static final int fill_vertical = 2131296695;
        public static final int clip_horizontal = 2131296450;
        public static final int fill_horizontal = 2131296694;
        public static final int timestamp = 2131297119;
        public static final int tv_item = 2131297142;
        public static final int tv_top_separator = 2131297143;
        public static final int tv_bottom_separator = 2131297141;
        public static final int picker_ui_listview = 2131296933;
        public static final int description = 2131296612;
        public static final int image = 2131296755;
        public static final int message_body = 2131296822;
        /**
         * bold_italic is its own identifier, 2131296377, one above bold's 2131296376. It is not a
         * combination of bold with italic's 2131296766, so the four text-style IDs must be
         * compared individually.
         */
        public static final int normal = 2131296884;
        public static final int bold = 2131296376;
        public static final int italic = 2131296766;
        public static final int bold_italic = 2131296377;
        public static final int banner_container = 2131296368;

        /**
         * Same private-constructor guard as the other holders.
         */
        private id() {}
    }

    public static final class integer {
        /**
         * This value is an identifier for an integer resource, not the limit itself. Treating
         * 2131361797 directly as a maximum length would give a meaningless bound, so the limit has
         * to be read through a resource lookup.
         */
        public static final int chat_input_max_length = 2131361797;

        private integer() {}
    }

    /**
     * Index tables for reading attributes in bulk. Each int[] lists attr identifiers, and each
     * Name_attr constant is the position of that attribute in the array named by its prefix. With
     * obtainStyledAttributes, the returned TypedArray is indexed by those positions. The int[]
     * fields are not compile-time constants, so unlike the ints they are read at run time rather
     * than copied into callers.
     */
    public static final class styleable {
        /**
         * Both android gravity indexes are 0, but they index different arrays. This one reads
         * FlowLayout_Layout, whose single entry is 16842931, while FlowLayout_android_gravity
         * reads FlowLayout, whose first entry is 16842927. Pairing an index with the other array
         * reads the wrong attribute.
         */
        public static final int FlowLayout_Layout_android_layout_gravity = 0;
        public static final int FlowLayout_android_gravity = 0;
        /**
         * itemSpacing and lineSpacing are positions 1 and 2 of FlowLayout, selecting 2130969197
         * and 2130969298 respectively.
         */
        public static final int FlowLayout_itemSpacing = 1;
        public static final int FlowLayout_lineSpacing = 2;
        /**
         * UjetAttrs indexes run 0 to 35 with no gaps, one for each of the 36 array entries, and
         * each matches the attr constant of the same name.
         */
        public static final int UjetAttrs_ujet_buttonRadius = 0;
        public static final int UjetAttrs_ujet_chatCustomHeaderTextColor = 1;
        public static final int UjetAttrs_ujet_chatCustomHeaderTextColorDark = 2;
        public static final int UjetAttrs_ujet_chatCustomHeaderTextSize = 3;
        public static final int UjetAttrs_ujet_chatCustomHeaderTextStyle = 4;
        public static final int UjetAttrs_ujet_chatQuickReplyButtonAlignment = 5;
        public static final int UjetAttrs_ujet_chatQuickReplyButtonCornerRadius = 6;
        public static final int UjetAttrs_ujet_chatQuickReplyButtonHorizontalPadding = 7;
        public static final int UjetAttrs_ujet_chatQuickReplyButtonStrokeWidth = 8;
        public static final int UjetAttrs_ujet_chatQuickReplyButtonTypeFace = 9;
        public static final int UjetAttrs_ujet_chatQuickReplyButtonVerticalMargin = 10;
        public static final int UjetAttrs_ujet_chatQuickReplyButtonVerticalPadding = 11;
        /**
         * The index steps from 11 to 12 while the attribute value jumps from 2130969838 to
         * 2130969843. Indexes are array positions, not offsets from the first value, so they
         * cannot be computed by subtraction for this array.
         */
        public static final int UjetAttrs_ujet_colorBackground = 12;
        public static final int UjetAttrs_ujet_colorBackgroundDark = 13;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonBackground = 14;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonBackgroundDark = 15;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonPressedBackground = 16;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonPressedBackgroundDark = 17;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonPressedText = 18;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonPressedTextDark = 19;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonStroke = 20;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonStrokeDark = 21;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonText = 22;
        public static final int UjetAttrs_ujet_colorChatQuickReplyButtonTextDark = 23;
        /**
         * Worked check: index 24 selects UjetAttrs[24], which is 2130969855, the value of
         * attr.ujet_colorPrimary.
         */
        public static final int UjetAttrs_ujet_colorPrimary = 24;
        public static final int UjetAttrs_ujet_colorPrimaryDark = 25;
        public static final int UjetAttrs_ujet_colorText = 26;
        public static final int UjetAttrs_ujet_colorTextButton = 27;
        public static final int UjetAttrs_ujet_colorTextButtonCancel = 28;
        public static final int UjetAttrs_ujet_colorTextButtonCancelSelected = 29;
        public static final int UjetAttrs_ujet_colorTextButtonSelected = 30;
        public static final int UjetAttrs_ujet_colorWindowBackground = 31;
        public static final int UjetAttrs_ujet_colorWindowBackgroundDark = 32;
        public static final int UjetAttrs_ujet_companyLogo = 33;
        public static final int UjetAttrs_ujet_defaultAvatar = 34;
        /**
         * Index 35 is the last position, so adding an attribute with a larger value would append
         * index 36 without moving any existing index.
         */
        public static final int UjetAttrs_ujet_typeFace = 35;
        /**
         * Here, unlike UjetAttrs, the values are consecutive, so each index equals the attribute
         * value minus 2130969882; for example, ujet_fb_autoResizeText gives 2130969882 -
         * 2130969882 = 0.
         */
        public static final int UjetFancyButtonsAttrs_ujet_fb_autoResizeText = 0;
        public static final int UjetFancyButtonsAttrs_ujet_fb_borderColor = 1;
        public static final int UjetFancyButtonsAttrs_ujet_fb_borderWidth = 2;
        public static final int UjetFancyButtonsAttrs_ujet_fb_contentGravity = 3;
        public static final int UjetFancyButtonsAttrs_ujet_fb_defaultColor = 4;
        public static final int UjetFancyButtonsAttrs_ujet_fb_disabledTextColor = 5;
        public static final int UjetFancyButtonsAttrs_ujet_fb_enableRipple = 6;
        public static final int UjetFancyButtonsAttrs_ujet_fb_focusBorderColor = 7;
        public static final int UjetFancyButtonsAttrs_ujet_fb_focusColor = 8;
        public static final int UjetFancyButtonsAttrs_ujet_fb_focusIconColor = 9;
        public static final int UjetFancyButtonsAttrs_ujet_fb_focusTextColor = 10;
        public static final int UjetFancyButtonsAttrs_ujet_fb_fontIconResource = 11;
        public static final int UjetFancyButtonsAttrs_ujet_fb_fontIconSize = 12;
        public static final int UjetFancyButtonsAttrs_ujet_fb_iconColor = 13;
        public static final int UjetFancyButtonsAttrs_ujet_fb_iconFont = 14;
        public static final int UjetFancyButtonsAttrs_ujet_fb_iconPaddingBottom = 15;
        public static final int UjetFancyButtonsAttrs_ujet_fb_iconPaddingLeft = 16;
        public static final int UjetFancyButtonsAttrs_ujet_fb_iconPaddingRight = 17;
        public static final int UjetFancyButtonsAttrs_ujet_fb_iconPaddingTop = 18;
        public static final int UjetFancyButtonsAttrs_ujet_fb_iconPosition = 19;
        public static final int UjetFancyButtonsAttrs_ujet_fb_iconResource = 20;
        public static final int UjetFancyButtonsAttrs_ujet_fb_indicator_size = 21;
        public static final int UjetFancyButtonsAttrs_ujet_fb_indicator_visible = 22;
        public static final int UjetFancyButtonsAttrs_ujet_fb_radius = 23;
        public static final int UjetFancyButtonsAttrs_ujet_fb_subText = 24;
        public static final int UjetFancyButtonsAttrs_ujet_fb_text = 25;
        public static final int UjetFancyButtonsAttrs_ujet_fb_textAllCaps = 26;
        public static final int UjetFancyButtonsAttrs_ujet_fb_textBold = 27;
        public static final int UjetFancyButtonsAttrs_ujet_fb_textColor = 28;
        public static final int UjetFancyButtonsAttrs_ujet_fb_textFont = 29;
        public static final int UjetFancyButtonsAttrs_ujet_fb_textGravity = 30;
        public static final int UjetFancyButtonsAttrs_ujet_fb_textPadding = 31;
        public static final int UjetFancyButtonsAttrs_ujet_fb_textPosition = 32;
        /**
         * Worked check of that rule: ujet_fb_textSize is 2130969915, and 2130969915 - 2130969882 =
         * 33, the last of the 34 positions.
         */
        public static final int UjetFancyButtonsAttrs_ujet_fb_textSize = 33;
        /**
         * These four picker indexes select backgroundColor (2130968650), entries (2130969019),
         * textCenterColor (2130969719) and textNoCenterColor (2130969733) from UjetPickerUI.
         */
        public static final int UjetPickerUI_backgroundColor = 0;
        public static final int UjetPickerUI_entries = 1;
        public static final int UjetPickerUI_textCenterColor = 2;
        public static final int UjetPickerUI_textNoCenterColor = 3;
        /**
         * Three entries, matching the three FlowLayout_ indexes 0, 1 and 2 above; an index of 3 or
         * more would fall outside this array.
         */
        public static final int[] FlowLayout = new int[]{16842927, 2130969197, 2130969298};
        /**
         * A single entry, so FlowLayout_Layout_android_layout_gravity at 0 is the only valid
         * index.
         */
        public static final int[] FlowLayout_Layout = new int[]{16842931};
        /**
         * Thirty-six entries in ascending numeric order, each equal to one attr constant.
         * Inserting a new identifier anywhere but the end shifts every later entry, so every
         * UjetAttrs_ index from that point on would need renumbering.
         */
        public static final int[] UjetAttrs = new int[]{2130969827, 2130969828, 2130969829, 2130969830, 2130969831,
                2130969832, 2130969833, 2130969834, 2130969835, 2130969836, 2130969837, 2130969838, 2130969843,
                2130969844, 2130969845, 2130969846, 2130969847, 2130969848, 2130969849, 2130969850, 2130969851,
                2130969852, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858, 2130969859,
                2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865, 2130969930};
        /**
         * Thirty-four consecutive values in ascending order. Position i holds 2130969882 + i,
         * which is what lets each UjetFancyButtonsAttrs_ index be checked by subtraction.
         */
        public static final int[] UjetFancyButtonsAttrs = new int[]{2130969882, 2130969883, 2130969884, 2130969885,
                2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969893,
                2130969894, 2130969895, 2130969896, 2130969897, 2130969898, 2130969899, 2130969900, 2130969901,
                2130969902, 2130969903, 2130969904, 2130969905, 2130969906, 2130969907, 2130969908, 2130969909,
                2130969910, 2130969911, 2130969912, 2130969913, 2130969914, 2130969915};
        /**
         * Four entries, in the same order as the attr constants under the picker heading.
         * attr.UjetPickerUI itself is not an entry.
         */
        public static final int[] UjetPickerUI = new int[]{2130968650, 2130969019, 2130969719, 2130969733};

        /**
         * Same private-constructor guard as the other holders.
         */
        private styleable() {}
    }
}
