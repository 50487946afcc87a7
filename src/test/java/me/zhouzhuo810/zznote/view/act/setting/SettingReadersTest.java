/*
 * Changes each setting on its own setting screen as a user would, then checks the screen or widget
 * that reads it. start builds an activity, records its controller and runs pending main-looper
 * work. follow opens whatever screen the previous activity started, using the intent it used.
 * backTo pauses and resumes the reading screen so it picks up the change. Font sizes are compared
 * in pixels converted from dp. The controllers are destroyed newest first after each test.
 */
package me.zhouzhuo810.zznote.view.act.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.fragment.FragmentHostActivity;
import me.zhouzhuo810.zznote.view.fragment.NoteListFragment;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.appwidget.ZzNoteListAppWidgetProvider;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownAddPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.toolbar.FunctionOrderActivity;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;

/**
 * The editor, toolbar, home and widget setting screens, each through the screen that reads what
 * it stores: a row is changed as the user does, and the reader shows the change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingReadersTest {

    /**
     * Every controller start builds, destroyed in reverse order in tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Newest first, and each failure is printed rather than thrown, so one bad teardown does
        // not stop the others.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // The intent may be null, and then the activity is built without one.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        // Runs work posted during setup before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private ActivityController<SpanPicWordAddImmersiveActivity> richEditor() {
        // The rich-text editor is opened on folder id 123.
        return start(SpanPicWordAddImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpanPicWordAddImmersiveActivity.class).putExtra("dirId", 123L));
    }

    /** Starts the screen the given activity started last, with the intent it used. */
    private <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails when the activity started nothing, or started a screen other than the one
        // expected.
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** The user leaves the setting screen and comes back to the editor. */
    private static void backTo(ActivityController<?> reader) {
        // The assertions after a backTo rely on the resume applying the setting that changed in
        // between.
        reader.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmInput(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_2)).setText(text);
        dialog.findViewById(R.id.done_2).performClick();
    }

    /**
     * Converts dp to pixels with the app's display metrics, the unit getTextSize returns.
     */
    private static float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    /**
     * Position of the tool with the given code in the toolbar adapter's data, or -1 when it is not
     * there.
     */
    private static int toolPosition(RecyclerView rv, int code) {
        List<FunctionEntity> tools = ((FunctionToolAdapter) rv.getAdapter()).getData();
        for (int i = 0; i < tools.size(); i++) {
            if (tools.get(i).getFunctionCode() == code) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void pictureToolOpensTheEditSettingsOnItsRowsAndTheEditorFollowsThem() {
        ActivityController<SpanPicWordAddImmersiveActivity> editor = richEditor();
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.iv_box).getVisibility());
        // A long press on the insert-picture tool opens the edit settings on the picture rows.
        RecyclerView tools = editor.get().findViewById(R.id.rvFunctionTool);
        int pos = toolPosition(tools, FunctionEntity.FUNCTION_CODE_INSERT_IMAGE);
        // Scrolling first makes the view holder exist; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        tools.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        tools.findViewHolderForAdapterPosition(pos).itemView.performLongClick();
        SettingEditActivity settings = follow(editor.get(), SettingEditActivity.class).get();
        // The settings open on the picture rows: font size is hidden and picture quality is shown.
        assertEquals(View.GONE, SettingRowsTest.row(settings, R.string.scr_font_size).getVisibility());
        assertEquals(View.VISIBLE, SettingRowsTest.row(settings, R.string.scr_pic_quality).getVisibility());

        // Turning on no-picture mode hides iv_box once the editor is resumed.
        SettingRowsTest.row(settings, R.string.scr_no_pic_mode).performClick();
        backTo(editor);
        assertEquals(View.GONE, editor.get().findViewById(R.id.iv_box).getVisibility());
    }

    @Test
    public void editFontSizeIsTheRichTextEditorsTextSize() {
        ActivityController<SpanPicWordAddImmersiveActivity> editor = richEditor();
        // Opened directly rather than from the editor, to show the editor reads the setting
        // however it was reached.
        SettingEditActivity settings = start(SettingEditActivity.class, null).get();
        SettingRowsTest.row(settings, R.string.scr_font_size).performClick();
        // 30 typed in gives the editor 30 dp text.
        confirmInput("30");
        backTo(editor);
        assertEquals(dp(30), ((TextView) editor.get().findViewById(R.id.et_content)).getTextSize(), 0.01f);
    }

    @Test
    public void insertedTimeTakesTheStyleAndLineBreakOfTheEditSettings() {
        SettingEditActivity settings = start(SettingEditActivity.class, null).get();
        SettingRowsTest.row(settings, R.string.scr_fast_time_style).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Time style entry 2 is picked, then the auto-break row is toggled.
        Ui.pick(2);
        SettingRowsTest.row(settings, R.string.scr_time_auto_break).performClick();
        EditText editText = new EditText(settings);
        me.zhouzhuo810.zznote.utils.EditTextHelper.insertTimeText(editText, true);
        // The regex must match the whole text, so the inserted time is exactly two digits, a colon
        // and two digits, with nothing before or after.
        assertTrue(editText.getText().toString(), editText.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void toolBarOnTopMovesTheRichTextEditorsToolBar() {
        ActivityController<SpanPicWordAddImmersiveActivity> editor = richEditor();
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.bottom_panel).getVisibility());
        editor.get().findViewById(R.id.iv_tool_setting).performClick();
        SettingFunctionToolActivity settings = follow(editor.get(), SettingFunctionToolActivity.class).get();
        SettingRowsTest.row(settings, R.string.scr_tool_bar_position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 1 of the position list puts the toolbar on top: bottom_panel is hidden and id_546
        // is shown.
        Ui.pick(1);
        backTo(editor);
        assertEquals(View.GONE, editor.get().findViewById(R.id.bottom_panel).getVisibility());
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.id_546).getVisibility());
    }

    @Test
    public void toolHiddenInTheOrderScreenLeavesTheRichTextToolBar() {
        ActivityController<SpanPicWordAddImmersiveActivity> editor = richEditor();
        RecyclerView tools = editor.get().findViewById(R.id.rvFunctionTool);
        // The code of the first tool is read before anything is hidden.
        int first = ((FunctionToolAdapter) tools.getAdapter()).getData().get(0).getFunctionCode();
        FunctionOrderActivity order = start(FunctionOrderActivity.class, null).get();
        RecyclerView sort = order.findViewById(R.id.sort_recycler);
        // Taps id_50e in the first row of the order list.
        sort.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.id_50e).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        backTo(editor);
        assertEquals(-1, toolPosition(tools, first));
        // The toolbar loses only that tool and still has others.
        assertFalse(((FunctionToolAdapter) tools.getAdapter()).getData().isEmpty());
    }

    @Test
    public void markdownSettingsReachTheMarkdownEditor() {
        // Registers the Picasso provider under this authority before the markdown editor starts.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "me.zhouzhuo810.zznote.com.squareup.picasso");
        ActivityController<MarkdownAddPlusImmersiveActivity> editor = start(MarkdownAddPlusImmersiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownAddPlusImmersiveActivity.class).putExtra("dirId", 123L));
        SettingEditMarkdownActivity edit = start(SettingEditMarkdownActivity.class, null).get();
        SettingRowsTest.row(edit, R.string.scr_font_size).performClick();
        confirmInput("26");
        SettingFunctionToolMarkdownActivity tool = start(SettingFunctionToolMarkdownActivity.class, null).get();
        SettingRowsTest.row(tool, R.string.scr_tool_bar_lines).performClick();
        // Three tool bar lines become a grid of three spans in the markdown editor.
        confirmInput("3");
        backTo(editor);
        assertEquals(dp(26), ((TextView) editor.get().findViewById(R.id.edit_text)).getTextSize(), 0.01f);
        RecyclerView tools = editor.get().findViewById(R.id.top_tool_recycler);
        assertEquals(3, ((GridLayoutManager) tools.getLayoutManager()).getSpanCount());
    }

    @Test
    public void listFontSizeRowResizesTheOpenNoteList() throws Exception {
        // the list asks the app's server for messages; here it answers "not found"
        MockWebServer server = new MockWebServer();
        // Every request, whatever its path, gets 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Cleared again in finally, along with the server, even when an assertion fails.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
        try {
            // Both flags are set before the host starts; the list is then placed in the host
            // through host().
            PreferenceUtils.putBoolean2("sp_key_of_is_agree_privacy", true);
            PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_home_page", false);
            ActivityController<FragmentHostActivity> host = start(FragmentHostActivity.class, null);
            NoteListFragment list = host.get().host(NoteListFragment.newInstance());
            Ui.settle();
            TextView dirName = list.findViewById(R.id.tv_dir_name);
            // The folder name starts at 16 dp.
            assertEquals(dp(16), dirName.getTextSize(), 0.01f);

            SettingHomeThemeActivity settings = start(SettingHomeThemeActivity.class, null).get();
            SettingRowsTest.row(settings, R.string.scr_list_font_size).performClick();
            // The list is already open and is not resumed, so the change reaches it while it is
            // showing.
            confirmInput("22");
            Ui.settle();
            assertEquals(dp(22), dirName.getTextSize(), 0.01f);
        } finally {
            System.clearProperty("zznote.server.url");
            server.shutdown();
        }
    }

    @Test
    public void hideTimeRowRedrawsTheNoteWidgetWithoutItsTime() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Creates a widget instance with the note layout and returns its id.
        int id = widgets.createWidget(ZzNoteListAppWidgetProvider.class, R.layout.view_app_widget_note);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Note note = new Note();
            note.setId(4401L);
            note.setDirId(123L);
            note.setContent("widget note");
            note.setTitle("widget note");
            note.setTimeMills(1000L);
            // The note is bound to that widget id, so the widget shows it.
            note.setAppWidgetId(id);
            r.insert(note);
        });
        // Calls the provider's onUpdate directly, so the widget is drawn with its time showing.
        widgets.getAppWidgetProviderFor(id).onUpdate(RuntimeEnvironment.getApplication(), AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()), new int[]{id});
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.tv_time_widget).getVisibility());

        SettingAppWidgetActivity settings = start(SettingAppWidgetActivity.class, null).get();
        SettingRowsTest.row(settings, R.string.scr_widget_hide_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The widget is not updated by hand again; toggling the row alone redraws it without the
        // time.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.tv_time_widget).getVisibility());
    }
}
