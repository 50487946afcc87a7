/*
 * Builds the rich-text editor settings screen as a list of rows, each bound to a preference key
 * and a default. A row whose change must reach an open editor posts an EventBus event, either
 * through a callback that calls post or through an event class passed to addColor. Rows with a
 * null callback only store the value. The picture quality row is built by hand with createItem and
 * addRow, because its choice goes through PicQualityClickListener rather than a plain stored
 * index.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import android.graphics.Color;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.PaddingChangeEvent;
import me.zhouzhuo810.zznote.event.SlideBarSettingChangeEvent;
import me.zhouzhuo810.zznote.event.SlideCloseSwithChangeEvent;
import me.zhouzhuo810.zznote.event.TitleColorChangeEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Settings of the note editors (the rich-text editor, and what the Markdown editors share with
 * it): text layout, editing helpers, to-do lists, link detection, reading mode, pictures, colours,
 * the editor background and the shared picture of a note. Opened with "searchContent" it shows
 * only the rows of that subject.
 */
public class SettingEditActivity extends BaseSettingActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_edit;
    }

    @Override
    protected int getTitleRes() {
        return R.string.scr_title_edit;
    }

    @Override
    protected void addItems() {
        section(R.string.scr_sec_text);
        // Font size defaults to 18 and ranges from 8 to 72.
        addNumber(R.string.scr_font_size, "sp_key_of_note_font_size", 18, 8, 72, null);
        addNumber(R.string.scr_line_spacing, "sp_key_of_line_spacing", 6, 0, 100, null);
        addNumber(R.string.scr_char_spacing, "sp_key_of_char_spacing", 0, 0, 100, null);
        // Padding is the only text row that posts an event when it changes.
        addNumber(R.string.scr_edit_padding, "sp_key_of_edit_padding", 16, 0, 100, () -> post(new PaddingChangeEvent()));
        addChoice(R.string.scr_time_type, "sp_key_of_time_type_edit", 0, R.array.scr_time_type_labels, null, null);
        // Choice rows store an index into their label array. The default 1 here selects the second
        // label, so the array order must stay fixed.
        addChoice(R.string.scr_time_orientation, "sp_key_of_time_qty_orientation", 1, R.array.scr_time_orientation_labels, null, null);
        addChoice(R.string.scr_fast_time_style, "sp_key_of_note_edit_fast_time_style", 0, R.array.scr_fast_time_styles, null, null);
        addSwitch(R.string.scr_time_auto_break, "sp_key_of_is_enable_time_auto_break", true, null);

        section(R.string.scr_sec_editing);
        addSwitch(R.string.scr_auto_save, "sp_key_of_is_enable_auto_save", true, null);
        addSwitch(R.string.scr_save_ok_hint, "sp_key_of_is_save_ok_hint", false, null);
        addSwitch(R.string.scr_auto_delete, "sp_key_of_is_enable_auto_delete", false, null);
        addSwitch(R.string.scr_new_note_tab, "sp_key_of_is_enable_new_note_tab", false, null);
        addSwitch(R.string.scr_auto_fast_tab, "sp_key_of_is_enable_auto_fast_tab", true, null);
        addSwitch(R.string.scr_auto_order_list, "sp_key_of_is_enable_auto_order_list", true, null);
        addSwitch(R.string.scr_last_scroll, "sp_key_of_is_enable_last_scroll_y", true, null);
        addSwitch(R.string.scr_screen_light, "sp_key_of_is_enable_screen_light", true, null);
        // The slide-close and slide-bar switches each post their own event; the other editing
        // switches post nothing when changed.
        addSwitch(R.string.scr_disable_slide_close, "sp_key_of_is_disable_slide_close_edit", false, () -> post(new SlideCloseSwithChangeEvent()));
        addSwitch(R.string.scr_slide_bar, "sp_key_of_edit_slide_bar_enable", true, () -> post(new SlideBarSettingChangeEvent()));
        addSwitch(R.string.scr_fast_words, "sp_key_of_is_fast_words_enable", true, null);
        addSwitch(R.string.scr_fast_word_fix_toolbar, "sp_key_of_is_enable_fast_word_fix_toolbar", false, null);
        addSwitch(R.string.scr_number_bar, "sp_key_of_is_enable_number", true, null);
        // The number bar position is stored apart from the switch above, so it keeps its value
        // while the bar is turned off.
        addChoice(R.string.scr_number_bar_position, "sp_key_of_number_bar_position", 0, R.array.scr_number_bar_positions, null, null);

        section(R.string.scr_sec_todo);
        addSwitch(R.string.scr_todo_del_line, "sp_key_of_is_todo_del_line", true, null);
        addSwitch(R.string.scr_todo_text_color, "sp_key_of_is_todo_text_color", false, null);
        addSwitch(R.string.scr_todo_space, "sp_key_of_is_todo_space", true, null);
        addSwitch(R.string.scr_todo_voice, "sp_key_of_is_todo_voice", false, null);
        // Day and night uncheck colours use separate keys, with the same grey default and no
        // callback.
        addColor(R.string.scr_todo_uncheck_color_day, "sp_key_of_note_custom_todo_uncheck_color_day", getResources().getColor(R.color.colorGray), null);
        addColor(R.string.scr_todo_uncheck_color_night, "sp_key_of_note_custom_todo_uncheck_color_night", getResources().getColor(R.color.colorGray), null);

        section(R.string.scr_sec_links);
        addSwitch(R.string.scr_phone_sign, "sp_key_of_is_enable_phone_sign", false, null);
        addSwitch(R.string.scr_email_sign, "sp_key_of_is_enable_email_sign", false, null);
        addSwitch(R.string.scr_web_sign, "sp_key_of_is_enable_web_sign", false, null);
        addSwitch(R.string.scr_search_sign, "sp_key_of_is_enable_search_sign", true, null);
        addSwitch(R.string.scr_draw_page_line, "sp_key_of_draw_page_line", false, null);
        addSwitch(R.string.scr_draw_bg_pic_page_line, "sp_key_of_draw_bg_pic_page_line", false, null);

        section(R.string.scr_sec_read_mode);
        addSwitch(R.string.scr_read_mode, "sp_key_of_is_read_mode", false, null);
        addSwitch(R.string.scr_read_mode_hide_tool, "sp_key_of_is_read_mode_hide_tool", true, null);
        addSwitch(R.string.scr_read_mode_float_button, "sp_key_of_is_read_mode_show_float_button", true, null);
        addSwitch(R.string.scr_read_mode_voice_key, "sp_key_of_is_read_mode_voice_key", true, null);
        addSwitch(R.string.scr_long_click_search, "sp_key_of_note_long_click_search_mode", true, null);
        addSwitch(R.string.scr_search_show_toolbar, "sp_key_of_is_search_mode_show_toolbar", false, null);

        section(R.string.scr_sec_picture);
        addPictureQuality();
        addChoice(R.string.scr_choose_pic_style, "sp_key_of_note_choose_pic_style", 0, R.array.scr_choose_pic_styles, null, null);
        addSwitch(R.string.scr_crop, "sp_key_of_is_enable_crop", false, null);
        addChoice(R.string.scr_crop_style, "sp_key_of_note_crop_style", 0, R.array.scr_crop_styles, null, null);
        addSwitch(R.string.scr_click_big_img, "sp_key_of_is_click_see_big_img", true, null);
        addSwitch(R.string.scr_img_system_browser, "sp_key_of_img_system_browser", false, null);
        addSwitch(R.string.scr_no_pic_mode, "sp_key_of_is_no_pic_mode", false, null);

        section(R.string.scr_sec_colors);
        // The last argument names the event tied to the colour. Note background and font colours
        // use ColorChangeEvent, while the time and character colours below use
        // TitleColorChangeEvent.
        addColor(R.string.scr_note_bg_color, "sp_key_of_note_custom_bg_color", getResources().getColor(R.color.note_bg_default), null, ColorChangeEvent.class);
        addColor(R.string.scr_note_font_color, "sp_key_of_note_custom_font_color", getResources().getColor(R.color.note_font_default_day), null, ColorChangeEvent.class);
        addColor(R.string.scr_note_font_color_night, "sp_key_of_note_custom_font_color_night", getResources().getColor(R.color.note_font_default_night), null, ColorChangeEvent.class);
        addColor(R.string.scr_edit_time_color_day, "sp_key_of_note_custom_edit_time_color_day", getResources().getColor(R.color.edit_time_day), null, TitleColorChangeEvent.class);
        addColor(R.string.scr_edit_time_color_night, "sp_key_of_note_custom_edit_time_color_night", getResources().getColor(R.color.edit_time_night), null, TitleColorChangeEvent.class);
        addColor(R.string.scr_edit_char_color_day, "sp_key_of_note_custom_edit_char_color_day", getResources().getColor(R.color.edit_char_day), null, TitleColorChangeEvent.class);
        addColor(R.string.scr_edit_char_color_night, "sp_key_of_note_custom_edit_char_color_night", getResources().getColor(R.color.edit_char_night), null, TitleColorChangeEvent.class);

        section(R.string.scr_sec_edit_bg);
        // All five edit background rows (the day and night switches, the day and night pictures,
        // and the alpha) share onEditBgChanged, so any of them posts the same EditBgChangeEvent.
        addSwitch(R.string.scr_edit_bg, "sp_key_of_is_enable_edit_bg", false, this::onEditBgChanged);
        addPicture(R.string.scr_edit_bg_pic, "sp_key_of_note_edit_pic_path", this::onEditBgChanged);
        addSwitch(R.string.scr_edit_bg_night, "sp_key_of_is_enable_edit_bg_night", false, this::onEditBgChanged);
        addPicture(R.string.scr_edit_bg_pic_night, "sp_key_of_note_edit_pic_path_night", this::onEditBgChanged);
        // Uses the 0 to 255 alpha scale; the default 153 gives 60 percent opacity (153 / 255 =
        // 0.6).
        addNumber(R.string.scr_edit_bg_alpha, "sp_key_of_note_edit_bg_alpha", 153, 0, 255, this::onEditBgChanged);

        section(R.string.scr_sec_share);
        addSwitch(R.string.scr_share_gradient, "sp_key_of_is_share_enable_gradient", true, null);
        addSwitch(R.string.scr_share_rect, "sp_key_of_is_share_enable_rect", true, null);
        addSwitch(R.string.scr_share_dash_line, "sp_key_of_is_share_enable_dash_line", false, null);
        addSwitch(R.string.scr_share_time, "sp_key_of_is_share_enable_time", false, null);
        addChoice(R.string.scr_share_time_type, "sp_key_of_share_time_type", 0, R.array.scr_share_time_types, null, null);
        addChoice(R.string.scr_share_time_format, "sp_key_of_share_time_format", 1, R.array.scr_share_time_formats, null, null);
        addSwitch(R.string.scr_share_water, "sp_key_of_is_share_enable_water", true, null);
        // Text row whose default watermark string stays in effect until the user stores another
        // under this key.
        addText(R.string.scr_share_water_text, "sp_key_of_share_water_text", "来自随手便签的分享", null);
        addChoice(R.string.scr_share_water_position, "sp_key_of_share_water_position", 0, R.array.scr_share_water_positions, null, null);
        // Color.parseColor reads #AARRGGBB, so A0 gives alpha 160 of 255 on the grey 888888. This
        // partly see-through default is shared by the four watermark and border colours.
        addColor(R.string.scr_water_color_day, "sp_key_of_note_custom_water_text_color_day", Color.parseColor("#A0888888"), null);
        addColor(R.string.scr_water_color_night, "sp_key_of_note_custom_water_text_color_night", Color.parseColor("#A0888888"), null);
        addColor(R.string.scr_share_border_color_day, "sp_key_of_note_custom_share_border_color_day", Color.parseColor("#A0888888"), null);
        addColor(R.string.scr_share_border_color_night, "sp_key_of_note_custom_share_border_color_night", Color.parseColor("#A0888888"), null);
        addSwitch(R.string.scr_img_alpha, "sp_key_of_img_alpha", false, null);
        addSwitch(R.string.scr_white_rect, "sp_key_of_is_enable_white_rect", false, null);
        addColor(R.string.scr_white_rect_color, "sp_key_of_note_custom_white_rect_color", getResources().getColor(R.color.native_white_green_dark), null);
    }

    /**
     * The picture quality row; PicQualityClickListener writes the chosen index, and asks first
     * for the original size.
     */
    private void addPictureQuality() {
        final QMUICommonListItemView item = createItem(R.string.scr_pic_quality, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // Copies the labels into a list that is shared with the listener, so the dialog and the
        // detail text use the same entries.
        final List<CharSequence> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.scr_pic_quality_labels)));
        // Reads the stored index, which is 0 when the key has never been written.
        int quality = PreferenceUtils.getIntOrDefault("sp_key_of_note_insert_pic_quality", 0);
        // The bounds check keeps a stale stored value from throwing. With three labels, for
        // example, a stored 5 or -1 just leaves the detail text empty.
        if (quality >= 0 && quality < list.size()) {
            item.setDetailText(list.get(quality));
        }
        // The listener receives the row and the list, so it can update the detail text after a
        // choice is made.
        addRow(item, v -> showListDialog(getString(R.string.scr_pic_quality), list, new PicQualityClickListener(this, item, list)));
    }

    /**
     * Shared change callback for the edit background rows above.
     */
    private void onEditBgChanged() {
        post(new EditBgChangeEvent());
    }

    /**
     * The single place this screen posts from, so every event it raises goes to the same default
     * bus.
     */
    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
