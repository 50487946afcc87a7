/*
 * Builds the Markdown editor settings using the same row helpers as the other screens. Most keys
 * carry a _markdown suffix, so these values are stored apart from the rich-text editor's. The two
 * switches at the top use keys of their own. Only the hide-background-picture switch posts an
 * event through a callback, and the colour rows pass ColorChangeEvent just as the rich-text colour
 * rows do.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import org.greenrobot.eventbus.EventBus;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.PreviewEditBgChangeEvent;

/**
 * Settings of the Markdown editors: which editor and note type are used, text layout, editing
 * helpers, the preview and the Markdown colours. What they share with the rich-text editor is on
 * SettingEditActivity.
 */
public class SettingEditMarkdownActivity extends BaseSettingActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_edit_markdown;
    }

    @Override
    protected int getTitleRes() {
        return R.string.scr_title_edit_markdown;
    }

    @Override
    protected void addItems() {
        section(R.string.scr_sec_markdown);
        addSwitch(R.string.scr_new_version_markdown, "sp_key_of_new_version_markdown", true, null);
        addSwitch(R.string.scr_def_markdown, "sp_key_of_is_enable_def_markdown", false, null);

        section(R.string.scr_sec_text);
        // Uses the same default and bounds as the rich-text font size (18, from 8 to 72) but a
        // separate key, so the two editors can differ.
        addNumber(R.string.scr_font_size, "sp_key_of_note_font_size_markdown", 18, 8, 72, null);
        addNumber(R.string.scr_line_spacing, "sp_key_of_line_spacing_markdown", 6, 0, 100, null);
        addNumber(R.string.scr_char_spacing, "sp_key_of_char_spacing_markdown", 0, 0, 100, null);

        section(R.string.scr_sec_editing);
        addSwitch(R.string.scr_auto_fast_tab, "sp_key_of_is_enable_auto_fast_tab_markdown", true, null);
        addSwitch(R.string.scr_fast_words, "sp_key_of_is_fast_words_enable_markdown", true, null);
        addSwitch(R.string.scr_last_scroll, "sp_key_of_is_enable_last_scroll_y_markdown", true, null);
        addSwitch(R.string.scr_screen_light, "sp_key_of_is_enable_screen_light_markdown", true, null);
        // Unlike the rich-text screen, this switch has no callback, so nothing is posted when it
        // changes.
        addSwitch(R.string.scr_disable_slide_close, "sp_key_of_is_disable_slide_close_edit_markdown", false, null);

        section(R.string.scr_sec_preview);
        addSwitch(R.string.scr_read_mode_double_click, "sp_key_of_is_read_mode_double_click", true, null);
        // Posts PreviewEditBgChangeEvent rather than EditBgChangeEvent, because this row belongs
        // to the preview section.
        addSwitch(R.string.scr_hide_bg_pic_markdown, "sp_key_of_is_hide_bg_pic_markdown", false,
                () -> EventBus.getDefault().post(new PreviewEditBgChangeEvent()));

        section(R.string.scr_sec_colors);
        // The colour defaults come from the same resources as on the rich-text screen; only the
        // keys differ.
        addColor(R.string.scr_note_bg_color, "sp_key_of_note_custom_bg_color_markdown", getResources().getColor(R.color.note_bg_default), null, ColorChangeEvent.class);
        addColor(R.string.scr_note_font_color, "sp_key_of_note_custom_font_color_markdown", getResources().getColor(R.color.note_font_default_day), null, ColorChangeEvent.class);
        addColor(R.string.scr_note_font_color_night, "sp_key_of_note_custom_font_color_night_markdown", getResources().getColor(R.color.note_font_default_night), null, ColorChangeEvent.class);
    }
}
