/*
 * Holds one int constant per drawable resource. Each value is the ID that Android resource calls
 * such as Context.getDrawable or View.setBackgroundResource take instead of a file name. The class
 * has no methods and no instance state, so code reads the static fields directly. The values
 * follow the Android packed resource ID layout 0xPPTTEEEE. Every field here falls between
 * 2131230720 (0x7F080000) and 0x7F08FFFF, so all share the high part 0x7F08 and differ only in the
 * low 16-bit entry index. Moving down the list, each value is larger than the one before it.
 */
package com.norvenia.stickers;

/**
 * Only static final fields are declared here, so no instance is ever needed to read a value. The
 * final modifier keeps the set of constants from being extended by a subclass. Because each field
 * is a static final int set to a literal, each is a compile-time constant. A referencing class
 * gets the number copied into its own bytecode and keeps that copy until it is recompiled.
 */
public final class R$drawable {
    /**
     * Worked example of the layout: 2131230727 is 0x7F080007. Subtracting the base 2131230720
     * leaves entry index 7, and the upper 16 bits 0x7F08 match every other field in this class.
     * The same subtraction gives the index of any field below, which helps when matching a raw
     * number in a log or stack trace to a name here.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public static final int abc_action_bar_item_background_material = 2131230728;
    public static final int abc_btn_borderless_material = 2131230729;
    public static final int abc_btn_check_material = 2131230730;
    /**
     * The two frames _000 and _015 are separate IDs with consecutive values, 2131230731 and
     * 2131230732. Nothing in this class ties them together, so any code that pairs them must name
     * both fields explicitly.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;
    public static final int abc_btn_colored_material = 2131230733;
    public static final int abc_btn_default_mtrl_shape = 2131230734;
    public static final int abc_btn_radio_material = 2131230735;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230736;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230737;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230738;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230739;
    public static final int abc_cab_background_internal_bg = 2131230740;
    public static final int abc_cab_background_top_material = 2131230741;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230742;
    public static final int abc_control_background_material = 2131230743;
    public static final int abc_dialog_material_background = 2131230744;
    public static final int abc_edit_text_material = 2131230745;
    public static final int abc_ic_ab_back_material = 2131230746;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230747;
    public static final int abc_ic_clear_material = 2131230748;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230749;
    public static final int abc_ic_go_search_api_material = 2131230750;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230751;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230752;
    public static final int abc_ic_menu_overflow_material = 2131230753;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230754;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230755;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230756;
    public static final int abc_ic_search_api_material = 2131230757;
    public static final int abc_ic_star_black_16dp = 2131230758;
    public static final int abc_ic_star_black_36dp = 2131230759;
    public static final int abc_ic_star_black_48dp = 2131230760;
    public static final int abc_ic_star_half_black_16dp = 2131230761;
    public static final int abc_ic_star_half_black_36dp = 2131230762;
    public static final int abc_ic_star_half_black_48dp = 2131230763;
    public static final int abc_ic_voice_search_api_material = 2131230764;
    public static final int abc_item_background_holo_dark = 2131230765;
    public static final int abc_item_background_holo_light = 2131230766;
    public static final int abc_list_divider_material = 2131230767;
    public static final int abc_list_divider_mtrl_alpha = 2131230768;
    public static final int abc_list_focused_holo = 2131230769;
    public static final int abc_list_longpressed_holo = 2131230770;
    public static final int abc_list_pressed_holo_dark = 2131230771;
    public static final int abc_list_pressed_holo_light = 2131230772;
    /**
     * Dark and light variants are separate constants with no shared value. Picking between them,
     * here 2131230773 and 2131230774, is left to the code that reads the field.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 2131230773;
    public static final int abc_list_selector_background_transition_holo_light = 2131230774;
    public static final int abc_list_selector_disabled_holo_dark = 2131230775;
    public static final int abc_list_selector_disabled_holo_light = 2131230776;
    public static final int abc_list_selector_holo_dark = 2131230777;
    public static final int abc_list_selector_holo_light = 2131230778;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230779;
    public static final int abc_popup_background_mtrl_mult = 2131230780;
    public static final int abc_ratingbar_indicator_material = 2131230781;
    public static final int abc_ratingbar_material = 2131230782;
    public static final int abc_ratingbar_small_material = 2131230783;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230784;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230787;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230788;
    public static final int abc_seekbar_thumb_material = 2131230789;
    public static final int abc_seekbar_tick_mark_material = 2131230790;
    public static final int abc_seekbar_track_material = 2131230791;
    public static final int abc_spinner_mtrl_am_alpha = 2131230792;
    public static final int abc_spinner_textfield_background_material = 2131230793;
    public static final int abc_switch_thumb_material = 2131230794;
    public static final int abc_switch_track_mtrl_alpha = 2131230795;
    public static final int abc_tab_indicator_material = 2131230796;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230797;
    public static final int abc_text_cursor_material = 2131230798;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230799;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230800;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230801;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230802;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230803;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230804;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230805;
    public static final int abc_textfield_default_mtrl_alpha = 2131230806;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230807;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230808;
    public static final int abc_textfield_search_material = 2131230809;
    /**
     * The next field does not continue from 2131230810 to 2131230811.
     */
    public static final int abc_vector_test = 2131230810;
    /**
     * Values are increasing but not contiguous: this one is 2131230812 while the field above is
     * 2131230810. Code must not compute one ID by adding an offset to another. It also must not
     * loop over a numeric range expecting every number in it to be a field here.
     */
    public static final int avd_hide_password = 2131230812;
    public static final int avd_show_password = 2131230813;
    /**
     * The com_facebook_ prefix is part of the field name only and does not change how the value is
     * formed. For example, 2131230838 minus the base 2131230720 gives entry index 118 (0x76).
     * These fields can be passed to the same resource calls as any other field in this class.
     */
    public static final int com_facebook_auth_dialog_background = 2131230838;
    public static final int com_facebook_auth_dialog_cancel_background = 2131230839;
    public static final int com_facebook_auth_dialog_header_background = 2131230840;
    public static final int com_facebook_button_background = 2131230841;
    public static final int com_facebook_button_icon = 2131230842;
    public static final int com_facebook_button_icon_blue = 2131230843;
    public static final int com_facebook_button_icon_white = 2131230844;
    public static final int com_facebook_button_like_background = 2131230845;
    public static final int com_facebook_button_like_icon_selected = 2131230846;
    public static final int com_facebook_button_login_background = 2131230847;
    public static final int com_facebook_button_login_logo = 2131230848;
    public static final int com_facebook_button_login_silver_background = 2131230849;
    public static final int com_facebook_button_send_background = 2131230850;
    public static final int com_facebook_button_send_icon_blue = 2131230851;
    public static final int com_facebook_button_send_icon_white = 2131230852;
    public static final int com_facebook_close = 2131230853;
    public static final int com_facebook_favicon_blue = 2131230854;
    public static final int com_facebook_profile_picture_blank_portrait = 2131230855;
    public static final int com_facebook_profile_picture_blank_square = 2131230856;
    public static final int com_facebook_send_button_icon = 2131230857;
    public static final int com_facebook_tooltip_black_background = 2131230858;
    public static final int com_facebook_tooltip_black_bottomnub = 2131230859;
    public static final int com_facebook_tooltip_black_topnub = 2131230860;
    public static final int com_facebook_tooltip_black_xout = 2131230861;
    public static final int com_facebook_tooltip_blue_background = 2131230862;
    public static final int com_facebook_tooltip_blue_bottomnub = 2131230863;
    public static final int com_facebook_tooltip_blue_topnub = 2131230864;
    public static final int com_facebook_tooltip_blue_xout = 2131230865;
    /**
     * Another jump: 2131230870 follows 2131230865 above, a step of 5. The numbers only give
     * identity and order, not grouping or meaning.
     */
    public static final int common_full_open_on_phone = 2131230870;
    /**
     * The focused, normal, disabled and background variants below each have their own ID. No field
     * combines them, so any choice between states is made by whoever looks the IDs up.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230871;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230872;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230873;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230874;
    public static final int common_google_signin_btn_icon_disabled = 2131230875;
    public static final int common_google_signin_btn_icon_light = 2131230876;
    public static final int common_google_signin_btn_icon_light_focused = 2131230877;
    public static final int common_google_signin_btn_icon_light_normal = 2131230878;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230879;
    public static final int common_google_signin_btn_text_dark = 2131230880;
    public static final int common_google_signin_btn_text_dark_focused = 2131230881;
    public static final int common_google_signin_btn_text_dark_normal = 2131230882;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230883;
    public static final int common_google_signin_btn_text_disabled = 2131230884;
    public static final int common_google_signin_btn_text_light = 2131230885;
    public static final int common_google_signin_btn_text_light_focused = 2131230886;
    public static final int common_google_signin_btn_text_light_normal = 2131230887;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230888;
    /**
     * Names beginning design_ start at 2131230900, a step of 12 from the last common_ value
     * 2131230888. Again, only the field name should be used to refer to a resource, never its
     * position in the sequence.
     */
    public static final int design_bottom_navigation_item_background = 2131230900;
    public static final int design_fab_background = 2131230901;
    public static final int design_ic_visibility = 2131230902;
    public static final int design_ic_visibility_off = 2131230903;
    public static final int design_password_eye = 2131230904;
    public static final int design_snackbar_background = 2131230905;
    public static final int googleg_disabled_color_18 = 2131230929;
    public static final int googleg_standard_color_18 = 2131230930;
    /**
     * The largest step in the list sits here: 2131231073 follows 2131230930, a difference of 143.
     * Such steps are normal in this file and carry no meaning for code that uses the fields.
     */
    public static final int ic_mtrl_chip_checked_black = 2131231073;
    public static final int ic_mtrl_chip_checked_circle = 2131231074;
    public static final int ic_mtrl_chip_close_circle = 2131231075;
    /**
     * The large/small and blue/white combinations are four independent constants, 2131231148
     * through 2131231151. No arithmetic on the values yields one variant from another.
     */
    public static final int messenger_bubble_large_blue = 2131231148;
    public static final int messenger_bubble_large_white = 2131231149;
    public static final int messenger_bubble_small_blue = 2131231150;
    public static final int messenger_bubble_small_white = 2131231151;
    public static final int messenger_button_blue_bg_round = 2131231152;
    public static final int messenger_button_blue_bg_selector = 2131231153;
    public static final int messenger_button_send_round_shadow = 2131231154;
    public static final int messenger_button_white_bg_round = 2131231155;
    public static final int messenger_button_white_bg_selector = 2131231156;
    public static final int mtrl_snackbar_background = 2131231157;
    public static final int mtrl_tabs_default_indicator = 2131231158;
    public static final int navigation_empty_icon = 2131231165;
    /**
     * The notification_ fields run from 2131231170 to 2131231181 with no step larger than 1. Even
     * so, the gap rule above still holds for the file as a whole.
     */
    public static final int notification_action_background = 2131231170;
    public static final int notification_bg = 2131231171;
    public static final int notification_bg_low = 2131231172;
    public static final int notification_bg_low_normal = 2131231173;
    public static final int notification_bg_low_pressed = 2131231174;
    public static final int notification_bg_normal = 2131231175;
    public static final int notification_bg_normal_pressed = 2131231176;
    public static final int notification_icon_background = 2131231177;
    public static final int notification_template_icon_bg = 2131231178;
    public static final int notification_template_icon_low_bg = 2131231179;
    public static final int notification_tile_bg = 2131231180;
    public static final int notify_panel_notification_icon_bg = 2131231181;
    /**
     * png_gallery_bgr and png_gallery_bgr_tile differ by 1, 2131231189 and 2131231190. They are
     * distinct resources, and swapping them selects a different drawable.
     */
    public static final int png_gallery_bgr = 2131231189;
    public static final int png_gallery_bgr_tile = 2131231190;
    /**
     * The values strictly increase, so every value in the class is unique. Since all are constant
     * expressions, any subset can serve as case labels in one switch statement without
     * duplicate-label errors. From this field on, entry indices run from 493 (2131231213 minus
     * 2131230720, or 0x1ED) upward.
     */
    public static final int stckr_badge_new_small = 2131231213;
    public static final int stckr_bottom_shadow_alias = 2131231214;
    public static final int stckr_btn = 2131231215;
    public static final int stckr_btn_bg = 2131231216;
    public static final int stckr_btn_pressed = 2131231217;
    public static final int stckr_edit_element_frame_back_control = 2131231218;
    public static final int stckr_edit_element_frame_delete_control = 2131231219;
    public static final int stckr_edit_element_frame_scale_control = 2131231220;
    public static final int stckr_edit_panel_bg_grid_item_bg = 2131231221;
    public static final int stckr_edit_panel_bg_grid_item_selected = 2131231222;
    public static final int stckr_edit_perspective = 2131231223;
    public static final int stckr_edit_popup_bg = 2131231224;
    public static final int stckr_edit_text_shadowed_bg = 2131231225;
    public static final int stckr_editor_bottom_shadow = 2131231226;
    public static final int stckr_editor_tool_bg = 2131231227;
    public static final int stckr_editor_top_shadow = 2131231228;
    public static final int stckr_frame_photo_checked_selector = 2131231229;
    public static final int stckr_frame_photo_selected = 2131231230;
    public static final int stckr_frame_photo_selector = 2131231231;
    public static final int stckr_grid_selector = 2131231232;
    public static final int stckr_hint_bg = 2131231233;
    public static final int stckr_ic_3d_rotate = 2131231234;
    public static final int stckr_ic_actionbar_done = 2131231235;
    public static final int stckr_ic_add = 2131231236;
    public static final int stckr_ic_add_rotate = 2131231237;
    public static final int stckr_ic_add_stickers = 2131231238;
    public static final int stckr_ic_add_text = 2131231239;
    public static final int stckr_ic_back = 2131231240;
    public static final int stckr_ic_camera = 2131231241;
    public static final int stckr_ic_close = 2131231242;
    public static final int stckr_ic_color = 2131231243;
    public static final int stckr_ic_done = 2131231244;
    /**
     * Enabled and disabled forms of the done icon are two separate constants, 2131231244 and
     * 2131231245.
     */
    public static final int stckr_ic_done_disabled = 2131231245;
    /**
     * This value, 2131231247, follows 2131231245 above, so 2131231246 is not a field of this
     * class. Code comparing a raw ID against this list should not expect every number in range to
     * match.
     */
    public static final int stckr_ic_download = 2131231247;
    public static final int stckr_ic_edit_text = 2131231248;
    public static final int stckr_ic_edit_text_font = 2131231249;
    public static final int stckr_ic_edit_text_style = 2131231250;
    /**
     * Holds 2131231251. A field with a longer name later in the list holds a different value.
     */
    public static final int stckr_ic_edit_text_style_active = 2131231251;
    public static final int stckr_ic_enter = 2131231252;
    public static final int stckr_ic_flip_horizontal = 2131231253;
    public static final int stckr_ic_flip_vertical = 2131231254;
    public static final int stckr_ic_gif_animation = 2131231255;
    public static final int stckr_ic_image_corrupted = 2131231256;
    public static final int stckr_ic_lock = 2131231257;
    public static final int stckr_ic_magic_wand = 2131231258;
    public static final int stckr_ic_opacity = 2131231259;
    public static final int stckr_ic_recently_used = 2131231260;
    public static final int stckr_ic_recently_used_active = 2131231261;
    public static final int stckr_ic_reset = 2131231262;
    public static final int stckr_ic_vertical_shadow_start_4dp = 2131231263;
    public static final int stckr_milk_selector = 2131231264;
    /**
     * The four move-control fields, 2131231265 to 2131231268, cover each pairing of pressed and
     * rotated. A caller that tracks both flags has to pick among all four by name.
     */
    public static final int stckr_move_control = 2131231265;
    public static final int stckr_move_control_pressed = 2131231266;
    public static final int stckr_move_control_pressed_rotated = 2131231267;
    public static final int stckr_move_control_rotated = 2131231268;
    public static final int stckr_rotate_picture = 2131231269;
    /**
     * This name differs from stckr_ic_edit_text_style_active above, and so does the value:
     * 2131231270 against 2131231251. Passing one where the other is meant loads a different
     * drawable. The names are used exactly as they stand.
     */
    public static final int stckr_stckr_ic_edit_text_style_active = 2131231270;
    /**
     * The plain and _selector forms of the buy and download backgrounds are separate IDs,
     * 2131231271 through 2131231274. Changing which one a view uses means changing which field is
     * referenced.
     */
    public static final int stckr_sticker_button_buy_bg = 2131231271;
    public static final int stckr_sticker_button_buy_bg_selector = 2131231272;
    public static final int stckr_sticker_button_download_bg = 2131231273;
    public static final int stckr_sticker_button_download_bg_selector = 2131231274;
    public static final int stckr_sticker_button_mask = 2131231275;
    public static final int stckr_sticker_navi_bg = 2131231276;
    public static final int stckr_sticker_navi_load_bg = 2131231277;
    public static final int stckr_sticker_navi_pressed = 2131231278;
    public static final int stckr_top_shadow_alias = 2131231279;
    public static final int stckr_top_shadow_fixed = 2131231280;
    /**
     * The three toast_ backgrounds, 2131231292 to 2131231294, are distinct IDs. Which one appears
     * is decided entirely by the field a caller passes.
     */
    public static final int toast_error_bg = 2131231292;
    public static final int toast_message_bg = 2131231293;
    public static final int toast_tip_bg = 2131231294;
    /**
     * The two tooltip frames differ by 1, 2131231297 and 2131231298. The dark and light choice
     * belongs to the caller, as with the other paired variants.
     */
    public static final int tooltip_frame_dark = 2131231297;
    /**
     * Last and largest value: 2131231298 is 0x7F080242, entry index 578. Because each value is
     * compiled into its users, changing a number here without rebuilding every referencing class
     * leaves them holding the old one. The numbers come from the resource build, so a value stored
     * outside the running app should be kept as the name rather than as this int.
     */
    public static final int tooltip_frame_light = 2131231298;
}
