/*
 * Builds the widget settings screen. Each row in addItems is bound to a preference key and a
 * default, and most rows pass updateWidgets as their change callback. Any stored change is then
 * followed by a redraw of both kinds of home-screen widget.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;

/**
 * Settings of the home-screen widgets (opened from a widget's configure button) and of the
 * quick-add tile: what they show, their text and their colours. Every change redraws the
 * widgets.
 */
public class SettingAppWidgetActivity extends BaseSettingActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_app_widget;
    }

    @Override
    protected int getTitleRes() {
        return R.string.scr_title_app_widget;
    }

    @Override
    protected void addItems() {
        section(R.string.scr_sec_widget_show);
        addSwitch(R.string.scr_widget_title, "sp_key_of_is_enable_widget_title", true, this::updateWidgets);
        addSwitch(R.string.scr_widget_hide_time, "sp_key_of_app_widget_hide_time", false, this::updateWidgets);
        addSwitch(R.string.scr_widget_add_dialog, "sp_key_of_is_enable_widget_add_dialog", false, this::updateWidgets);
        // Only the tile row passes null. The tile is not among the widgets that updateWidgets
        // redraws, so changing this row triggers no redraw.
        addSwitch(R.string.scr_tile_add_dialog, "sp_key_of_is_enable_tile_add_dialog", false, null);

        section(R.string.scr_sec_widget_text);
        // Number rows take a default, then a lower and an upper bound: here font size 14, from 8
        // to 48.
        addNumber(R.string.scr_widget_font_size, "sp_key_of_note_widget_font_size", 14, 8, 48, this::updateWidgets);
        addNumber(R.string.scr_widget_min_line_height, "sp_key_of_note_widget_min_line_height", 45, 20, 300, this::updateWidgets);
        addNumber(R.string.scr_widget_line_spacing, "sp_key_of_line_spacing_widget", 2, 0, 100, this::updateWidgets);

        section(R.string.scr_sec_widget_colors);
        addColor(R.string.scr_widget_font_color, "sp_key_of_note_custom_font_color_widget", getResources().getColor(R.color.note_font_default_day), this::updateWidgets);
        addColor(R.string.scr_widget_bg_color, "sp_key_of_note_custom_widget_bg_color", getResources().getColor(R.color.note_bg_default), this::updateWidgets);
        addColor(R.string.scr_widget_title_bg_color, "sp_key_of_note_custom_widget_title_bg_color", getResources().getColor(R.color.ffffffff), this::updateWidgets);
        // Alpha uses the full 0 to 255 byte scale. The default 255 is fully opaque and 0 is fully
        // transparent.
        addNumber(R.string.scr_widget_bg_alpha, "sp_key_of_note_widget_bg_alpha", 255, 0, 255, this::updateWidgets);
        addSwitch(R.string.scr_widget_bg_pic, "sp_key_of_is_enable_widget_bg_pic", false, this::updateWidgets);
    }

    /**
     * Redraws the directory widgets and then the list widgets. Both kinds are redrawn on any
     * change, because the rows do not say which kind they affect.
     */
    private void updateWidgets() {
        NoteWidgetHelper.updateAllDirWidgets();
        NoteWidgetHelper.updateAllListWidgets();
    }
}
