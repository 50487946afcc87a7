/*
 * Builds the toolbar settings screen: a link to FunctionOrderActivity for the tool order, followed
 * by rows bound to preference keys. Colour rows pass the event class for what they repaint. The
 * speech rows post VoiceTypeChangeEvent, SpeechPitchChangeEvent or SpeechSpeedChangeEvent when
 * changed, while the other rows only store their value. The two speech choice rows store strings
 * from a value array instead of an index.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import org.greenrobot.eventbus.EventBus;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.SpeechPitchChangeEvent;
import me.zhouzhuo810.zznote.event.SpeechSpeedChangeEvent;
import me.zhouzhuo810.zznote.event.ToolTextColorChangeEvent;
import me.zhouzhuo810.zznote.event.UpdateNumberBarColorEvent;
import me.zhouzhuo810.zznote.event.VoiceTypeChangeEvent;
import me.zhouzhuo810.zznote.view.act.toolbar.FunctionOrderActivity;

/**
 * Settings of the editors' toolbar (what the Markdown toolbar shares with it included): which
 * bars show, the tool order, the toolbar colours, the colour tools, find and replace, tables and
 * reading aloud. Opened with "searchContent" it shows only the rows of that subject.
 */
public class SettingFunctionToolActivity extends BaseSettingActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_function_tool;
    }

    @Override
    protected int getTitleRes() {
        return R.string.scr_title_function_tool;
    }

    @Override
    protected void addItems() {
        section(R.string.scr_sec_toolbar);
        // Link rows carry no key; they only open the given activity.
        addLink(R.string.scr_tool_order, FunctionOrderActivity.class);
        addSwitch(R.string.scr_enable_tool, "sp_key_of_is_enable_tool", true, null);
        addSwitch(R.string.scr_show_tool_setting_btn, "sp_key_of_is_show_tool_setting_btn", true, null);
        addSwitch(R.string.scr_audio_bar, "sp_key_of_is_enable_audio_bar", false, null);
        // Toolbar lines default to 2, from 1 to 5; the Markdown toolbar keeps its own key for
        // this.
        addNumber(R.string.scr_tool_bar_lines, "sp_key_of_tool_bar_lines", 2, 1, 5, null);
        addChoice(R.string.scr_tool_bar_position, "sp_key_of_tool_bar_position", 0, R.array.scr_tool_bar_positions, null, null);
        addText(R.string.scr_tool_ul_label, "sp_key_of_tool_ul_label", "、", null);

        section(R.string.scr_sec_tool_colors);
        // Background colours use EditBgChangeEvent, icon colours use UpdateNumberBarColorEvent,
        // and text colours use ToolTextColorChangeEvent.
        addColor(R.string.scr_tool_bg_color_day, "sp_key_of_note_custom_tool_bg_color_day", getResources().getColor(R.color.tool_bg_default_day), null, EditBgChangeEvent.class);
        addColor(R.string.scr_tool_bg_color_night, "sp_key_of_note_custom_tool_bg_color_night", getResources().getColor(R.color.tool_bg_default_night), null, EditBgChangeEvent.class);
        addColor(R.string.scr_tool_icon_color_day, "sp_key_of_note_custom_tool_icon_color_day", getResources().getColor(R.color.custom_tool_icon_day), null, UpdateNumberBarColorEvent.class);
        addColor(R.string.scr_tool_icon_color_night, "sp_key_of_note_custom_tool_icon_color_night", getResources().getColor(R.color.custom_tool_icon_night), null, UpdateNumberBarColorEvent.class);
        // The text colour defaults to the icon colour with its alpha set to 0.7 by
        // QMUIColorHelper.setColorAlpha, so text shows fainter than the icons.
        addColor(R.string.scr_tool_text_color_day, "sp_key_of_note_custom_tool_text_color_day",
                com.qmuiteam.qmui.util.QMUIColorHelper.setColorAlpha(getResources().getColor(R.color.custom_tool_icon_day), 0.7f), null, ToolTextColorChangeEvent.class);
        addColor(R.string.scr_tool_text_color_night, "sp_key_of_note_custom_tool_text_color_night",
                com.qmuiteam.qmui.util.QMUIColorHelper.setColorAlpha(getResources().getColor(R.color.custom_tool_icon_night), 0.7f), null, ToolTextColorChangeEvent.class);

        section(R.string.scr_sec_color_tools);
        addSwitch(R.string.scr_text_just_last_color, "sp_key_of_tool_text_just_last_color", false, null);
        addSwitch(R.string.scr_bg_just_last_color, "sp_key_of_tool_bg_just_last_color", false, null);
        addSwitch(R.string.scr_use_history_color, "sp_key_of_use_history_color", true, null);

        section(R.string.scr_sec_find_replace);
        // Both values use the 0 to 255 alpha scale: 102 is 40 percent and 76 is about 30 percent.
        addNumber(R.string.scr_replace_dialog_bg_alpha, "sp_key_of_note_replace_dialog_bg_alpha", 102, 0, 255, null);
        addNumber(R.string.scr_replace_dialog_mask_alpha, "sp_key_of_note_replace_dialog_mask_alpha", 76, 0, 255, null);

        section(R.string.scr_sec_table);
        // The key must keep this exact spelling, since stored values are looked up by key.
        addSwitch(R.string.scr_insert_table_hand_wh, "sp_key_of_insert_table_def_hnad_wh", false, null);

        section(R.string.scr_sec_speech);
        // addStringChoice stores the value at the chosen label's position in the string array, so
        // labels and values must line up. Here "0" is both the default and the first value.
        addStringChoice(R.string.scr_speaker_engine, "sp_key_of_tool_speaker_engine", "0", R.array.scr_speaker_engines, new String[]{"0", "1"}, null);
        // The values skip "2", so the stored value is not the label index: choosing the third
        // label stores "3".
        addStringChoice(R.string.scr_voice_type, "sp_key_of_tool_voice_type", "0", R.array.scr_voice_types, new String[]{"0", "1", "3", "4"},
                () -> EventBus.getDefault().post(new VoiceTypeChangeEvent()));
        // Pitch and speed both default to 5 on a 1 to 15 range, and each posts its own event.
        addNumber(R.string.scr_speech_pitch, "sp_key_of_speech_pitch", 5, 1, 15, () -> EventBus.getDefault().post(new SpeechPitchChangeEvent()));
        addNumber(R.string.scr_speech_speed, "sp_key_of_speech_speed", 5, 1, 15, () -> EventBus.getDefault().post(new SpeechSpeedChangeEvent()));
        addSwitch(R.string.scr_save_tts_file, "sp_key_of_save_tts_file", false, null);
    }
}
