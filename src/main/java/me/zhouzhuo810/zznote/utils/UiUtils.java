/*
 * Sizes Android views and text in dp and clears a fixed set of stored preference keys. Every
 * sizing helper except the two detail-text ones converts dp to pixels with ScreenUtils.dpToPx and
 * then passes that pixel value through ResourceUtils.scaleSize. A size from dpToPx therefore
 * matches what setMinHeight, setImageSize or setTextSizeDp apply for the same dp. The varargs
 * helpers return early on a null array and skip null elements, so callers can pass views that may
 * be absent. The class is abstract and has only static members.
 */
package me.zhouzhuo810.zznote.utils;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import me.zhouzhuo810.magpiex.utils.ScreenUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;

public abstract class UiUtils {

    /**
     * dp转px
     */
    public static int dpToPx(float dp) {
        // scaleSize is applied to the pixel count that ScreenUtils has already produced. The
        // sizing helpers below take the same two steps, so a size computed here lines up with what
        // they set.
        return ResourceUtils.scaleSize(ScreenUtils.dpToPx(dp));
    }

    /**
     * dp转px
     */
    public static int dpToPxInt(int dp) {
        // Takes the same two steps as dpToPx(float), but for callers holding whole dp values: the
        // int goes straight to ScreenUtils.dpToPx and the result through scaleSize.
        return ResourceUtils.scaleSize(ScreenUtils.dpToPx(dp));
    }

    /**
     * Passes a fixed list of preference key names to PreferenceUtils.remove2 one at a time. The
     * list covers drawing, editor, list, widget, colour, backup, sharing, night-mode and toolbar
     * settings. Keys that are not listed here are left untouched by this method, and nothing is
     * returned or checked.
     */
    public static void clearSpKeys() {
        // Keys are written as literal strings, so a key renamed where it is stored must be renamed
        // in this list too, or the stored value survives this reset.
        PreferenceUtils.remove2("sp_key_of_draw_color");
        PreferenceUtils.remove2("sp_key_of_draw_stroke_width");
        PreferenceUtils.remove2("sp_key_of_note_replace_dialog_bg_alpha");
        PreferenceUtils.remove2("sp_key_of_note_replace_dialog_mask_alpha");
        PreferenceUtils.remove2("sp_key_of_is_read_mode");
        PreferenceUtils.remove2("sp_key_of_tool_text_just_last_color");
        PreferenceUtils.remove2("sp_key_of_tool_bg_just_last_color");
        PreferenceUtils.remove2("sp_key_of_is_read_mode_hide_tool");
        PreferenceUtils.remove2("sp_key_of_is_read_mode_show_float_button");
        PreferenceUtils.remove2("sp_key_of_draw_page_line");
        PreferenceUtils.remove2("sp_key_of_is_read_mode_double_click");
        PreferenceUtils.remove2("sp_key_of_is_read_mode_voice_key");
        PreferenceUtils.remove2("sp_key_of_is_no_pic_mode");
        PreferenceUtils.remove2("sp_key_of_is_enable_audio_bar");
        PreferenceUtils.remove2("sp_key_of_is_enable_tool");
        PreferenceUtils.remove2("sp_key_of_is_enable_number");
        PreferenceUtils.remove2("sp_key_of_is_show_tool_text");
        PreferenceUtils.remove2("sp_key_of_is_show_tool_setting_btn");
        PreferenceUtils.remove2("sp_key_of_is_show_tool_text_markdown");
        PreferenceUtils.remove2("sp_key_of_is_title_center");
        PreferenceUtils.remove2("sp_key_of_is_enable_exit_copy");
        PreferenceUtils.remove2("sp_key_of_save_tts_file");
        PreferenceUtils.remove2("sp_key_of_is_save_ok_hint");
        PreferenceUtils.remove2("sp_key_of_is_recycle_confirm_hint");
        PreferenceUtils.remove2("sp_key_of_is_enable_auto_delete");
        PreferenceUtils.remove2("sp_key_of_is_enable_auto_save");
        PreferenceUtils.remove2("sp_key_of_new_version_markdown");
        PreferenceUtils.remove2("sp_key_of_is_enable_pwd");
        PreferenceUtils.remove2("sp_key_of_is_enable_finger_printer");
        PreferenceUtils.remove2("sp_key_of_note_show_mode");
        PreferenceUtils.remove2("sp_key_of_setting_pswd");
        PreferenceUtils.remove2("sp_key_of_function_sort");
        PreferenceUtils.remove2("sp_key_of_function_sort_markdown");
        PreferenceUtils.remove2("sp_key_of_table_function_sort");
        PreferenceUtils.remove2("sp_key_of_mind_map_function_sort");
        PreferenceUtils.remove2("sp_key_of_note_sort_style");
        PreferenceUtils.remove2("sp_key_of_note_list_pic_path");
        PreferenceUtils.remove2("sp_key_of_note_list_pic_path_night");
        PreferenceUtils.remove2("sp_key_of_note_dir_pic_path");
        PreferenceUtils.remove2("sp_key_of_note_dir_pic_path_night");
        PreferenceUtils.remove2("sp_key_of_note_edit_pic_path");
        PreferenceUtils.remove2("sp_key_of_note_edit_pic_path_night");
        PreferenceUtils.remove2("sp_key_of_note_time_style");
        PreferenceUtils.remove2("sp_key_of_note_time_format");
        PreferenceUtils.remove2("sp_key_of_note_crop_style");
        PreferenceUtils.remove2("sp_key_of_note_color_picker_style");
        PreferenceUtils.remove2("sp_key_of_note_edit_fast_time_style");
        PreferenceUtils.remove2("sp_key_of_line_spacing");
        PreferenceUtils.remove2("sp_key_of_edit_padding");
        PreferenceUtils.remove2("sp_key_of_line_spacing_widget");
        PreferenceUtils.remove2("sp_key_of_last_gap_line_color");
        PreferenceUtils.remove2("sp_key_of_note_custom_water_text_color_day");
        PreferenceUtils.remove2("sp_key_of_note_custom_water_text_color_night");
        PreferenceUtils.remove2("sp_key_of_note_custom_share_border_color_day");
        PreferenceUtils.remove2("sp_key_of_note_custom_share_border_color_night");
        PreferenceUtils.remove2("sp_key_of_note_font_size");
        PreferenceUtils.remove2("sp_key_of_fast_words_font_size");
        PreferenceUtils.remove2("sp_key_of_note_list_font_size");
        PreferenceUtils.remove2("sp_key_of_stagger_lines");
        PreferenceUtils.remove2("sp_key_of_grid_lines");
        PreferenceUtils.remove2("sp_key_of_def_lines");
        PreferenceUtils.remove2("sp_key_of_time_line_lines");
        PreferenceUtils.remove2("sp_key_of_img_text_lines");
        PreferenceUtils.remove2("sp_key_of_note_dir_font_size");
        PreferenceUtils.remove2("sp_key_of_note_dir_min_line_height");
        PreferenceUtils.remove2("sp_key_of_note_list_min_line_height");
        PreferenceUtils.remove2("sp_key_of_note_widget_min_line_height");
        PreferenceUtils.remove2("sp_key_of_line_spacing_markdown");
        PreferenceUtils.remove2("sp_key_of_tool_text_size");
        PreferenceUtils.remove2("sp_key_of_tool_text_size_markdown");
        PreferenceUtils.remove2("sp_key_of_note_widget_font_size");
        PreferenceUtils.remove2("sp_key_of_note_custom_font_color");
        PreferenceUtils.remove2("sp_key_of_note_custom_tool_icon_color_day");
        PreferenceUtils.remove2("sp_key_of_note_custom_todo_uncheck_color_day");
        PreferenceUtils.remove2("sp_key_of_note_custom_todo_uncheck_color_night");
        PreferenceUtils.remove2("sp_key_of_note_custom_tool_icon_color_night");
        PreferenceUtils.remove2("sp_key_of_note_custom_tool_bg_color_day");
        PreferenceUtils.remove2("sp_key_of_note_custom_tool_bg_color_night");
        PreferenceUtils.remove2("sp_key_of_note_custom_tool_text_color_day");
        PreferenceUtils.remove2("sp_key_of_note_custom_tool_text_color_night");
        PreferenceUtils.remove2("sp_key_of_dir_custom_font_color");
        PreferenceUtils.remove2("sp_key_of_note_custom_edit_time_color_day");
        PreferenceUtils.remove2("sp_key_of_note_custom_edit_time_color_night");
        PreferenceUtils.remove2("sp_key_of_note_custom_edit_char_color_day");
        PreferenceUtils.remove2("sp_key_of_note_custom_edit_char_color_night");
        PreferenceUtils.remove2("sp_key_of_theme_icon_color");
        PreferenceUtils.remove2("sp_key_of_theme_icon_color_night");
        PreferenceUtils.remove2("sp_key_of_theme_icon_color_value");
        PreferenceUtils.remove2("sp_key_of_theme_icon_color_value_night");
        PreferenceUtils.remove2("sp_key_of_dir_custom_font_color_night");
        PreferenceUtils.remove2("sp_key_of_note_custom_font_color_widget");
        PreferenceUtils.remove2("sp_key_of_note_custom_font_color_markdown");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_yellow_text");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_blue_text");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_green_text");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_red_text");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_yellow");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_yellow_widget");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_blue");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_blue_widget");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_green");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_green_widget");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_red");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_red_widget");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_yellow_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_yellow_widget_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_yellow_widget_title_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_blue_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_blue_widget_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_blue_widget_title_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_green_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_green_widget_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_green_widget_title_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_red_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_red_widget_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_color_code_red_widget_title_bg");
        PreferenceUtils.remove2("sp_key_of_note_custom_font_color_night");
        PreferenceUtils.remove2("sp_key_of_note_custom_font_color_night_markdown");
        PreferenceUtils.remove2("sp_key_of_note_custom_bg_color");
        PreferenceUtils.remove2("sp_key_of_note_custom_bg_color_markdown");
        PreferenceUtils.remove2("sp_key_of_note_custom_widget_bg_color");
        PreferenceUtils.remove2("sp_key_of_note_custom_widget_title_bg_color");
        PreferenceUtils.remove2("sp_key_of_note_custom_white_rect_color");
        PreferenceUtils.remove2("sp_key_of_note_font_color");
        PreferenceUtils.remove2("sp_key_of_note_font_bg_color");
        PreferenceUtils.remove2("sp_key_of_note_sign_color");
        PreferenceUtils.remove2("sp_key_of_is_enable_white_rect");
        PreferenceUtils.remove2("sp_key_of_note_screen_adapt_enable");
        PreferenceUtils.remove2("sp_key_of_note_long_click_search_mode");
        PreferenceUtils.remove2("sp_key_of_is_click_see_big_img");
        PreferenceUtils.remove2("sp_key_of_is_enable_dir_sort");
        // This is the only upper-case key in the list; string keys match exactly, so only this
        // exact spelling is removed.
        PreferenceUtils.remove2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN");
        PreferenceUtils.remove2("sp_key_of_is_enable_exit_def_dir");
        PreferenceUtils.remove2("sp_key_of_is_enable_upload_btn");
        PreferenceUtils.remove2("sp_key_of_is_enable_scan_btn");
        PreferenceUtils.remove2("sp_key_of_is_enable_crop");
        PreferenceUtils.remove2("sp_key_of_is_enable_web_sign");
        PreferenceUtils.remove2("sp_key_of_is_enable_phone_sign");
        PreferenceUtils.remove2("sp_key_of_is_enable_email_sign");
        PreferenceUtils.remove2("sp_key_of_is_enable_list_bg");
        PreferenceUtils.remove2("sp_key_of_is_enable_list_bg_night");
        PreferenceUtils.remove2("sp_key_of_is_enable_dic_bg");
        PreferenceUtils.remove2("sp_key_of_is_enable_dir_bg_night");
        PreferenceUtils.remove2("sp_key_of_is_enable_edit_bg");
        PreferenceUtils.remove2("sp_key_of_is_enable_edit_bg_night");
        PreferenceUtils.remove2("sp_key_of_is_enable_widget_title");
        PreferenceUtils.remove2("sp_key_of_app_widget_hide_time");
        PreferenceUtils.remove2("sp_key_of_is_enable_widget_bg_pic");
        PreferenceUtils.remove2("sp_key_of_is_enable_sui_shou_ji");
        PreferenceUtils.remove2("sp_key_of_is_search_mode_show_toolbar");
        PreferenceUtils.remove2("sp_key_of_is_enable_pull_restore_data");
        PreferenceUtils.remove2("sp_key_of_is_enable_def_markdown");
        PreferenceUtils.remove2("sp_key_of_is_enable_home_search_word_location");
        PreferenceUtils.remove2("sp_key_of_is_enable_search_sign");
        PreferenceUtils.remove2("sp_key_of_note_custom_search_word_color");
        PreferenceUtils.remove2("sp_key_of_note_custom_search_word_bg_color");
        PreferenceUtils.remove2("sp_key_of_is_draw_bg_black");
        PreferenceUtils.remove2("sp_key_of_img_alpha");
        PreferenceUtils.remove2("sp_key_of_img_system_browser");
        PreferenceUtils.remove2("sp_key_of_is_backup_hint");
        PreferenceUtils.remove2("sp_key_of_back_up_time");
        PreferenceUtils.remove2("sp_key_of_back_up_network_type");
        PreferenceUtils.remove2("sp_key_of_mind_map_def_text_color");
        PreferenceUtils.remove2("sp_key_of_mind_map_def_bg_color");
        PreferenceUtils.remove2("sp_key_of_mind_map_def_line_color");
        PreferenceUtils.remove2("sp_key_of_mind_map_def_border_color");
        PreferenceUtils.remove2("sp_key_of_tool_bar_lines");
        PreferenceUtils.remove2("sp_key_of_tool_bar_lines_markdown");
        PreferenceUtils.remove2("sp_key_of_speech_speed");
        PreferenceUtils.remove2("sp_key_of_speech_pitch");
        PreferenceUtils.remove2("sp_key_of_tool_voice_type");
        PreferenceUtils.remove2("sp_key_of_time_qty_orientation");
        PreferenceUtils.remove2("sp_key_of_note_insert_pic_quality");
        PreferenceUtils.remove2("sp_key_of_time_type_edit");
        PreferenceUtils.remove2("sp_key_of_note_edit_bg_alpha");
        PreferenceUtils.remove2("sp_key_of_note_widget_bg_alpha");
        // The WebDAV address, user name and password keys are cleared along with the display
        // settings, so a reset also drops the stored backup connection.
        PreferenceUtils.remove2("sp_key_of_webdav_url");
        PreferenceUtils.remove2("sp_key_of_webdav_username");
        PreferenceUtils.remove2("sp_key_of_webdav_pwd");
        PreferenceUtils.remove2("sp_key_of_back_up_cloud_content");
        PreferenceUtils.remove2("sp_key_of_is_disable_slide_close_edit");
        PreferenceUtils.remove2("sp_key_of_is_disable_slide_close_edit_markdown");
        PreferenceUtils.remove2("sp_key_of_note_list_first_line_bold");
        PreferenceUtils.remove2("sp_key_of_note_list_first_line_big");
        PreferenceUtils.remove2("sp_key_of_note_list_round_border");
        PreferenceUtils.remove2("sp_key_of_note_list_show_ellipse");
        PreferenceUtils.remove2("sp_key_of_is_enable_time_auto_break");
        PreferenceUtils.remove2("sp_key_of_is_enable_address_auto_break");
        PreferenceUtils.remove2("sp_key_of_is_enable_auto_fast_tab");
        PreferenceUtils.remove2("sp_key_of_is_enable_new_note_tab");
        PreferenceUtils.remove2("sp_key_of_is_enable_screen_light");
        PreferenceUtils.remove2("sp_key_of_is_fast_words_enable");
        PreferenceUtils.remove2("sp_key_of_is_share_enable_water");
        PreferenceUtils.remove2("sp_key_of_is_share_enable_time");
        PreferenceUtils.remove2("sp_key_of_share_water_text");
        PreferenceUtils.remove2("sp_key_of_share_water_position");
        PreferenceUtils.remove2("sp_key_of_share_time_type");
        PreferenceUtils.remove2("sp_key_of_share_time_format");
        PreferenceUtils.remove2("sp_key_of_is_share_enable_rect");
        PreferenceUtils.remove2("sp_key_of_is_share_enable_dash_line");
        PreferenceUtils.remove2("sp_key_of_is_todo_del_line");
        PreferenceUtils.remove2("sp_key_of_is_todo_voice");
        PreferenceUtils.remove2("sp_key_of_is_todo_space");
        PreferenceUtils.remove2("sp_key_of_is_enable_last_scroll_y");
        PreferenceUtils.remove2("sp_key_of_is_enable_auto_order_list");
        PreferenceUtils.remove2("sp_key_of_edit_slide_bar_enable");
        PreferenceUtils.remove2("sp_key_of_is_enable_last_scroll_y_markdown");
        PreferenceUtils.remove2("sp_key_of_is_night_mode_auto");
        PreferenceUtils.remove2("sp_key_of_is_night_mode_hand");
        PreferenceUtils.remove2("sp_key_of_custom_night_mode_start_time");
        PreferenceUtils.remove2("sp_key_of_custom_night_mode_end_time");
        PreferenceUtils.remove2("sp_key_of_is_todo_text_color");
        PreferenceUtils.remove2("sp_key_of_is_enable_fast_word_sort");
        PreferenceUtils.remove2("sp_key_of_insert_table_def_hnad_wh");
        PreferenceUtils.remove2("sp_key_of_note_choose_pic_style");
        PreferenceUtils.remove2("sp_key_of_tool_bar_position");
        PreferenceUtils.remove2("sp_key_of_tool_bar_position_markdown");
        PreferenceUtils.remove2("sp_key_of_number_bar_position");
        PreferenceUtils.remove2("sp_key_of_note_list_bg_alpha");
        PreferenceUtils.remove2("sp_key_of_note_dir_bg_alpha");
        PreferenceUtils.remove2("sp_key_of_note_list_bg_alpha_night");
        PreferenceUtils.remove2("sp_key_of_back_up_keep_qty");
        // Last key in the list; a new setting is only cleared by this method once its key is
        // appended here.
        PreferenceUtils.remove2("sp_key_of_note_dir_bg_alpha_night");
    }

    /**
     * Sets a minimum height, given in dp, on each non-null TextView. The dp value is converted to
     * scaled pixels once, and that single value is shared by all views in the call.
     */
    public static void setMinHeight(int heightDp, final TextView... textViews) {
        // A null array, as from an explicit null argument, ends the call before any conversion. An
        // empty array falls through, and the loop then does nothing.
        if ((null == textViews)) {
            return;
        }
        int height = ScreenUtils.dpToPx(heightDp);
        // Scaling follows the dp conversion, so the minimum height matches what dpToPx returns for
        // the same dp.
        height = ResourceUtils.scaleSize(height);
        for (TextView textView : textViews) {
            // Null entries are skipped, so one missing view does not stop the rest from being
            // sized.
            if (null != textView) {
                textView.setMinHeight(height);
            }
        }
    }

    /**
     * Applies one converted size as both the minimum width and the minimum height, so every view
     * gets a square minimum. A call with 40 sets the same pixel value for both bounds on each
     * view.
     */
    public static void setMinWidthAndHeight(int heightDp, final TextView... textViews) {
        if ((null == textViews)) {
            return;
        }
        // The value is computed once, before the loop, and reused for every view.
        int height = ScreenUtils.dpToPx(heightDp);
        height = ResourceUtils.scaleSize(height);
        for (TextView textView : textViews) {
            if (null != textView) {
                // Width and height come from the same value, and neither call reads the other, so
                // their order does not change the result.
                textView.setMinWidth(height);
                textView.setMinHeight(height);
            }
        }
    }

    /**
     * Makes the ImageView's layout width and height both equal to the converted, scaled size. The
     * view's layout is only touched when one of the two dimensions actually differs. Precondition:
     * the view already has layout parameters, because they are read and changed directly.
     */
    public static void setImageSize(final ImageView imageView, int sizeDp) {
        if ((null == imageView)) {
            return;
        }
        // One size serves both dimensions, giving square bounds.
        int h = ScreenUtils.dpToPx(sizeDp);
        h = ResourceUtils.scaleSize(h);
        // The fields are changed in place on the object the view already holds.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // This flag records whether either field changed, so both comparisons run before the
        // decision.
        boolean update = false;
        // Height is compared against h, so a view that is already the right height keeps its
        // params untouched.
        if (layoutParams.height != h) {
            update = true;
            layoutParams.height = h;
        }
        // Width is checked separately, so a view that matches in height only is still updated.
        if (layoutParams.width != h) {
            update = true;
            layoutParams.width = h;
        }
        // Handing the same mutated object back through setLayoutParams is what makes the view
        // request a new layout. When both fields already equal h, the call is skipped and no
        // layout pass is requested.
        if (update) {
            imageView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Sets the text size of each non-null TextView to the converted, scaled pixel value. Because
     * the unit is TypedValue.COMPLEX_UNIT_PX, the view uses the number as given: if the conversion
     * yields 42, the text is 42 px, with no further dp or sp scaling by the view.
     */
    public static void setTextSizeDp(int sizeDp, final TextView... textViews) {
        if ((null == textViews)) {
            return;
        }
        // The conversion happens once, so every view in the call gets the same pixel size.
        int h = ScreenUtils.dpToPx(sizeDp);
        h = ResourceUtils.scaleSize(h);
        for (TextView textView : textViews) {
            if (null != textView) {
                // The int h widens to float here. A DIP or SP unit would convert the already
                // converted value a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h);
            }
        }
    }

    /**
     * Sets the detail text size of each list item directly in dp via COMPLEX_UNIT_DIP. This skips
     * the scaleSize step the other helpers apply, so these sizes depend only on the display
     * density the view applies to dp.
     */
    public static void setDetailTextSize(float orientationSize, QMUICommonListItemView... itemViews) {
        // As with the TextView helpers, a null array returns at once and null items are skipped.
        if ((null == itemViews)) {
            return;
        }
        for (QMUICommonListItemView itemView : itemViews) {
            if (null != itemView) {
                // The float is passed through unrounded, so 13.5 gives 13.5 dp, whereas the
                // int-based helpers above only accept whole dp.
                itemView.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, orientationSize);
            }
        }
    }

    /**
     * Sets the detail text of each non-null item back to a fixed 12 dp. For example, after
     * setDetailTextSize(16f, item), calling this with item makes the detail text 12 dp again.
     */
    public static void resetDetailTextSize(QMUICommonListItemView... itemViews) {
        if ((null == itemViews)) {
            return;
        }
        for (QMUICommonListItemView itemView : itemViews) {
            if (null != itemView) {
                // 12 is in dp and is not passed through scaleSize, the same unit setDetailTextSize
                // uses, so the two methods can be paired.
                itemView.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
        }
    }
}
