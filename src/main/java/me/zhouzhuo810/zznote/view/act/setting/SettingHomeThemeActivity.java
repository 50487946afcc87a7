/*
 * Builds the home screen settings page as a list of sections and entries, each tied to a
 * preference key. It sends an EventBus event whenever an entry is changed so open screens can
 * redraw. addItems lays out four groups in order: home behaviour, note list text, list background
 * and the folder page. Every list background and list appearance change goes through
 * onListBgChanged, which also refreshes the home screen widgets; folder background changes go
 * through onDirBgChanged.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import org.greenrobot.eventbus.EventBus;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.DirBgChangeEvent;
import me.zhouzhuo810.zznote.event.DirFontSizeChangeEvent;
import me.zhouzhuo810.zznote.event.DirTextColorChangeEvent;
import me.zhouzhuo810.zznote.event.ListBgChangeEvent;
import me.zhouzhuo810.zznote.event.ListFontSizeChangeEvent;
import me.zhouzhuo810.zznote.event.ListLineHeightChangeEvent;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;

/**
 * Settings of the home screen: which page opens, the note list's buttons, text and background,
 * and the folder page's text and background.
 */
public class SettingHomeThemeActivity extends BaseSettingActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_home_theme;
    }

    @Override
    protected int getTitleRes() {
        return R.string.scr_title_home_theme;
    }

    @Override
    protected void addItems() {
        // Entries are added section by section. Each key string is the name the value is stored
        // under, so it has to match wherever that setting is read.
        section(R.string.scr_sec_home);
        // The home behaviour switches pass null instead of a callback, so toggling them sends no
        // event.
        addSwitch(R.string.scr_dir_def_open, "SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false, null);
        addSwitch(R.string.scr_exit_def_dir, "sp_key_of_is_enable_exit_def_dir", false, null);
        addSwitch(R.string.scr_scan_btn, "sp_key_of_is_enable_scan_btn", true, null);
        addSwitch(R.string.scr_upload_btn, "sp_key_of_is_enable_upload_btn", true, null);
        addSwitch(R.string.scr_search_word_location, "sp_key_of_is_enable_home_search_word_location", false, null);

        section(R.string.scr_sec_note_list);
        // Font size and minimum line height each post their own event type, unlike the folder page
        // below.
        addNumber(R.string.scr_list_font_size, "sp_key_of_note_list_font_size", 16, 8, 48,
                () -> EventBus.getDefault().post(new ListFontSizeChangeEvent()));
        addNumber(R.string.scr_list_min_line_height, "sp_key_of_note_list_min_line_height", 55, 20, 300,
                () -> EventBus.getDefault().post(new ListLineHeightChangeEvent()));
        // Bold and big first lines change only how rows are drawn, so they reuse ColorChangeEvent
        // rather than having events of their own.
        addSwitch(R.string.scr_first_line_bold, "sp_key_of_note_list_first_line_bold", false,
                () -> EventBus.getDefault().post(new ColorChangeEvent()));
        addSwitch(R.string.scr_first_line_big, "sp_key_of_note_list_first_line_big", false,
                () -> EventBus.getDefault().post(new ColorChangeEvent()));
        // Round border and ellipse go through onListBgChanged, so toggling them refreshes the
        // widgets as well as the list.
        addSwitch(R.string.scr_round_border, "sp_key_of_note_list_round_border", true, this::onListBgChanged);
        addSwitch(R.string.scr_show_ellipse, "sp_key_of_note_list_show_ellipse", false, this::onListBgChanged);
        // Colour entries name an event class instead of passing a callback. Their starting colours
        // are the accent and red resources, read when the page is built.
        addColor(R.string.scr_search_word_color, "sp_key_of_note_custom_search_word_color", getResources().getColor(R.color.colorAccent), null, ColorChangeEvent.class);
        addColor(R.string.scr_search_word_bg_color, "sp_key_of_note_custom_search_word_bg_color", getResources().getColor(R.color.colorRed), null, ColorChangeEvent.class);

        section(R.string.scr_sec_list_bg);
        // Day and night backgrounds are stored under separate keys (switch, picture path, and an
        // alpha between 0 and 255). Any one of these six entries raises the same list background
        // change.
        addSwitch(R.string.scr_list_bg, "sp_key_of_is_enable_list_bg", false, this::onListBgChanged);
        addPicture(R.string.scr_list_bg_pic, "sp_key_of_note_list_pic_path", this::onListBgChanged);
        addNumber(R.string.scr_list_bg_alpha, "sp_key_of_note_list_bg_alpha", 153, 0, 255, this::onListBgChanged);
        addSwitch(R.string.scr_list_bg_night, "sp_key_of_is_enable_list_bg_night", false, this::onListBgChanged);
        addPicture(R.string.scr_list_bg_pic_night, "sp_key_of_note_list_pic_path_night", this::onListBgChanged);
        addNumber(R.string.scr_list_bg_alpha_night, "sp_key_of_note_list_bg_alpha_night", 153, 0, 255, this::onListBgChanged);

        section(R.string.scr_sec_dir_page);
        addNumber(R.string.scr_dir_font_size, "sp_key_of_note_dir_font_size", 16, 8, 48,
                () -> EventBus.getDefault().post(new DirFontSizeChangeEvent()));
        // The folder minimum line height posts DirFontSizeChangeEvent, the same event as the
        // folder font size, so whoever handles it has to re-read both values.
        addNumber(R.string.scr_dir_min_line_height, "sp_key_of_note_dir_min_line_height", 55, 20, 300,
                () -> EventBus.getDefault().post(new DirFontSizeChangeEvent()));
        // Folder text colours start from the main day and night text colours. Both colours post
        // DirTextColorChangeEvent.
        addColor(R.string.scr_dir_font_color, "sp_key_of_dir_custom_font_color", getResources().getColor(R.color.text_main_day), null, DirTextColorChangeEvent.class);
        addColor(R.string.scr_dir_font_color_night, "sp_key_of_dir_custom_font_color_night", getResources().getColor(R.color.text_main_night), null, DirTextColorChangeEvent.class);
        // Folder background entries mirror the list ones, but they only post DirBgChangeEvent and
        // refresh no widget.
        addSwitch(R.string.scr_dir_bg, "sp_key_of_is_enable_dic_bg", false, this::onDirBgChanged);
        addPicture(R.string.scr_dir_bg_pic, "sp_key_of_note_dir_pic_path", this::onDirBgChanged);
        addNumber(R.string.scr_dir_bg_alpha, "sp_key_of_note_dir_bg_alpha", 153, 0, 255, this::onDirBgChanged);
        addSwitch(R.string.scr_dir_bg_night, "sp_key_of_is_enable_dir_bg_night", false, this::onDirBgChanged);
        addPicture(R.string.scr_dir_bg_pic_night, "sp_key_of_note_dir_pic_path_night", this::onDirBgChanged);
        addNumber(R.string.scr_dir_bg_alpha_night, "sp_key_of_note_dir_bg_alpha_night", 153, 0, 255, this::onDirBgChanged);
    }

    /**
     * The EventBus post reaches only subscribed in-app screens, so the widgets are redrawn by
     * direct calls.
     */
    private void onListBgChanged() {
        EventBus.getDefault().post(new ListBgChangeEvent());
        // The widgets draw the list background too.
        NoteWidgetHelper.updateAllDirWidgets();
        NoteWidgetHelper.updateAllListWidgets();
    }

    private void onDirBgChanged() {
        EventBus.getDefault().post(new DirBgChangeEvent());
    }
}
