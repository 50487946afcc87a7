/*
 * Builds the Markdown toolbar settings: a link to FunctionOrderMarkdownActivity plus two rows
 * under keys with a _markdown suffix, so they never overwrite the rich-text toolbar's values.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.act.toolbar.FunctionOrderMarkdownActivity;

/**
 * Settings of the Markdown editors' toolbar: the tool order, the number of lines and where the
 * bar sits. What it shares with the rich-text toolbar is on SettingFunctionToolActivity.
 */
public class SettingFunctionToolMarkdownActivity extends BaseSettingActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_function_tool_markdown;
    }

    @Override
    protected int getTitleRes() {
        return R.string.scr_title_function_tool_markdown;
    }

    @Override
    protected void addItems() {
        section(R.string.scr_sec_toolbar);
        addLink(R.string.scr_tool_order, FunctionOrderMarkdownActivity.class);
        // Defaults to 1 line where the rich-text toolbar defaults to 2, with the same bounds of 1
        // to 5.
        addNumber(R.string.scr_tool_bar_lines, "sp_key_of_tool_bar_lines_markdown", 1, 1, 5, null);
        // Shares its position labels with the rich-text toolbar, so a stored index means the same
        // position on both screens.
        addChoice(R.string.scr_tool_bar_position, "sp_key_of_tool_bar_position_markdown", 0, R.array.scr_tool_bar_positions, null, null);
    }
}
