/*
 * Lets the user view and edit four groups of note colour codes, named by their preference keys as
 * yellow, blue, green and red, each with six rows: one editable text label and five colour values.
 * Every row reads its current value from PreferenceUtils, falling back to a string or colour
 * resource, and shows it as detail text on a QMUI list row. When the user confirms a text edit or
 * picks a colour, the value is written back. Colour changes then spread by refreshing list widgets
 * through NoteWidgetHelper, by posting a ColorChangeEvent on the default EventBus, or both.
 * initView must build the rows before switchDayNightMode walks the list to style it, and a reset
 * action rewrites all twenty-four keys to their defaults.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import theme.DisposableHolder;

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
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.SpanUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.SpannedText;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the twenty-four rows as fields so that the click handlers, which run later, and
 * resetColorCodes can rewrite a row's detail text after initColorItems has created it.
 */
public class SettingColorCodeActivity extends BaseActivity {

    /**
     * Assigned in initView before any row is created; initColorItems builds every row from it, and
     * switchDayNightMode walks its direct children to restyle them.
     */
    QMUIGroupListView groupListView;
    /**
     * Built in initView before switchDayNightMode runs, because that method calls setTheme on it;
     * a null holder at that point would throw, and initView would only print the exception.
     */
    private DisposableHolder topBar;

    // 黄色
    private QMUICommonListItemView yellowTextItem;
    /**
     * Primary colour row for this group, stored as an int under the key with no suffix; that
     * stored value is also the second-level fallback for the widget colour row below.
     */
    private QMUICommonListItemView yellowItem;
    /**
     * Widget colour row; while its own key is unset it shows the primary colour's stored value, so
     * a primary colour chosen earlier carries over here until the user picks a widget colour.
     */
    private QMUICommonListItemView yellowWidgetItem;
    /**
     * Background row; picking a colour here posts a ColorChangeEvent but does not refresh widgets,
     * because its handler passes false to chooseColorWithRefresh.
     */
    private QMUICommonListItemView yellowBgItem;
    /**
     * Widget background row; picking a colour here refreshes all list widgets but posts no
     * ColorChangeEvent, because its handler passes true to chooseColorWithRefresh.
     */
    private QMUICommonListItemView yellowWidgetBgItem;
    /**
     * Widget title background row; it starts from the same colour resource as the widget
     * background row, so both show the same colour until one of them is changed.
     */
    private QMUICommonListItemView yellowWidgetTitleBgItem;
    // 蓝色
    private QMUICommonListItemView blueTextItem;
    /**
     * Blue rows repeat the yellow layout with keys containing blue and their own default
     * resources; the same fallback from widget key to primary key applies.
     */
    private QMUICommonListItemView blueItem;
    private QMUICommonListItemView blueWidgetItem;
    private QMUICommonListItemView blueBgItem;
    private QMUICommonListItemView blueWidgetBgItem;
    private QMUICommonListItemView blueWidgetTitleBgItem;
    // 绿色
    private QMUICommonListItemView greenTextItem;
    /**
     * Green rows follow the same six-row pattern with green keys and their own defaults.
     */
    private QMUICommonListItemView greenItem;
    private QMUICommonListItemView greenWidgetItem;
    private QMUICommonListItemView greenBgItem;
    private QMUICommonListItemView greenWidgetBgItem;
    private QMUICommonListItemView greenWidgetTitleBgItem;
    // 红色
    private QMUICommonListItemView redTextItem;
    /**
     * Red rows follow the same six-row pattern with red keys and their own defaults.
     */
    private QMUICommonListItemView redItem;
    private QMUICommonListItemView redWidgetItem;
    private QMUICommonListItemView redBgItem;
    private QMUICommonListItemView redWidgetBgItem;
    private QMUICommonListItemView redWidgetTitleBgItem;

    /**
     * 初始化View
     *
     * @param savedInstanceState 保存的数据
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        // The title view is looked up by numeric id and given its text from a string resource.
        TextView topBarTitleId = findViewById(2131298307);
        topBarTitleId.setText(getString(2131886706));
        // Back button closes the screen the same way onBackPressed does: RESULT_OK with a null
        // Intent, then finish.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            setResult(RESULT_OK, null);
            finish();
            // Passing the same animation for enter and exit after finish sets the transition used
            // for this close; called before finish it would not apply to this exit.
            overridePendingTransition(2130772076, 2130772076);
        });

        // Must be found before initColorItems and switchDayNightMode, both of which dereference
        // it.
        groupListView = findViewById(2131296679);

        // The reset control first asks for confirmation; only onConfirm calls resetColorCodes, and
        // the String that onConfirm receives is ignored here. Cancelling leaves every preference
        // and row unchanged.
        findViewById(2131298272).setOnClickListener(v -> DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(2131887820), getString(2131887821), true, new DialogUtils.TextInputListener() {
            // Runs the full reset, which writes defaults for all four groups and then notifies
            // widgets and EventBus listeners once.
            @Override
            public void onConfirm(String msg) {
                resetColorCodes();
            }

            @Override
            public void onCancel() {

            }
        }));

        // The builder pairs a view id with a theme attribute: the first pair sets text colour, the
        // next five set background colour; create returns the holder later themed by setTheme.
        topBar = new DisposableHolder.Builder(this)
                .textColor(2131298307, 2130970807)
                .backgroundColor(2131298346, 2130970806)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297554, 2130970792)
                .backgroundColor(2131297504, 2130970797)
                .backgroundColor(2131297506, 2130970797)
                .create();

        // Rows and sections are created and attached to groupListView here, so they exist when the
        // list is scaled and when switchDayNightMode walks its children.
        initColorItems();
        // Scaling runs after the rows are attached so that it reaches them as well as the list
        // itself.
        ResourceUtils.scaleView(groupListView);

        // switchDayNightMode is declared to throw Exception; any failure is printed and swallowed,
        // so the activity keeps running even if restyling stops partway.
        try {
            switchDayNightMode();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Builds the twenty-four rows in four blocks of six, reading each row's stored value with a
     * default, then creates one section per group that attaches the rows with their click handlers
     * and adds the section to the list. The row fields are assigned before the sections are
     * created because the handlers and resetColorCodes refer to them.
     */
    private void initColorItems() {
        // Text rows store a String rather than an int; if no value is stored, the group's default
        // string resource is used.
        String yellowTextOrigin = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589));
        yellowTextItem = groupListView.createItemView(getString(2131886608));
        // Detail text is a fixed prefix string followed by the stored label, so an empty stored
        // label shows the prefix alone.
        yellowTextItem.setDetailText(getString(2131886703) + yellowTextOrigin);
        // Orientation 0 and accessory type 1 are set identically on all twenty-four rows so they
        // look and behave the same.
        yellowTextItem.setOrientation(0);
        yellowTextItem.setAccessoryType(1);

        // Colour defaults come from the single-argument Resources.getColor, which resolves the
        // colour resource without a theme.
        int yellowOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", getResources().getColor(2131100908));
        // The detail is built as label text, then a spacer sized from 20 dp and given the colour
        // itself, then four spaces, then QMUIColorHelper's string form of the colour, so the row
        // shows both a swatch and the code.
        SpannedText detailTextSpans = new SpanUtils().append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), yellowOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(yellowOrigin))
                .create();
        yellowItem = groupListView.createItemView(getString(2131886605));
        yellowItem.setDetailText(detailTextSpans);
        yellowItem.setOrientation(0);
        yellowItem.setAccessoryType(1);


        // Two-level default: the widget key is read first; if it is unset, the primary key; if
        // that is unset too, the primary colour resource. For example, with only the primary key
        // set to some colour C, this row shows C; once a widget colour W is saved, it shows W
        // regardless of the primary key.
        int yellowWidgetOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", getResources().getColor(2131100908)));
        SpannedText detailTextWidgetSpans = new SpanUtils().append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), yellowWidgetOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(yellowWidgetOrigin))
                .create();
        yellowWidgetItem = groupListView.createItemView(getString(2131886606));
        yellowWidgetItem.setDetailText(detailTextWidgetSpans);
        yellowWidgetItem.setOrientation(0);
        yellowWidgetItem.setAccessoryType(1);

        // Background rows use a different label string than the colour rows;
        // chooseColorWithRefresh rebuilds the detail with that same label, so the text keeps its
        // form after a pick.
        int yellowBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", getResources().getColor(2131099881));
        SpannedText detailTextBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), yellowBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(yellowBgOrigin))
                .create();
        // The row title string is shared by the background rows of all four groups, with only the
        // section title telling them apart.
        yellowBgItem = groupListView.createItemView(getString(2131886604));
        yellowBgItem.setDetailText(detailTextBgSpans);
        yellowBgItem.setOrientation(0);
        yellowBgItem.setAccessoryType(1);

        // Widget background starts from its own colour resource rather than from the background
        // row's value; there is no fallback between these two keys.
        int yellowWidgetBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_bg", getResources().getColor(2131099882));
        SpannedText detailTextWidgetBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), yellowWidgetBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(yellowWidgetBgOrigin))
                .create();
        yellowWidgetBgItem = groupListView.createItemView(getString(2131886607));
        yellowWidgetBgItem.setDetailText(detailTextWidgetBgSpans);
        yellowWidgetBgItem.setOrientation(0);
        yellowWidgetBgItem.setAccessoryType(1);

        // Same default resource as the widget background, but stored under a separate key, so the
        // two can diverge once either is edited.
        int yellowWidgetTitleBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_title_bg", getResources().getColor(2131099882));
        SpannedText detailTextWidgetTitleBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), yellowWidgetTitleBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(yellowWidgetTitleBgOrigin))
                .create();
        yellowWidgetTitleBgItem = groupListView.createItemView(getString(2131886609));
        yellowWidgetTitleBgItem.setDetailText(detailTextWidgetTitleBgSpans);
        yellowWidgetTitleBgItem.setOrientation(0);
        yellowWidgetTitleBgItem.setAccessoryType(1);


        // Blue text label, read the same way as the yellow one but with its own default string
        // resource.
        String blueTextOrigin = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407));
        blueTextItem = groupListView.createItemView(getString(2131886608));
        blueTextItem.setDetailText(getString(2131886703) + blueTextOrigin);
        blueTextItem.setOrientation(0);
        blueTextItem.setAccessoryType(1);


        // Blue primary colour with its own default resource; it is also the fallback for the blue
        // widget colour.
        int blueOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", getResources().getColor(2131100903));
        SpannedText detailTextBlueSpans = new SpanUtils().append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), blueOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(blueOrigin))
                .create();
        blueItem = groupListView.createItemView(getString(2131886605));
        blueItem.setDetailText(detailTextBlueSpans);
        blueItem.setOrientation(0);
        blueItem.setAccessoryType(1);


        // Same two-level fallback as the yellow widget row: blue widget key, then blue primary
        // key, then the blue colour resource.
        int blueWidgetOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", getResources().getColor(2131100903)));
        SpannedText detailTextBlueWidgetSpans = new SpanUtils().append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), blueWidgetOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(blueWidgetOrigin))
                .create();
        blueWidgetItem = groupListView.createItemView(getString(2131886606));
        blueWidgetItem.setDetailText(detailTextBlueWidgetSpans);
        blueWidgetItem.setOrientation(0);
        blueWidgetItem.setAccessoryType(1);

        // Blue background row; its default resource is separate from the two widget background
        // rows below.
        int blueBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", getResources().getColor(2131099763));
        SpannedText detailTextBlueBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), blueBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(blueBgOrigin))
                .create();
        blueBgItem = groupListView.createItemView(getString(2131886604));
        blueBgItem.setDetailText(detailTextBlueBgSpans);
        blueBgItem.setOrientation(0);
        blueBgItem.setAccessoryType(1);

        // Blue widget background and title background share one default resource but keep separate
        // keys.
        int blueWidgetBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_bg", getResources().getColor(2131099764));
        SpannedText detailTextBlueWidgetBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), blueWidgetBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(blueWidgetBgOrigin))
                .create();
        blueWidgetBgItem = groupListView.createItemView(getString(2131886607));
        blueWidgetBgItem.setDetailText(detailTextBlueWidgetBgSpans);
        blueWidgetBgItem.setOrientation(0);
        blueWidgetBgItem.setAccessoryType(1);

        int blueWidgetTitleBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_title_bg", getResources().getColor(2131099764));
        SpannedText detailTextBlueWidgetTitleBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), blueWidgetTitleBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(blueWidgetTitleBgOrigin))
                .create();
        blueWidgetTitleBgItem = groupListView.createItemView(getString(2131886609));
        blueWidgetTitleBgItem.setDetailText(detailTextBlueWidgetTitleBgSpans);
        blueWidgetTitleBgItem.setOrientation(0);
        blueWidgetTitleBgItem.setAccessoryType(1);


        // Green text label with its own default string resource, displayed behind the shared
        // prefix.
        String greenTextOrigin = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033));
        greenTextItem = groupListView.createItemView(getString(2131886608));
        greenTextItem.setDetailText(getString(2131886703) + greenTextOrigin);
        greenTextItem.setOrientation(0);
        greenTextItem.setAccessoryType(1);


        // Green primary colour; also the fallback for the green widget colour row.
        int greenOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", getResources().getColor(2131100904));
        SpannedText detailTextGreenSpans = new SpanUtils().append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), greenOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(greenOrigin))
                .create();
        greenItem = groupListView.createItemView(getString(2131886605));
        greenItem.setDetailText(detailTextGreenSpans);
        greenItem.setOrientation(0);
        greenItem.setAccessoryType(1);


        // Green widget colour resolves widget key, then primary key, then the green colour
        // resource.
        int greenWidgetOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", getResources().getColor(2131100904)));
        SpannedText detailTextGreenWidgetSpans = new SpanUtils().append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), greenWidgetOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(greenWidgetOrigin))
                .create();
        greenWidgetItem = groupListView.createItemView(getString(2131886606));
        greenWidgetItem.setDetailText(detailTextGreenWidgetSpans);
        greenWidgetItem.setOrientation(0);
        greenWidgetItem.setAccessoryType(1);

        // Green background row with its own default resource.
        int greenBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", getResources().getColor(2131099800));
        SpannedText detailTextGreenBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), greenBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(greenBgOrigin))
                .create();
        greenBgItem = groupListView.createItemView(getString(2131886604));
        greenBgItem.setDetailText(detailTextGreenBgSpans);
        greenBgItem.setOrientation(0);
        greenBgItem.setAccessoryType(1);

        // Green widget background and title background share one default resource but keep
        // separate keys.
        int greenWidgetBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_bg", getResources().getColor(2131099801));
        SpannedText detailTextGreenWidgetBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), greenWidgetBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(greenWidgetBgOrigin))
                .create();
        greenWidgetBgItem = groupListView.createItemView(getString(2131886607));
        greenWidgetBgItem.setDetailText(detailTextGreenWidgetBgSpans);
        greenWidgetBgItem.setOrientation(0);
        greenWidgetBgItem.setAccessoryType(1);

        int greenWidgetTitleBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_title_bg", getResources().getColor(2131099801));
        SpannedText detailTextGreenWidgetTitleBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), greenWidgetTitleBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(greenWidgetTitleBgOrigin))
                .create();
        greenWidgetTitleBgItem = groupListView.createItemView(getString(2131886609));
        greenWidgetTitleBgItem.setDetailText(detailTextGreenWidgetTitleBgSpans);
        greenWidgetTitleBgItem.setOrientation(0);
        greenWidgetTitleBgItem.setAccessoryType(1);


        // Red text label with its own default string resource, displayed behind the shared prefix.
        String redTextOrigin = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785));
        redTextItem = groupListView.createItemView(getString(2131886608));
        redTextItem.setDetailText(getString(2131886703) + redTextOrigin);
        redTextItem.setOrientation(0);
        redTextItem.setAccessoryType(1);


        // Red primary colour; also the fallback for the red widget colour row.
        int redOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", getResources().getColor(2131100905));
        SpannedText detailTextRedSpans = new SpanUtils().append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), redOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(redOrigin))
                .create();
        redItem = groupListView.createItemView(getString(2131886605));
        redItem.setDetailText(detailTextRedSpans);
        redItem.setOrientation(0);
        redItem.setAccessoryType(1);


        // Red widget colour resolves widget key, then primary key, then the red colour resource.
        int redWidgetOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", getResources().getColor(2131100905)));
        SpannedText detailTextRedWidgetSpans = new SpanUtils().append(getString(2131886687))
                .appendSpace(UiUtils.dpToPxInt(20), redWidgetOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(redWidgetOrigin))
                .create();
        redWidgetItem = groupListView.createItemView(getString(2131886606));
        redWidgetItem.setDetailText(detailTextRedWidgetSpans);
        redWidgetItem.setOrientation(0);
        redWidgetItem.setAccessoryType(1);

        // Red background row with its own default resource.
        int redBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", getResources().getColor(2131099826));
        SpannedText detailTextRedBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), redBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(redBgOrigin))
                .create();
        redBgItem = groupListView.createItemView(getString(2131886604));
        redBgItem.setDetailText(detailTextRedBgSpans);
        redBgItem.setOrientation(0);
        redBgItem.setAccessoryType(1);

        // Red widget background and title background share one default resource but keep separate
        // keys.
        int redWidgetBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_bg", getResources().getColor(2131099827));
        SpannedText detailTextRedWidgetBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), redWidgetBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(redWidgetBgOrigin))
                .create();
        redWidgetBgItem = groupListView.createItemView(getString(2131886607));
        redWidgetBgItem.setDetailText(detailTextRedWidgetBgSpans);
        redWidgetBgItem.setOrientation(0);
        redWidgetBgItem.setAccessoryType(1);

        int redWidgetTitleBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_title_bg", getResources().getColor(2131099827));
        SpannedText detailTextRedWidgetTitleBgSpans = new SpanUtils().append(getString(2131886681))
                .appendSpace(UiUtils.dpToPxInt(20), redWidgetTitleBgOrigin)
                .append("    ")
                .append(QMUIColorHelper.colorToString(redWidgetTitleBgOrigin))
                .create();
        redWidgetTitleBgItem = groupListView.createItemView(getString(2131886609));
        redWidgetTitleBgItem.setDetailText(detailTextRedWidgetTitleBgSpans);
        redWidgetTitleBgItem.setOrientation(0);
        redWidgetTitleBgItem.setAccessoryType(1);

        // Each section gets a title string resource and an empty description; addItemView returns
        // the section, so the six rows and their handlers are chained before addTo attaches
        // everything to the list. Sections are added in the order yellow, blue, green, red.
        QMUIGroupListView.Section yellowSection = QMUIGroupListView.newSection(this).setTitle(getString(2131886595)).setDescription("");
        yellowSection.addItemView(yellowTextItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler rereads the preference on every click instead of reusing the value
                // read at build time, so the dialog opens with the most recently saved label,
                // including one written by a reset.
                String value = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589));
                // Opens a plain edit dialog prefilled with the current label; the final argument
                // is passed as null.
                DialogUtils.showPlainEditDialog(SettingColorCodeActivity.this, isNightMode(), getString(2131886442), value, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String newValue) {
                        // The label is saved before the row is updated; cancelling does nothing,
                        // so the stored value and the row stay as they were. No widget refresh or
                        // event is sent for text labels.
                        PreferenceUtils.putString2("sp_key_of_note_custom_color_code_yellow_text", newValue);
                        yellowTextItem.setDetailText(getString(2131886703) + newValue);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
            }
        }).addItemView(yellowItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the latest stored colour, or the resource default if none
                // is stored.
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", getResources().getColor(2131100908));
                // Primary colours go through chooseColorAndNotify, which both refreshes widgets
                // and posts a ColorChangeEvent.
                chooseColorAndNotify(yellowItem, showColorOrigin, "sp_key_of_note_custom_color_code_yellow");
            }
        }).addItemView(yellowWidgetItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens with the same fallback chain used for display, but the result
                // is saved under the widget key only, so the primary colour is left untouched.
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", getResources().getColor(2131100908)));
                chooseColorAndNotify(yellowWidgetItem, showColorOrigin, "sp_key_of_note_custom_color_code_yellow_widget");
            }
        }).addItemView(yellowBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", getResources().getColor(2131099881));
                // Passing false means a chosen background colour posts a ColorChangeEvent and
                // skips the widget refresh.
                chooseColorWithRefresh(yellowBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_yellow_bg", false);
            }
        }).addItemView(yellowWidgetBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_bg", getResources().getColor(2131099882));
                // Passing true means a chosen widget background refreshes the list widgets and
                // posts no event.
                chooseColorWithRefresh(yellowWidgetBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_yellow_widget_bg", true);
            }
        }).addItemView(yellowWidgetTitleBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_title_bg", getResources().getColor(2131099882));
                // Title background follows the widget background path: widget refresh, no event.
                chooseColorWithRefresh(yellowWidgetTitleBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_yellow_widget_title_bg", true);
            }
        }).addTo(groupListView);
        // Runs after the section is attached, and covers all six rows of the group so their detail
        // text size matches.
        UiUtils.resetDetailTextSize(yellowTextItem, yellowItem, yellowWidgetItem, yellowBgItem, yellowWidgetBgItem, yellowWidgetTitleBgItem);

        // Blue section, built with the same six handlers as yellow but with blue keys and
        // defaults.
        QMUIGroupListView.Section blueSection = QMUIGroupListView.newSection(this).setTitle(getString(2131886596)).setDescription("");
        blueSection.addItemView(blueTextItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads the blue label at click time so the dialog shows the latest saved text.
                String value = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407));
                DialogUtils.showPlainEditDialog(SettingColorCodeActivity.this, isNightMode(), getString(2131886442), value, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String newValue) {
                        PreferenceUtils.putString2("sp_key_of_note_custom_color_code_blue_text", newValue);
                        blueTextItem.setDetailText(getString(2131886703) + newValue);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
            }
        }).addItemView(blueItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", getResources().getColor(2131100903));
                // Blue primary colour: widgets refreshed and event posted on pick.
                chooseColorAndNotify(blueItem, showColorOrigin, "sp_key_of_note_custom_color_code_blue");
            }
        }).addItemView(blueWidgetItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", getResources().getColor(2131100903)));
                // Blue widget colour is saved to its own key; the picker starts from the fallback
                // chain.
                chooseColorAndNotify(blueWidgetItem, showColorOrigin, "sp_key_of_note_custom_color_code_blue_widget");
            }
        }).addItemView(blueBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", getResources().getColor(2131099763));
                // Blue background: event only.
                chooseColorWithRefresh(blueBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_blue_bg", false);
            }
        }).addItemView(blueWidgetBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_bg", getResources().getColor(2131099764));
                // Blue widget background: widget refresh only.
                chooseColorWithRefresh(blueWidgetBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_blue_widget_bg", true);
            }
        }).addItemView(blueWidgetTitleBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_title_bg", getResources().getColor(2131099764));
                chooseColorWithRefresh(blueWidgetTitleBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_blue_widget_title_bg", true);
            }
        }).addTo(groupListView);
        // Resets detail text size for the six blue rows after they are attached.
        UiUtils.resetDetailTextSize(blueTextItem, blueItem, blueWidgetItem, blueBgItem, blueWidgetBgItem, blueWidgetTitleBgItem);

        // Green section, built like the others with green keys and defaults.
        QMUIGroupListView.Section greenSection = QMUIGroupListView.newSection(this).setTitle(getString(2131886597)).setDescription("");
        greenSection.addItemView(greenTextItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads the green label at click time so the dialog shows the latest saved text.
                String value = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033));
                DialogUtils.showPlainEditDialog(SettingColorCodeActivity.this, isNightMode(), getString(2131886442), value, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String newValue) {
                        PreferenceUtils.putString2("sp_key_of_note_custom_color_code_green_text", newValue);
                        greenTextItem.setDetailText(getString(2131886703) + newValue);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
            }
        }).addItemView(greenItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", getResources().getColor(2131100904));
                // Green primary colour: widgets refreshed and event posted on pick.
                chooseColorAndNotify(greenItem, showColorOrigin, "sp_key_of_note_custom_color_code_green");
            }
        }).addItemView(greenWidgetItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", getResources().getColor(2131100904)));
                // Green widget colour is saved to its own key only.
                chooseColorAndNotify(greenWidgetItem, showColorOrigin, "sp_key_of_note_custom_color_code_green_widget");
            }
        }).addItemView(greenBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", getResources().getColor(2131099800));
                // Green background: event only.
                chooseColorWithRefresh(greenBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_green_bg", false);
            }
        }).addItemView(greenWidgetBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_bg", getResources().getColor(2131099801));
                // Green widget background: widget refresh only.
                chooseColorWithRefresh(greenWidgetBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_green_widget_bg", true);
            }
        }).addItemView(greenWidgetTitleBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_title_bg", getResources().getColor(2131099801));
                chooseColorWithRefresh(greenWidgetTitleBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_green_widget_title_bg", true);
            }
        }).addTo(groupListView);
        // Resets detail text size for the six green rows.
        UiUtils.resetDetailTextSize(greenTextItem, greenItem, greenWidgetItem, greenBgItem, greenWidgetBgItem, greenWidgetTitleBgItem);

        // Red section, the last one added, built like the others with red keys and defaults.
        QMUIGroupListView.Section redSection = QMUIGroupListView.newSection(this).setTitle(getString(2131886598)).setDescription("");
        redSection.addItemView(redTextItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads the red label at click time so the dialog shows the latest saved text.
                String value = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785));
                DialogUtils.showPlainEditDialog(SettingColorCodeActivity.this, isNightMode(), getString(2131886442), value, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String newValue) {
                        PreferenceUtils.putString2("sp_key_of_note_custom_color_code_red_text", newValue);
                        redTextItem.setDetailText(getString(2131886703) + newValue);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
            }
        }).addItemView(redItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", getResources().getColor(2131100905));
                // Red primary colour: widgets refreshed and event posted on pick.
                chooseColorAndNotify(redItem, showColorOrigin, "sp_key_of_note_custom_color_code_red");
            }
        }).addItemView(redWidgetItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", getResources().getColor(2131100905)));
                // Red widget colour is saved to its own key only.
                chooseColorAndNotify(redWidgetItem, showColorOrigin, "sp_key_of_note_custom_color_code_red_widget");
            }
        }).addItemView(redBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", getResources().getColor(2131099826));
                // Red background: event only.
                chooseColorWithRefresh(redBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_red_bg", false);
            }
        }).addItemView(redWidgetBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_bg", getResources().getColor(2131099827));
                // Red widget background: widget refresh only.
                chooseColorWithRefresh(redWidgetBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_red_widget_bg", true);
            }
        }).addItemView(redWidgetTitleBgItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int showColorOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_title_bg", getResources().getColor(2131099827));
                chooseColorWithRefresh(redWidgetTitleBgItem, showColorOrigin, "sp_key_of_note_custom_color_code_red_widget_title_bg", true);
            }
        }).addTo(groupListView);
        // Resets detail text size for the six red rows, the last step of building the list.
        UiUtils.resetDetailTextSize(redTextItem, redItem, redWidgetItem, redBgItem, redWidgetBgItem, redWidgetTitleBgItem);
    }

    /**
     * Shows a colour picker starting at defaultColor. When a colour is returned it stores it as an
     * int under key, rebuilds the row's detail in the colour-row format, refreshes all list
     * widgets and posts a ColorChangeEvent. If the listener is never called, nothing is written.
     */
    private void chooseColorAndNotify(QMUICommonListItemView item, int defaultColor, String key) {
        ColorPickerUtils.showColorPickerSimple(this, item, null, defaultColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                // The new colour is written before the row is rebuilt and before notifications go
                // out, so anything that reads this preference in response to the widget refresh or
                // the event gets the new value.
                PreferenceUtils.putInt2(key, color);
                // Uses the colour-row label, matching the detail format initColorItems gives
                // primary and widget colour rows.
                SpannedText detailTextSpans = new SpanUtils().append(getString(2131886687))
                        .appendSpace(UiUtils.dpToPxInt(20), color)
                        .append("    ")
                        .append(QMUIColorHelper.colorToString(color))
                        .create();
                item.setDetailText(detailTextSpans);
                // Both notifications are sent here, unlike chooseColorWithRefresh, which sends
                // exactly one.
                NoteWidgetHelper.updateAllListWidgets();
                EventBus.getDefault().post(new ColorChangeEvent());
            }
        });
    }

    /**
     * Same pick, store and redraw steps as chooseColorAndNotify, but with the background label,
     * and refreshWidget selects exactly one notification instead of both.
     */
    private void chooseColorWithRefresh(QMUICommonListItemView item, int defaultColor, String key, boolean refreshWidget) {
        ColorPickerUtils.showColorPickerSimple(this, item, null, defaultColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                // Stored before notifying, so the refreshed widgets or event listeners can read
                // the new colour.
                PreferenceUtils.putInt2(key, color);
                SpannedText detailTextBgSpans = new SpanUtils().append(getString(2131886681))
                        .appendSpace(UiUtils.dpToPxInt(20), color)
                        .append("    ")
                        .append(QMUIColorHelper.colorToString(color))
                        .create();
                item.setDetailText(detailTextBgSpans);
                // true refreshes widgets only, false posts the event only; for example, a pick on
                // the yellow background row passes false and only posts the event, while the
                // yellow widget background row passes true and only refreshes widgets.
                if (refreshWidget) {
                    NoteWidgetHelper.updateAllListWidgets();
                } else {
                    EventBus.getDefault().post(new ColorChangeEvent());
                }
            }
        });
    }

    /**
     * Layout resource returned to BaseActivity for this screen.
     */
    @Override
    public int getLayoutId() {
        return 2131492904;
    }

    /**
     * 事件注册
     */
    @Override
    public void initEvent() {

    }

    /**
     * 加载数据
     */
    @Override
    public void initData() {

    }

    /**
     * Mirrors the back button: sets RESULT_OK with a null Intent, finishes, and applies the same
     * enter and exit animation.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, null);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only sets RESULT_OK with no data; this override does not call finish itself.
     */
    @Override
    protected void onSwipeBack() {
        setResult(RESULT_OK, null);
    }

    /**
     * Applies the base class theming and bar handling first, then themes the top bar and recolours
     * list rows and section headers for night or day, and finally gives any row that has a switch
     * a checkable drawable tinted with the theme icon colour.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            // Night mode applies one theme style to the holder; day mode applies another below.
            topBar.setTheme(2131952037);
            // Only direct children of groupListView are checked; rows get a new background with
            // their padding kept and new title colour, section header or footer views get the
            // title colour only, and any other child is left as it is.
            for (int i = 0, len = groupListView.getChildCount(); i < len; i++) {
                View view = groupListView.getChildAt(i);
                if (view instanceof QMUICommonListItemView) {
                    QMUIViewHelper.setBackgroundKeepingPadding(view, 2131231535);
                    ((QMUICommonListItemView) view).getTextView().setTextColor(getResources().getColor(2131100876));
                } else if (view instanceof QMUIGroupListSectionHeaderFooterView) {
                    ((QMUIGroupListSectionHeaderFooterView) view).getTextView().setTextColor(getResources().getColor(2131100876));
                }
            }
        } else {
            topBar.setTheme(2131951969);
            // Day mode walks the same children with a different background drawable and the QMUI
            // gray colour for text.
            for (int i = 0, len = groupListView.getChildCount(); i < len; i++) {
                View view = groupListView.getChildAt(i);
                if (view instanceof QMUICommonListItemView) {
                    QMUIViewHelper.setBackgroundKeepingPadding(view, 2131231532);
                    ((QMUICommonListItemView) view).getTextView().setTextColor(getResources().getColor(R.color.qmui_config_color_gray_3));
                } else if (view instanceof QMUIGroupListSectionHeaderFooterView) {
                    ((QMUIGroupListSectionHeaderFooterView) view).getTextView().setTextColor(getResources().getColor(R.color.qmui_config_color_gray_3));
                }
            }
        }

        // Read once before the loop, so every switch drawable in this pass uses the same tint.
        int themeIconColor = DrawableUtils.getThemeIconColor();
        for (int i = 0, len = groupListView.getChildCount(); i < len; i++) {
            View view = groupListView.getChildAt(i);
            if (view instanceof QMUICommonListItemView) {
                // getSwitch returns null for rows without a switch, and those rows are skipped;
                // the others get a checkable drawable built from two drawable resources and the
                // theme icon colour.
                CompoundButton switchView = ((QMUICommonListItemView) view).getSwitch();
                if (switchView != null) {
                    switchView.setButtonDrawable(DrawableUtils.createCheckableDrawable(this, 2131231134, 2131231133, themeIconColor));
                }
            }
        }
    }

    /**
     * Writes the default for every key of the four groups, then refreshes each row's detail by
     * reading the preferences back, and finally sends one widget refresh and one ColorChangeEvent.
     * Four string keys and twenty int keys are written in all.
     */
    private void resetColorCodes() {
        // yellow
        PreferenceUtils.putString2("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589));
        // Primary and widget colour keys are both written with the same default resource, so after
        // a reset the widget colour no longer depends on the fallback to the primary key.
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_yellow", getResources().getColor(2131100908));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_yellow_widget", getResources().getColor(2131100908));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_yellow_bg", getResources().getColor(2131099881));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_yellow_widget_bg", getResources().getColor(2131099882));
        // Widget background and title background receive the same default, matching their shared
        // default in initColorItems.
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_yellow_widget_title_bg", getResources().getColor(2131099882));
        // Each row is null-checked so the preference writes still happen if the rows have not been
        // created; only the detail refresh is skipped then.
        if (yellowTextItem != null) {
            // The detail is rebuilt from the value read back from preferences rather than from the
            // default just written, so the row shows whatever the store now returns.
            String yellowTextOrigin = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589));
            yellowTextItem.setDetailText(getString(2131886703) + yellowTextOrigin);
        }
        if (yellowItem != null) {
            int yellowOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", getResources().getColor(2131100908));
            SpannedText detailTextSpans = new SpanUtils().append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), yellowOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(yellowOrigin))
                    .create();
            yellowItem.setDetailText(detailTextSpans);
        }
        if (yellowWidgetItem != null) {
            // The widget key was just written, so the nested fallback to the primary key is not
            // reached here unless the store returns nothing for it.
            int yellowWidgetOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", getResources().getColor(2131100908)));
            SpannedText detailTextWidgetSpans = new SpanUtils().append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), yellowWidgetOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(yellowWidgetOrigin))
                    .create();
            yellowWidgetItem.setDetailText(detailTextWidgetSpans);
        }
        if (yellowBgItem != null) {
            int yellowBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", getResources().getColor(2131099881));
            SpannedText detailTextBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), yellowBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(yellowBgOrigin))
                    .create();
            yellowBgItem.setDetailText(detailTextBgSpans);
        }
        if (yellowWidgetBgItem != null) {
            int yellowWidgetBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_bg", getResources().getColor(2131099882));
            SpannedText detailTextWidgetBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), yellowWidgetBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(yellowWidgetBgOrigin))
                    .create();
            yellowWidgetBgItem.setDetailText(detailTextWidgetBgSpans);
        }
        if (yellowWidgetTitleBgItem != null) {
            int yellowWidgetTitleBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_widget_title_bg", getResources().getColor(2131099882));
            SpannedText detailTextWidgetTitleBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), yellowWidgetTitleBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(yellowWidgetTitleBgOrigin))
                    .create();
            yellowWidgetTitleBgItem.setDetailText(detailTextWidgetTitleBgSpans);
        }

        // blue
        PreferenceUtils.putString2("sp_key_of_note_custom_color_code_blue_text", getString(2131886407));
        // Blue defaults: primary and widget colour share one resource, and widget background and
        // title background share another.
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_blue", getResources().getColor(2131100903));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_blue_widget", getResources().getColor(2131100903));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_blue_bg", getResources().getColor(2131099763));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_blue_widget_bg", getResources().getColor(2131099764));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_blue_widget_title_bg", getResources().getColor(2131099764));

        // Blue rows are refreshed from the stored values in the same order as the writes above.
        if (blueTextItem != null) {
            String blueTextOrigin = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407));
            blueTextItem.setDetailText(getString(2131886703) + blueTextOrigin);
        }
        if (blueItem != null) {
            int blueOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", getResources().getColor(2131100903));
            SpannedText detailTextSpans = new SpanUtils().append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), blueOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(blueOrigin))
                    .create();
            blueItem.setDetailText(detailTextSpans);
        }
        if (blueWidgetItem != null) {
            int blueWidgetOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", getResources().getColor(2131100903)));
            SpannedText detailTextWidgetSpans = new SpanUtils().append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), blueWidgetOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(blueWidgetOrigin))
                    .create();
            blueWidgetItem.setDetailText(detailTextWidgetSpans);
        }
        if (blueBgItem != null) {
            int blueBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", getResources().getColor(2131099763));
            SpannedText detailTextBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), blueBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(blueBgOrigin))
                    .create();
            blueBgItem.setDetailText(detailTextBgSpans);
        }
        if (blueWidgetBgItem != null) {
            int blueWidgetBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_bg", getResources().getColor(2131099764));
            SpannedText detailTextWidgetBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), blueWidgetBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(blueWidgetBgOrigin))
                    .create();
            blueWidgetBgItem.setDetailText(detailTextWidgetBgSpans);
        }
        if (blueWidgetTitleBgItem != null) {
            int blueWidgetTitleBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_widget_title_bg", getResources().getColor(2131099764));
            SpannedText detailTextWidgetTitleBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), blueWidgetTitleBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(blueWidgetTitleBgOrigin))
                    .create();
            blueWidgetTitleBgItem.setDetailText(detailTextWidgetTitleBgSpans);
        }

        // green
        PreferenceUtils.putString2("sp_key_of_note_custom_color_code_green_text", getString(2131887033));
        // Green defaults follow the same sharing: one resource for primary and widget, one for
        // widget background and title background.
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_green", getResources().getColor(2131100904));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_green_widget", getResources().getColor(2131100904));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_green_bg", getResources().getColor(2131099800));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_green_widget_bg", getResources().getColor(2131099801));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_green_widget_title_bg", getResources().getColor(2131099801));

        // Green rows are refreshed from the stored values, each behind its own null check.
        if (greenTextItem != null) {
            String greenTextOrigin = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033));
            greenTextItem.setDetailText(getString(2131886703) + greenTextOrigin);
        }
        if (greenItem != null) {
            int greenOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", getResources().getColor(2131100904));
            SpannedText detailTextSpans = new SpanUtils().append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), greenOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(greenOrigin))
                    .create();
            greenItem.setDetailText(detailTextSpans);
        }
        if (greenWidgetItem != null) {
            int greenWidgetOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", getResources().getColor(2131100904)));
            SpannedText detailTextWidgetSpans = new SpanUtils().append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), greenWidgetOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(greenWidgetOrigin))
                    .create();
            greenWidgetItem.setDetailText(detailTextWidgetSpans);
        }
        if (greenBgItem != null) {
            int greenBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", getResources().getColor(2131099800));
            SpannedText detailTextBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), greenBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(greenBgOrigin))
                    .create();
            greenBgItem.setDetailText(detailTextBgSpans);
        }
        if (greenWidgetBgItem != null) {
            int greenWidgetBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_bg", getResources().getColor(2131099801));
            SpannedText detailTextWidgetBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), greenWidgetBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(greenWidgetBgOrigin))
                    .create();
            greenWidgetBgItem.setDetailText(detailTextWidgetBgSpans);
        }
        if (greenWidgetTitleBgItem != null) {
            int greenWidgetTitleBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_widget_title_bg", getResources().getColor(2131099801));
            SpannedText detailTextWidgetTitleBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), greenWidgetTitleBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(greenWidgetTitleBgOrigin))
                    .create();
            greenWidgetTitleBgItem.setDetailText(detailTextWidgetTitleBgSpans);
        }

        // red
        PreferenceUtils.putString2("sp_key_of_note_custom_color_code_red_text", getString(2131887785));
        // Red defaults follow the same sharing pattern as the other groups.
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_red", getResources().getColor(2131100905));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_red_widget", getResources().getColor(2131100905));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_red_bg", getResources().getColor(2131099826));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_red_widget_bg", getResources().getColor(2131099827));
        PreferenceUtils.putInt2("sp_key_of_note_custom_color_code_red_widget_title_bg", getResources().getColor(2131099827));

        // Red rows are refreshed from the stored values, each behind its own null check.
        if (redTextItem != null) {
            String redTextOrigin = PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785));
            redTextItem.setDetailText(getString(2131886703) + redTextOrigin);
        }
        if (redItem != null) {
            int redOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", getResources().getColor(2131100905));
            SpannedText detailTextSpans = new SpanUtils().append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), redOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(redOrigin))
                    .create();
            redItem.setDetailText(detailTextSpans);
        }
        if (redWidgetItem != null) {
            int redWidgetOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget", PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", getResources().getColor(2131100905)));
            SpannedText detailTextWidgetSpans = new SpanUtils().append(getString(2131886687))
                    .appendSpace(UiUtils.dpToPxInt(20), redWidgetOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(redWidgetOrigin))
                    .create();
            redWidgetItem.setDetailText(detailTextWidgetSpans);
        }
        if (redBgItem != null) {
            int redBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", getResources().getColor(2131099826));
            SpannedText detailTextBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), redBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(redBgOrigin))
                    .create();
            redBgItem.setDetailText(detailTextBgSpans);
        }
        if (redWidgetBgItem != null) {
            int redWidgetBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_bg", getResources().getColor(2131099827));
            SpannedText detailTextWidgetBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), redWidgetBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(redWidgetBgOrigin))
                    .create();
            redWidgetBgItem.setDetailText(detailTextWidgetBgSpans);
        }
        if (redWidgetTitleBgItem != null) {
            int redWidgetTitleBgOrigin = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_widget_title_bg", getResources().getColor(2131099827));
            SpannedText detailTextWidgetTitleBgSpans = new SpanUtils().append(getString(2131886681))
                    .appendSpace(UiUtils.dpToPxInt(20), redWidgetTitleBgOrigin)
                    .append("    ")
                    .append(QMUIColorHelper.colorToString(redWidgetTitleBgOrigin))
                    .create();
            redWidgetTitleBgItem.setDetailText(detailTextWidgetTitleBgSpans);
        }

        // Sent once after all twenty-four writes, not per key, so widgets and listeners see the
        // complete default set.
        NoteWidgetHelper.updateAllListWidgets();
        EventBus.getDefault().post(new ColorChangeEvent());
    }

}
