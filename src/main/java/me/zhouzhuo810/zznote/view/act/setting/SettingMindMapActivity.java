/*
 * Builds a settings screen with one section of four mind-map color rows (text, background, border,
 * connecting line), each backed by an int preference key. addColorItems reads each stored color,
 * falling back to a resource color, and shows it as detail text with a colored swatch and a color
 * string. It also wires each row's click to a color picker. A picker result writes the color,
 * redraws that row and posts a MindMapSettingEvent on EventBus so subscribers can reload the
 * preferences. The reset action rewrites all four keys with their defaults, redraws the rows and
 * posts one event; initView must assign listView and loadingDialog before addColorItems and
 * switchDayNightMode use them.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import theme.DisposableHolder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import me.zhouzhuo810.zznote.R;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.qmuiteam.qmui.util.QMUIViewHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListSectionHeaderFooterView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.event.MindMapSettingEvent;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.SpannedText;

import org.greenrobot.eventbus.EventBus;

public class SettingMindMapActivity extends BaseActivity {

    QMUIGroupListView listView;
    /**
     * Built in initView from pairs of view id and theme attribute; switchDayNightMode calls
     * setTheme on it, so it must be non-null before that call.
     */
    private DisposableHolder loadingDialog;
    /**
     * The four row fields are assigned in addColorItems and read later by the click handlers and
     * resetDefaultColors, which null-checks each one before use.
     */
    private QMUICommonListItemView textColorItem;
    private QMUICommonListItemView bgColorItem;
    private QMUICommonListItemView borderColorItem;
    private QMUICommonListItemView lineColorItem;

    @Override
    public int getLayoutId() {
        return 2131492904;
    }

    /**
     * Opens the simple color picker anchored on itemView, starting from color. On a result it
     * stores the value under key and rebuilds the row's detail text. The callback's own color
     * parameter shadows the method argument, so the saved and displayed value is the picked one,
     * not the starting one.
     */
    private void pickBgColor(final QMUICommonListItemView itemView, final int color, final String key) {
        ColorPickerUtils.showColorPickerSimple(this, itemView, null, color, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                PreferenceUtils.putInt2(key, color);


                // Detail text is the label, then a 20dp space painted in the color as a swatch,
                // four spaces, then QMUIColorHelper.colorToString of the same int.
                SpannedText spannedText = new SpanUtils()
                        .append(getString(2131886681))
                        .appendSpace(UiUtils.dpToPxInt(20), color).append("    ").append(QMUIColorHelper.colorToString(color))
                        .create();
                itemView.setDetailText(spannedText);
                // Posted only after putInt2, so a subscriber that reads the preference in response
                // sees the new value.
                EventBus.getDefault().post(new MindMapSettingEvent());
            }
        });
    }

    /**
     * Same flow as pickBgColor for the border row; only the label string differs.
     */
    private void pickBorderColor(final QMUICommonListItemView itemView, final int color, final String key) {
        ColorPickerUtils.showColorPickerSimple(this, itemView, null, color, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                PreferenceUtils.putInt2(key, color);

                SpannedText spannedText = new SpanUtils()
                        .append(getString(2131886682))
                        .appendSpace(UiUtils.dpToPxInt(20), color).append("    ").append(QMUIColorHelper.colorToString(color))
                        .create();
                itemView.setDetailText(spannedText);
                EventBus.getDefault().post(new MindMapSettingEvent());
            }
        });
    }

    /**
     * Same flow as pickBgColor for the text row, using the text label string.
     */
    private void pickTextColor(final QMUICommonListItemView itemView, final int color, final String key) {
        ColorPickerUtils.showColorPickerSimple(this, itemView, null, color, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                PreferenceUtils.putInt2(key, color);
                SpannedText spannedText = new SpanUtils()
                        .append(getString(2131886687))
                        .appendSpace(UiUtils.dpToPxInt(20), color).append("    ").append(QMUIColorHelper.colorToString(color))
                        .create();
                itemView.setDetailText(spannedText);
                EventBus.getDefault().post(new MindMapSettingEvent());
            }
        });
    }

    /**
     * Same flow for the connecting-line row. The label here is a literal string, while
     * addColorItems and resetDefaultColors build this row's label from a string resource.
     */
    private void pickLineColor(final QMUICommonListItemView itemView, final int color, final String key) {
        ColorPickerUtils.showColorPickerSimple(this, itemView, null, color, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                PreferenceUtils.putInt2(key, color);
                SpannedText spannedText = new SpanUtils()
                        .append("当前连接线颜色: ")
                        .appendSpace(UiUtils.dpToPxInt(20), color).append("    ").append(QMUIColorHelper.colorToString(color))
                        .create();
                itemView.setDetailText(spannedText);
                EventBus.getDefault().post(new MindMapSettingEvent());
            }
        });
    }

    /**
     * Creates the four rows, adds them as one section and keeps references in the fields. The text
     * color falls back to one color resource; background, border and line share another default.
     * Each row gets its detail text from the stored value, or from the default when nothing is
     * stored.
     */
    private void addColorItems() {
        int textColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_text_color", getResources().getColor(2131100876));
        SpannedText textColorText = new SpanUtils()
                .append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), textColor).append("    ").append(QMUIColorHelper.colorToString(textColor))
                .create();
        textColorItem = listView.createItemView(getString(2131886737));
        textColorItem.setDetailText(textColorText);
        textColorItem.setOrientation(0);
        textColorItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        int bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_bg_color", getResources().getColor(2131099728));
        SpannedText bgColorText = new SpanUtils()
                .append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), bgColor).append("    ").append(QMUIColorHelper.colorToString(bgColor))
                .create();
        bgColorItem = listView.createItemView(getString(2131886729));
        bgColorItem.setDetailText(bgColorText);
        bgColorItem.setOrientation(0);
        bgColorItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        int borderColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_border_color", getResources().getColor(2131099728));
        SpannedText borderColorText = new SpanUtils()
                .append(getString(2131886682))
                .appendSpace(UiUtils.dpToPxInt(20), borderColor).append("    ").append(QMUIColorHelper.colorToString(borderColor))
                .create();
        borderColorItem = listView.createItemView(getString(2131886730));
        borderColorItem.setDetailText(borderColorText);
        borderColorItem.setOrientation(0);
        borderColorItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        int lineColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_line_color", getResources().getColor(2131099728));
        SpannedText lineColorText = new SpanUtils()
                .append(getString(2131886684))
                .appendSpace(UiUtils.dpToPxInt(20), lineColor).append("    ").append(QMUIColorHelper.colorToString(lineColor))
                .create();
        lineColorItem = listView.createItemView(getString(2131886731));
        lineColorItem.setDetailText(lineColorText);
        lineColorItem.setOrientation(0);
        lineColorItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        // Every click listener passes its own field and key, so each row's picker writes only that
        // row's preference.
        QMUIGroupListView.newSection(this)
                .setTitle(getString(2131887368))
                .setDescription("")
                .addItemView(textColorItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-reads the preference at click time instead of capturing the
                        // build-time value, so after a pick or a reset the picker opens on the
                        // current stored color.
                        int textColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_text_color", getResources().getColor(2131100876));
                        pickTextColor(textColorItem, textColor, "sp_key_of_mind_map_def_text_color");
                    }
                })
                .addItemView(bgColorItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_bg_color", getResources().getColor(2131099728));
                        pickBgColor(bgColorItem, bgColor, "sp_key_of_mind_map_def_bg_color");
                    }
                })
                .addItemView(borderColorItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int borderColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_border_color", getResources().getColor(2131099728));
                        pickBorderColor(borderColorItem, borderColor, "sp_key_of_mind_map_def_border_color");
                    }
                })
                .addItemView(lineColorItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int lineColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_line_color", getResources().getColor(2131099728));
                        pickLineColor(lineColorItem, lineColor, "sp_key_of_mind_map_def_line_color");
                    }
                })
                .addTo(listView);
        // Called once all four rows exist and have their detail text set.
        UiUtils.resetDetailTextSize(textColorItem, bgColorItem, borderColorItem, lineColorItem);
    }

    /**
     * Writes all four defaults first, then re-reads each key through getIntOrDefault, so every row
     * shows exactly what is now stored. The null checks let this run even before addColorItems has
     * created the rows; the single event at the end covers all four changes.
     */
    private void resetDefaultColors() {
        PreferenceUtils.putInt2("sp_key_of_mind_map_def_text_color", getResources().getColor(2131100876));
        PreferenceUtils.putInt2("sp_key_of_mind_map_def_bg_color", getResources().getColor(2131099728));
        PreferenceUtils.putInt2("sp_key_of_mind_map_def_border_color", getResources().getColor(2131099728));
        PreferenceUtils.putInt2("sp_key_of_mind_map_def_line_color", getResources().getColor(2131099728));

        if (textColorItem != null) {
            int textColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_text_color", getResources().getColor(2131100876));
            SpannedText textColorText = new SpanUtils()
                    .append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), textColor).append("    ").append(QMUIColorHelper.colorToString(textColor))
                    .create();
            textColorItem.setDetailText(textColorText);
        }

        if (bgColorItem != null) {
            int bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_bg_color", getResources().getColor(2131099728));
            SpannedText bgColorText = new SpanUtils()
                    .append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), bgColor).append("    ").append(QMUIColorHelper.colorToString(bgColor))
                    .create();
            bgColorItem.setDetailText(bgColorText);
        }

        if (borderColorItem != null) {
            int borderColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_border_color", getResources().getColor(2131099728));
            SpannedText borderColorText = new SpanUtils()
                    .append(getString(2131886682))
                    .appendSpace(UiUtils.dpToPxInt(20), borderColor).append("    ").append(QMUIColorHelper.colorToString(borderColor))
                    .create();
            borderColorItem.setDetailText(borderColorText);
        }

        if (lineColorItem != null) {
            int lineColor = PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_line_color", getResources().getColor(2131099728));
            SpannedText lineColorText = new SpanUtils()
                    .append(getString(2131886684))
                    .appendSpace(UiUtils.dpToPxInt(20), lineColor).append("    ").append(QMUIColorHelper.colorToString(lineColor))
                    .create();
            lineColorItem.setDetailText(lineColorText);
        }
        EventBus.getDefault().post(new MindMapSettingEvent());
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Title view and back button are wired first; listView must be found before addColorItems
        // and switchDayNightMode, which both dereference it.
        TextView tvTitle = (TextView) findViewById(2131298307);
        tvTitle.setText(getString(2131887370));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with no data intent. onBackPressed does the same, and
                // onSwipeBack sets the same result, so the caller gets OK whichever way the screen
                // is left.
                setResult(Activity.RESULT_OK, null);
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        listView = (QMUIGroupListView) findViewById(2131296679);

        TextView tvReset = (TextView) findViewById(2131298272);
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm callback ignores its content argument and only resets the colors;
                // cancel leaves all preferences untouched.
                DialogUtils.showSimpleMessageDialog(SettingMindMapActivity.this, isNightMode(), "重置设置", "是否恢复到默认设置？", true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        SettingMindMapActivity.this.resetDefaultColors();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        // Maps view ids to theme attributes for themed text and background colors; setTheme in
        // switchDayNightMode applies them.
        loadingDialog = new DisposableHolder.Builder(this)
                .textColor(2131298307, 2130970807)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131298010, 2130970792)
                .backgroundColor(2131297504, 2130970797)
                .backgroundColor(2131297506, 2130970797)
                .create();

        // Rows must be added before scaleView and switchDayNightMode so both walk over the
        // finished child list.
        addColorItems();


        ResourceUtils.scaleView(listView);
        // switchDayNightMode declares Exception; it is caught and printed so initView still
        // completes.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK, null);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSwipeBack() {
        // Only sets the result; closing on swipe is handled outside this method.
        setResult(Activity.RESULT_OK, null);
    }

    @Override
    public void switchDayNightMode() throws Exception {
        // Restyles the direct children of listView: item rows get a mode-specific background that
        // keeps their padding plus a title color, and section header/footer views get the same
        // text color. Children of any other type are left alone.
        super.switchDayNightMode();
        transBar(this);

        if (isNightMode()) {
            loadingDialog.setTheme(2131952037);
            int childCount = listView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = listView.getChildAt(i);
                if (childAt instanceof QMUICommonListItemView) {
                    QMUIViewHelper.setBackgroundKeepingPadding(childAt, 2131231535);
                    ((QMUICommonListItemView) childAt).getTextView().setTextColor(getResources().getColor(2131100876));
                } else if (childAt instanceof QMUIGroupListSectionHeaderFooterView) {
                    ((QMUIGroupListSectionHeaderFooterView) childAt).getTextView().setTextColor(getResources().getColor(2131100876));
                }
            }
        } else {
            loadingDialog.setTheme(2131951969);
            int childCount = listView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = listView.getChildAt(i);
                if (childAt instanceof QMUICommonListItemView) {
                    QMUIViewHelper.setBackgroundKeepingPadding(childAt, 2131231532);
                    ((QMUICommonListItemView) childAt).getTextView().setTextColor(getResources().getColor(R.color.qmui_config_color_gray_3));
                } else if (childAt instanceof QMUIGroupListSectionHeaderFooterView) {
                    ((QMUIGroupListSectionHeaderFooterView) childAt).getTextView().setTextColor(getResources().getColor(R.color.qmui_config_color_gray_3));
                }
            }
        }
        // Second pass over the same children: any row whose getSwitch is non-null gets a checkable
        // drawable tinted with the theme icon color; rows without a switch are skipped.
        int iconTintColor = DrawableUtils.getThemeIconColor();
        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = listView.getChildAt(i);
            if (childAt instanceof QMUICommonListItemView) {
                QMUICommonListItemView itemView = (QMUICommonListItemView) childAt;
                CompoundButton switcher = itemView.getSwitch();
                if (switcher != null) {
                    switcher.setButtonDrawable(DrawableUtils.createCheckableDrawable(this, 2131231134, 2131231133, iconTintColor));
                }
            }
        }
    }
}
