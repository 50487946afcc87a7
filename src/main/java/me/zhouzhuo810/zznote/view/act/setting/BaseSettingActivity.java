/*
 * Builds a settings screen out of rows that each read one preference when created and write it
 * back when changed. initView finds the views, builds the skin holder, lets the subclass fill the
 * list through section() and the add helpers, flushes the last section, applies the search filter,
 * then scales and themes the finished list. The helpers share the open section and its title, so a
 * subclass must call section() before adding rows. A picture row leaves the key, row and callback
 * in the pending fields for onActivityResult to finish once the picker returns.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import theme.DisposableHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.qmuiteam.qmui.util.QMUIViewHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListSectionHeaderFooterView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

/**
 * Frame shared by the list-style setting screens: a title bar with a back button, one
 * QMUIGroupListView of sections and rows that each read and write one preference key with the
 * value type its readers use. A "searchContent" extra keeps only the rows whose title (or section
 * title) contains that text, for the editors that open a screen on one subject.
 */
abstract class BaseSettingActivity extends BaseActivity {

    protected QMUIGroupListView groupListView;
    protected ScrollView scrollView;
    private DisposableHolder skinManager;
    /**
     * The section being filled. It is null before the first section() call and again after
     * endSection(), and every add helper dereferences it, so rows can only be added while a
     * section is open.
     */
    private QMUIGroupListView.Section section;
    /**
     * Recorded for each row by createItem, so it is null for a row created before the first
     * section() call.
     */
    private String sectionTitle;
    // Section title of each row, so a search for the subject finds its rows.
    private final Map<View, String> rowSections = new HashMap<>();

    /**
     * Created on the first picture tap and reused for every picture row.
     */
    private FilePickerHelper picturePicker;
    /**
     * The pending fields link one picture pick to its row. A second tap before the result comes
     * back overwrites them, so only the last tapped row gets the picture.
     */
    private String pendingPictureKey;
    private QMUICommonListItemView pendingPictureItem;
    private Runnable pendingPictureChange;

    /**
     * Title of the screen.
     */
    protected abstract int getTitleRes();

    /**
     * Adds the sections and rows, through section() and the add...() helpers.
     */
    protected abstract void addItems();

    @Override
    public void initView(Bundle savedInstanceState) {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getTitleRes());
        findViewById(R.id.ll_back).setOnClickListener(v -> closeWithResult());
        scrollView = findViewById(R.id.scroll_view);
        groupListView = findViewById(R.id.group_list_view);

        // Built before switchDayNightMode, which calls setTheme on it.
        skinManager = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, R.attr.themeTitleTextColor)
                .backgroundColor(R.id.ll_back, R.attr.custom_titlebar_btn_selector)
                .backgroundColor(R.id.rl_title_bar, R.attr.themeMainBg)
                .backgroundColor(R.id.ll_root, R.attr.themePageBg)
                .backgroundColor(R.id.v_title_divider, R.attr.themeDividerColor)
                .create();

        // The subclass adds all rows here, but the last section is only added to the list by the
        // endSection() call below. keepMatchingRows walks the list's child views, so it must run
        // after that call.
        addItems();
        endSection();
        keepMatchingRows(getIntent().getStringExtra("searchContent"));

        // Scaling and theming walk the rows, so both run after the rows are added.
        ResourceUtils.scaleView(groupListView);
        // switchDayNightMode is declared to throw. A failure only prints the trace, so the screen
        // still opens with whatever colours were already applied.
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
        closeWithResult();
    }

    @Override
    protected void onSwipeBack() {
        // Sets the same result as closeWithResult, so a caller sees the same outcome however the
        // screen is left.
        setResult(Activity.RESULT_OK, null);
    }

    /**
     * Returns RESULT_OK whether or not anything changed: the screens that open a setting screen
     * for a result reload after it either way.
     */
    protected void closeWithResult() {
        setResult(Activity.RESULT_OK, null);
        finish();
        // Replaces the exit animation with anim_do_no_thing. It is called after finish() so it
        // applies to this closing.
        overridePendingTransition(R.anim.anim_do_no_thing, R.anim.anim_do_no_thing);
    }

    protected void startScreen(Class<? extends Activity> cls) {
        startActivity(new Intent(this, cls));
    }

    // ============================ sections and rows ============================

    /**
     * Starts a new section; the previous one is added to the list first.
     */
    protected void section(int titleRes) {
        // Adds the previous section before opening the new one, so sections appear in the order
        // section() is called.
        endSection();
        sectionTitle = getString(titleRes);
        section = QMUIGroupListView.newSection(this).setTitle(sectionTitle);
    }

    private void endSection() {
        if (section != null) {
            section.addTo(groupListView);
            section = null;
        }
    }

    /**
     * A row with the given title and accessory, not yet added; see addRow.
     */
    protected QMUICommonListItemView createItem(int titleRes, int accessoryType) {
        QMUICommonListItemView item = groupListView.createItemView(getString(titleRes));
        // Vertical orientation places the detail text under the title instead of beside it.
        item.setOrientation(QMUICommonListItemView.VERTICAL);
        item.setAccessoryType(accessoryType);
        // Keyed by the row view itself. A row created before any section() call maps to null,
        // which the filter treats as having no section title to match.
        rowSections.put(item, sectionTitle);
        return item;
    }

    /**
     * Adds a row made by createItem to the current section.
     */
    protected void addRow(QMUICommonListItemView item, View.OnClickListener listener) {
        // Unlike the add helpers, this leaves the title, detail text and state to the caller. It
        // still needs an open section.
        section.addItemView(item, listener);
    }

    /**
     * A switch stored as a boolean under key; onChange runs after the new value is written.
     */
    protected QMUICommonListItemView addSwitch(int titleRes, final String key, boolean def, final Runnable onChange) {
        final QMUICommonListItemView item = createItem(titleRes, QMUICommonListItemView.ACCESSORY_TYPE_SWITCH);
        final CompoundButton switchView = item.getSwitch();
        // The stored value is set before the listener is attached, so loading it neither writes
        // the key back nor runs onChange.
        switchView.setChecked(PreferenceUtils.getBoolean2(key, def));
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceUtils.putBoolean2(key, isChecked);
            if (onChange != null) {
                onChange.run();
            }
        });
        // A tap on the row toggles the switch, which fires the same listener, so tapping the row
        // and tapping the switch behave alike.
        section.addItemView(item, v -> switchView.toggle());
        return item;
    }

    /**
     * A choice stored as an int: the value at the chosen index of values (the index itself when
     * values is null).
     */
    protected QMUICommonListItemView addChoice(final int titleRes, final String key, int def, final int labelsRes, final int[] values, final Runnable onChange) {
        final QMUICommonListItemView item = createItem(titleRes, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        final String[] labels = getResources().getStringArray(labelsRes);
        // The detail text is the label whose value equals the stored int. For example, with values
        // {-1, 0, 1} and a stored 0, it shows labels[1]. With values null and a stored 2, it shows
        // labels[2].
        item.setDetailText(labelOf(labels, values, PreferenceUtils.getIntOrDefault(key, def)));
        section.addItemView(item, v -> showListDialog(getString(titleRes), labels, (dialog, which) -> {
            // which is the index of the tapped label. When values is not null it must be at least
            // as long as the labels array.
            int value = values == null ? which : values[which];
            PreferenceUtils.putInt2(key, value);
            item.setDetailText(labels[which]);
            if (onChange != null) {
                onChange.run();
            }
        }));
        return item;
    }

    /**
     * A choice stored as a String: the value at the chosen index of values.
     */
    protected QMUICommonListItemView addStringChoice(final int titleRes, final String key, String def, final int labelsRes, final String[] values, final Runnable onChange) {
        final QMUICommonListItemView item = createItem(titleRes, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        final String[] labels = getResources().getStringArray(labelsRes);
        String current = PreferenceUtils.getStringOrDefault(key, def);
        // The label of the value equal to the stored string becomes the detail text. With no match
        // it stays empty, and with duplicate values the last match wins because the loop doesn't
        // stop.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                item.setDetailText(labels[i]);
            }
        }
        section.addItemView(item, v -> showListDialog(getString(titleRes), labels, (dialog, which) -> {
            PreferenceUtils.putString2(key, values[which]);
            item.setDetailText(labels[which]);
            if (onChange != null) {
                onChange.run();
            }
        }));
        return item;
    }

    /**
     * Returns "" when the value matches nothing. For example, with values null and three labels, a
     * stored 5 gives "".
     */
    private static String labelOf(String[] labels, int[] values, int value) {
        if (values == null) {
            return value >= 0 && value < labels.length ? labels[value] : "";
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return labels[i];
            }
        }
        return "";
    }

    /**
     * A whole number from min to max stored as an int; other input is refused with a hint.
     */
    protected QMUICommonListItemView addNumber(final int titleRes, final String key, int def, final int min, final int max, final Runnable onChange) {
        final QMUICommonListItemView item = createItem(titleRes, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // Shows the value stored when the row is built. The dialog below reads the key again at
        // tap time, so it is prefilled with the current value.
        item.setDetailText(String.valueOf(PreferenceUtils.getIntOrDefault(key, def)));
        final int defValue = def;
        section.addItemView(item, v -> DialogUtils.showHintInputDialog(this, isNightMode(), getString(titleRes),
                String.valueOf(PreferenceUtils.getIntOrDefault(key, defValue)),
                getString(R.string.scr_number_range, min, max), true, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        int value;
                        try {
                            // Empty or non-numeric input, or a number too large for an int (such
                            // as "99999999999"), throws here, shows the range hint and writes
                            // nothing.
                            value = Integer.parseInt(content.trim());
                        } catch (NumberFormatException e) {
                            ToastHelper.showShortToast(getString(R.string.scr_number_range, min, max));
                            return;
                        }
                        // Both bounds are inclusive. With min 1 and max 10, the values 1 and 10
                        // are stored, while 0 and 11 are refused.
                        if (value < min || value > max) {
                            ToastHelper.showShortToast(getString(R.string.scr_number_range, min, max));
                            return;
                        }
                        PreferenceUtils.putInt2(key, value);
                        item.setDetailText(String.valueOf(value));
                        if (onChange != null) {
                            onChange.run();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null));
        return item;
    }

    /**
     * A colour stored as an int. The picker itself writes the key and the row's detail text and
     * posts the given events; onChange runs after that.
     */
    protected QMUICommonListItemView addColor(int titleRes, final String key, final int defColor, final Runnable onChange, final Class<?>... events) {
        final QMUICommonListItemView item = createItem(titleRes, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        item.setDetailText(colorText(PreferenceUtils.getIntOrDefault(key, defColor)));
        // ColorPickerUtils is given the row and the key so it can store the colour and update the
        // row itself. Only onChange is run here.
        section.addItemView(item, v -> ColorPickerUtils.showColorPickerSimple(this, item, key, defColor, color -> {
            if (onChange != null) {
                onChange.run();
            }
        }, newEvents(events)));
        return item;
    }

    /**
     * Creates fresh instances on every tap through each class's no-argument constructor. A class
     * without an accessible no-argument constructor makes the tap throw IllegalStateException. No
     * classes give an empty array.
     */
    private static Object[] newEvents(Class<?>... events) {
        Object[] objects = new Object[events.length];
        for (int i = 0; i < events.length; i++) {
            try {
                objects[i] = events[i].getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return objects;
    }

    /**
     * The detail text ColorPickerUtils writes after a pick, so a row looks the same before and
     * after.
     */
    protected CharSequence colorText(int color) {
        return new SpanUtils()
                .append(getString(R.string.cur_color))
                .appendSpace(UiUtils.dpToPxInt(20), color)
                .append("    ")
                .append(QMUIColorHelper.colorToString(color))
                .create();
    }

    /**
     * Free text stored as a String.
     */
    protected QMUICommonListItemView addText(final int titleRes, final String key, final String def, final Runnable onChange) {
        final QMUICommonListItemView item = createItem(titleRes, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        item.setDetailText(PreferenceUtils.getStringOrDefault(key, def));
        section.addItemView(item, v -> DialogUtils.showEditDialogWithInputType(this, isNightMode(), false,
                getString(titleRes), null, PreferenceUtils.getStringOrDefault(key, def), true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        // Null or empty input is ignored, so a picked text can't be cleared to
                        // nothing through this dialog.
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        PreferenceUtils.putString2(key, content);
                        item.setDetailText(content);
                        if (onChange != null) {
                            onChange.run();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null));
        return item;
    }

    /**
     * A picture file stored as its path. A tap picks a picture; a long press clears it.
     */
    protected QMUICommonListItemView addPicture(int titleRes, final String key, final Runnable onChange) {
        final QMUICommonListItemView item = createItem(titleRes, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // Only the file name is shown, so "/a/b/pic.jpg" shows "pic.jpg". A missing or empty path
        // shows the scr_picture_none text.
        item.setDetailText(pictureText(PreferenceUtils.getString2(key)));
        section.addItemView(item, v -> requestManageFilePermission(() -> {
            // The pending fields are set before the picker starts so that onActivityResult knows
            // which key and row the returned file belongs to.
            pendingPictureKey = key;
            pendingPictureItem = item;
            pendingPictureChange = onChange;
            if (picturePicker == null) {
                picturePicker = new FilePickerHelper(this);
            }
            picturePicker.pickFile("image/*", getString(R.string.choose_pic), false, true);
        }));
        item.setOnLongClickListener(v -> {
            // Removing the key, rather than writing an empty path, lets readers fall back to their
            // own default.
            PreferenceUtils.remove2(key);
            item.setDetailText(pictureText(null));
            if (onChange != null) {
                onChange.run();
            }
            // Returning true consumes the long press, so the pick is not started as well.
            return true;
        });
        return item;
    }

    private String pictureText(String path) {
        return TextUtils.isEmpty(path) ? getString(R.string.scr_picture_none) : new File(path).getName();
    }

    /**
     * A row that runs an action, with an optional detail text.
     */
    protected QMUICommonListItemView addAction(int titleRes, CharSequence detail, View.OnClickListener listener) {
        QMUICommonListItemView item = createItem(titleRes, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // A null detail leaves the row without detail text.
        if (detail != null) {
            item.setDetailText(detail);
        }
        section.addItemView(item, listener);
        return item;
    }

    /**
     * A row that opens another screen.
     */
    protected QMUICommonListItemView addLink(int titleRes, final Class<? extends Activity> cls) {
        return addAction(titleRes, null, v -> startScreen(cls));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handleResult tells whether this result belongs to the picker. Only then are the pending
        // fields used and cleared.
        if (picturePicker != null && picturePicker.handleResult(requestCode, resultCode, data)) {
            File[] files = picturePicker.getFiles();
            // Writes the first returned file only when a file came back and a row is waiting for
            // it.
            if (files != null && files.length > 0 && files[0] != null && pendingPictureKey != null) {
                String path = files[0].getAbsolutePath();
                PreferenceUtils.putString2(pendingPictureKey, path);
                pendingPictureItem.setDetailText(pictureText(path));
                if (pendingPictureChange != null) {
                    pendingPictureChange.run();
                }
            }
            // The pending fields are cleared even on a cancel or an empty pick, so a later result
            // can't land on a stale row.
            pendingPictureKey = null;
            pendingPictureItem = null;
            pendingPictureChange = null;
        }
    }

    /**
     * With a search text, hides the rows whose title lacks it and whose section title neither
     * holds it nor is named in it, and the section headers left without rows. When nothing
     * matches every row stays.
     */
    private void keepMatchingRows(String search) {
        // With a null or empty search nothing is hidden.
        if (TextUtils.isEmpty(search)) {
            return;
        }
        // The search text, row titles and section titles are all lower-cased with Locale.ROOT, so
        // matching ignores case and doesn't depend on the device locale.
        String needle = search.toLowerCase(Locale.ROOT);
        boolean anyMatch = false;
        int count = groupListView.getChildCount();
        boolean[] keep = new boolean[count];
        for (int i = 0; i < count; i++) {
            View child = groupListView.getChildAt(i);
            if (child instanceof QMUICommonListItemView) {
                QMUICommonListItemView item = (QMUICommonListItemView) child;
                String sectionName = rowSections.get(item);
                // A row is kept if its title contains the search, its section title contains the
                // search, or the search contains its section title. For example, the search
                // "display font" keeps every row of a section titled "Display" because the search
                // contains the section title.
                keep[i] = item.getText().toString().toLowerCase(Locale.ROOT).contains(needle)
                        || (sectionName != null && (sectionName.toLowerCase(Locale.ROOT).contains(needle)
                        || needle.contains(sectionName.toLowerCase(Locale.ROOT))));
                anyMatch |= keep[i];
            }
        }
        // If nothing matches, every row stays, so the screen is never left empty.
        if (!anyMatch) {
            return;
        }
        // A header is kept when a row after it, before the next header, is kept.
        for (int i = count - 1, rowsKept = 0; i >= 0; i--) {
            View child = groupListView.getChildAt(i);
            if (child instanceof QMUICommonListItemView) {
                child.setVisibility(keep[i] ? View.VISIBLE : View.GONE);
                if (keep[i]) {
                    rowsKept++;
                }
            } else if (child instanceof QMUIGroupListSectionHeaderFooterView) {
                child.setVisibility(rowsKept > 0 ? View.VISIBLE : View.GONE);
                if (((QMUIGroupListSectionHeaderFooterView) child).getTextView().length() > 0) {
                    rowsKept = 0;
                }
            }
        }
    }

    /**
     * Scrolls the list so that row is at the top.
     */
    protected void scrollToRow(final View row) {
        // Posted so that the row has been laid out before its position is read. row.getTop() is
        // measured from the list, so the list's own top is added.
        scrollView.post(() -> scrollView.smoothScrollTo(0, groupListView.getTop() + row.getTop()));
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        boolean night = isNightMode();
        // Recolours the views registered in initView. Rows and headers are not registered there,
        // so the loop below recolours them.
        skinManager.setTheme(night ? R.style.TranslucentTheme_dark : R.style.TranslucentTheme);
        int textColor = getResources().getColor(night ? R.color.text_main_night : R.color.text_main_day);
        int iconColor = DrawableUtils.getThemeIconColor();
        // Only the rows already in the list are recoloured. This is why initView calls this method
        // after the rows are added.
        int count = groupListView.getChildCount();
        for (int i = 0; i < count; i++) {
            View childAt = groupListView.getChildAt(i);
            if (childAt instanceof QMUICommonListItemView) {
                QMUICommonListItemView item = (QMUICommonListItemView) childAt;
                QMUIViewHelper.setBackgroundKeepingPadding(childAt, night
                        ? R.drawable.selector_group_list_item_content_bg_dark
                        : R.drawable.selector_group_list_item_content_bg);
                item.getTextView().setTextColor(textColor);
                CompoundButton switchView = item.getSwitch();
                if (switchView != null) {
                    // The switch drawable is rebuilt on every call so that it follows the current
                    // theme icon colour.
                    switchView.setButtonDrawable(DrawableUtils.createCheckableDrawable(this,
                            R.drawable.ic_switch_unchecked, R.drawable.ic_switch_checked, iconColor));
                }
            } else if (childAt instanceof QMUIGroupListSectionHeaderFooterView) {
                ((QMUIGroupListSectionHeaderFooterView) childAt).getTextView().setTextColor(textColor);
            }
        }
    }
}
