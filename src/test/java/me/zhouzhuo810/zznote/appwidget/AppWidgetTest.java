/*
 * Exercises the folder widget and the note widget under Robolectric. Widgets are placed through
 * the shadow widget manager. Rows come from building each RemoteViewsService and calling its
 * factory directly. Taps are clicks on the host-inflated views or replays of a row's fill-in
 * intent. Setup stores one folder with two notes. A folder widget is tied to that folder by
 * preference keys '<widgetId>_WIDGET_DIR_ID' and '<widgetId>_WIDGET_DIR_NAME'. A note widget is
 * tied to its note through the note's appWidgetId. Assertions read back the rendered views, the
 * stored preferences or the Realm note.
 */
package me.zhouzhuo810.zznote.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.PinAppWidgetEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.appwidget.ChooseWidgetDirActivity;
import me.zhouzhuo810.zznote.view.act.appwidget.ChooseWidgetNoteActivity;

/**
 * The home-screen widgets: the folder widget (ZzNoteDirAppWidgetProvider + DirStackRemoteViewsFactory)
 * and the note widget (ZzNoteListAppWidgetProvider + NoteListWidgetFactory), placed through
 * Robolectric's widget host and driven through their own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {

    /**
     * Folder id shared by setup and by every test that points a widget at the folder.
     */
    private static final long WORK_DIR = 900L;

    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * Filled only while the test is registered on EventBus, which one test does around a single
     * broadcast.
     */
    private final List<PinAppWidgetEvent> pins = new ArrayList<>();

    @Subscribe
    public void onPin(PinAppWidgetEvent event) {
        pins.add(event);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            NoteDir dir = new NoteDir();
            dir.setId(WORK_DIR);
            dir.setName("Work");
            dir.setSortNum(1);
            r.insert(dir);
            // Note 901 has three lines, a plain line, a '#' line and a '[√]' line, so the note
            // widget later shows three rows for it.
            r.insert(note(901L, "buy milk\n# Plans\n[√]call Bob", 1000L));
            r.insert(note(902L, "second note", 2000L));
        });
    }

    /**
     * Title and preview are both the first line of content: 'buy milk\n# Plans…' gives 'buy milk'
     * for each. The edit and create times are the same value.
     */
    private static Note note(long id, String content, long time) {
        Note note = new Note();
        note.setId(id);
        note.setDirId(WORK_DIR);
        note.setTitle(content.split("\n")[0]);
        note.setContent(content);
        note.setPreviewContent(content.split("\n")[0]);
        note.setTimeMills(time);
        note.setCreateTimeMills(time);
        return note;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View widgetView(int appWidgetId) {
        return widgets.getViewFor(appWidgetId);
    }

    /** What the widget host shows for a row: the factory's RemoteViews applied as a list item. */
    private View row(RowSource factory, int position) {
        // The flag marks the views as a list item, as the host does for collection rows, before
        // they are inflated with no parent.
        RemoteViews views = factory.getViewAt(position);
        assertNotNull(views);
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return views.apply(app, null);
    }

    /** RemoteViewsFactory.getViewAt of either factory. */
    private interface RowSource {
        RemoteViews getViewAt(int position);
    }

    @Test
    public void folderWidgetListsTheNotesOfItsFolder() {
        // Preferences written after the widget is created only show once onUpdate runs again,
        // which the test calls by hand.
        int id = widgets.createWidget(ZzNoteDirAppWidgetProvider.class, R.layout.view_app_widget_note_dir);
        // The folder chosen for this widget, as ChooseWidgetDirActivity stores it.
        PreferenceUtils.putString2(id + "_WIDGET_DIR_NAME", "Work");
        PreferenceUtils.putLong2(id + "_WIDGET_DIR_ID", WORK_DIR);
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals("Work", ((TextView) widgetView(id).findViewById(R.id.tv_title_dir)).getText().toString());

        // The list rows come from the widget's RemoteViewsService, bound with the widget's id.
        Intent bind = new Intent(app, DirStackWidgetService.class).putExtra("appWidgetId", id);
        // The service and the factory get the same bind intent. Through it the factory reads
        // appWidgetId, and from that the folder stored for this widget.
        DirStackWidgetService service = Robolectric.buildService(DirStackWidgetService.class, bind).create().get();
        DirStackRemoteViewsFactory factory = (DirStackRemoteViewsFactory) service.onGetViewFactory(bind);
        factory.onCreate();
        // Only the two notes of WORK_DIR appear. Titles go into a set, so row order does not
        // matter.
        assertEquals(2, factory.getCount());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < factory.getCount(); i++) {
            titles.add(((TextView) row(factory::getViewAt, i).findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("buy milk", "second note")), titles);
    }

    @Test
    public void tappingAFolderWidgetRowOpensThatNoteInItsEditor() {
        Realm realm = Realm.getDefaultInstance();
        // Marking 902 as markdown makes the two rows open different editors, which the expected
        // set below tells apart.
        realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 902L).findFirst().setMarkdown(true));
        // Widget id 3 is never created in the manager. The factory only needs the folder
        // preference for that id.
        PreferenceUtils.putLong2("3_WIDGET_DIR_ID", WORK_DIR);
        Intent bind = new Intent(app, DirStackWidgetService.class).putExtra("appWidgetId", 3);
        DirStackRemoteViewsFactory factory = (DirStackRemoteViewsFactory) Robolectric
                .buildService(DirStackWidgetService.class, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = row(factory::getViewAt, i);
            // The host merges the row's fill-in intent into the list's template, which starts
            // DirAppWidgetBridgeActivity.
            View item = row.findViewById(R.id.ll_widget);
            // The row's fill-in intent is kept as a tag on the item and is recovered through
            // getLaunchOptions.
            Intent fillIn = ((RemoteViews.RemoteResponse) item.getTag(com.android.internal.R.id.fillInIntent))
                    .getLaunchOptions(item).first;
            Intent tap = new Intent(app, me.zhouzhuo810.zznote.view.act.edit.DirAppWidgetBridgeActivity.class);
            // With flags 0, fillIn never replaces the component set here, but it merges extras
            // such as noteId.
            tap.fillIn(fillIn, 0);
            Activity bridge = Robolectric.buildActivity(me.zhouzhuo810.zznote.view.act.edit.DirAppWidgetBridgeActivity.class, tap).setup().get();
            Intent editor = shadowOf(bridge).getNextStartedActivity();
            // The bridge starts an editor and finishes. The editor class depends on the note's
            // markdown flag: 901 opens the span editor and 902 the markdown editor.
            assertTrue(bridge.isFinishing());
            opened.add(editor.getLongExtra("noteId", 0L) + " " + editor.getComponent().getShortClassName());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(
                "901 .view.act.edit.immersive.SpanPicWordDetailImmersiveActivity",
                "902 .view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity")), opened);
    }

    @Test
    public void noteWidgetShowsTheLinesOfItsNote() {
        // A fresh note widget has no bound note, so it shows the no-note hint.
        int id = widgets.createWidget(ZzNoteListAppWidgetProvider.class, R.layout.view_app_widget_note);
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.ll_no_note_hint).getVisibility());
        Realm realm = Realm.getDefaultInstance();
        // Binding means writing the widget id onto the note. onUpdate then switches the layout to
        // the content view.
        realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 901L).findFirst().setAppWidgetId(id));
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.ll_content_widget).getVisibility());
        assertEquals(View.GONE, widgetView(id).findViewById(R.id.ll_no_note_hint).getVisibility());

        // Unlike the folder factory, which reads its folder from preferences, this factory gets
        // noteId in the bind intent.
        Intent bind = new Intent(app, ListStackWidgetService.class).putExtra("appWidgetId", id).putExtra("noteId", 901L);
        ListStackWidgetService service = Robolectric.buildService(ListStackWidgetService.class, bind).create().get();
        NoteListWidgetFactory factory = (NoteListWidgetFactory) service.onGetViewFactory(bind);
        factory.onCreate();
        // onDataSetChanged loads the rows, and note 901's three lines give three rows.
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        View plain = row(factory::getViewAt, 0);
        assertEquals("buy milk", ((TextView) plain.findViewById(R.id.tvContent)).getText().toString());
        // A plain line keeps its to-do icon hidden. The '#' line keeps its mark in the row text.
        assertEquals(View.GONE, plain.findViewById(R.id.ivTodo).getVisibility());
        View heading = row(factory::getViewAt, 1);
        assertEquals("# Plans", ((TextView) heading.findViewById(R.id.tvContent)).getText().toString());
        // (A to-do row draws its box at the measured line height, which Robolectric's legacy
        // graphics measure as 0, so it is not drawn here.)
    }

    @Test
    public void folderWidgetButtonsToggleItsMenuAndRefresh() {
        int id = widgets.createWidget(ZzNoteDirAppWidgetProvider.class, R.layout.view_app_widget_note_dir);
        // The menu starts hidden, and each tap on the more button flips it. idle() runs the work
        // each click queued before the view is checked.
        assertEquals(View.GONE, widgetView(id).findViewById(R.id.ll_title_dir).getVisibility());
        widgetView(id).findViewById(R.id.iv_more_dir).performClick();
        idle();
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.ll_title_dir).getVisibility());
        widgetView(id).findViewById(R.id.iv_more_dir).performClick();
        idle();
        assertEquals(View.GONE, widgetView(id).findViewById(R.id.ll_title_dir).getVisibility());

        // Refresh reads the stored name again, so a name changed before the tap shows afterwards.
        PreferenceUtils.putString2(id + "_WIDGET_DIR_NAME", "Renamed");
        widgetView(id).findViewById(R.id.ll_refresh_dir).performClick();
        idle();
        assertEquals("Renamed", ((TextView) widgetView(id).findViewById(R.id.tv_title_dir)).getText().toString());
    }

    @Test
    public void noteWidgetResetUnbindsItsNoteAndPinIsReported() {
        int id = widgets.createWidget(ZzNoteListAppWidgetProvider.class, R.layout.view_app_widget_note);
        Realm realm = Realm.getDefaultInstance();
        // Bound straight in Realm. The refresh tap makes the widget show the content view.
        realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 902L).findFirst().setAppWidgetId(id));
        widgetView(id).findViewById(R.id.ll_refresh_widget).performClick();
        idle();
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.ll_content_widget).getVisibility());

        // On the note widget this button clears the binding: the note's appWidgetId drops to 0 and
        // the hint comes back. refresh() is needed because this Realm instance would otherwise
        // keep the value it saw before.
        widgetView(id).findViewById(R.id.iv_choose_dir).performClick();
        idle();
        realm.refresh();
        assertEquals(0, realm.where(Note.class).equalTo("id", 902L).findFirst().getAppWidgetId());
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.ll_no_note_hint).getVisibility());

        // The launcher placed the widget (one onUpdate above) and answers the pin request.
        EventBus.getDefault().register(this);
        try {
            // The broadcast is explicit so that it reaches this provider. Exactly one pin event
            // must follow, carrying the created widget's id.
            app.sendBroadcast(new Intent("me.zhouzhuo810.zznote.ACTION_LIST_PIN_OK")
                    .setComponent(new ComponentName(app, ZzNoteListAppWidgetProvider.class)).putExtra("noteId", 902L));
            idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(1, pins.size());
        assertEquals(id, pins.get(0).getAppWidgetId());
        // The toast text is compared with a string resource looked up by its raw id.
        assertEquals(app.getString(2131887311), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void choosingAFolderForTheFolderWidgetStoresIt() {
        int id = widgets.createWidget(ZzNoteDirAppWidgetProvider.class, R.layout.view_app_widget_note_dir);
        widgetView(id).findViewById(R.id.iv_choose_dir).performClick();
        // The chooser is built from the intent the click started, so it knows which widget to
        // store the folder for.
        Intent choose = shadowOf(app).getNextStartedActivity();
        ChooseWidgetDirActivity chooser = Robolectric.buildActivity(ChooseWidgetDirActivity.class, choose).setup().get();
        idle();
        // Picking the row stores the folder id and name under this widget's keys, finishes the
        // chooser and updates the widget's title.
        clickRow(chooser, R.id.recycler_view, "Work");

        assertEquals(WORK_DIR, PreferenceUtils.getLong2(id + "_WIDGET_DIR_ID"));
        assertEquals("Work", PreferenceUtils.getString2(id + "_WIDGET_DIR_NAME"));
        assertTrue(chooser.isFinishing());
        assertEquals("Work", ((TextView) widgetView(id).findViewById(R.id.tv_title_dir)).getText().toString());
    }

    @Test
    public void choosingANoteForTheNoteWidgetBindsIt() {
        int id = widgets.createWidget(ZzNoteListAppWidgetProvider.class, R.layout.view_app_widget_note);
        // On the note widget, the folder title opens the same folder chooser, which then starts
        // the note chooser for a result.
        widgetView(id).findViewById(R.id.tv_fold_title).performClick();
        Intent choose = shadowOf(app).getNextStartedActivity();
        ChooseWidgetDirActivity dirChooser = Robolectric.buildActivity(ChooseWidgetDirActivity.class, choose).setup().get();
        idle();
        clickRow(dirChooser, R.id.recycler_view, "Work");

        Intent chooseNote = shadowOf(dirChooser).getNextStartedActivityForResult().intent;
        ChooseWidgetNoteActivity noteChooser = Robolectric.buildActivity(ChooseWidgetNoteActivity.class, chooseNote).setup().get();
        idle();
        RecyclerView notes = noteChooser.findViewById(R.id.recycler_view_2);
        int position = -1;
        // The row is found by note id, not by position, because the chooser keeps its own order.
        // If 902 were not listed, position would stay -1 and the click would fail.
        for (int i = 0; i < notes.getAdapter().getItemCount(); i++) {
            NoteSortBean bean = (NoteSortBean) ((me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter) notes.getAdapter()).getData().get(i);
            if (bean.getId() == 902L) {
                position = i;
            }
        }
        notes.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(noteChooser.isFinishing());
        // Robolectric does not deliver the result on its own, so the note chooser's result is
        // handed to the folder chooser. Handling it binds the note and updates the widget.
        shadowOf(dirChooser).receiveResult(chooseNote, shadowOf(noteChooser).getResultCode(), shadowOf(noteChooser).getResultIntent());
        idle();

        Realm realm = Realm.getDefaultInstance();
        realm.refresh();
        assertEquals(id, realm.where(Note.class).equalTo("id", 902L).findFirst().getAppWidgetId());
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.ll_content_widget).getVisibility());
    }

    @Test
    public void noteWidgetNumbersOrderedItemsAcrossTheNoteAndShowsItsPictures() throws Exception {
        // A picture saved the way the editor saves one: a bare name in the compress folder.
        java.io.File dir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        dir.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "pic.png"))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Realm realm = Realm.getDefaultInstance();
        // Two 'ol、' lines with a plain line between them become '1、first' and '2、second', so the
        // numbering counts only ordered items. The image tag becomes a picture row, which makes
        // four rows in all.
        realm.executeTransaction(r -> r.insert(note(903L, "ol、 first\nplain\nol、 second\n<img>pic.png</img>", 3000L)));

        Intent bind = new Intent(app, ListStackWidgetService.class).putExtra("appWidgetId", 5).putExtra("noteId", 903L);
        NoteListWidgetFactory factory = (NoteListWidgetFactory) Robolectric
                .buildService(ListStackWidgetService.class, bind).create().get().onGetViewFactory(bind);
        // Here onDataSetChanged alone loads the note, without onCreate.
        factory.onDataSetChanged();
        assertEquals(4, factory.getCount());
        assertEquals("1、first", ((TextView) row(factory::getViewAt, 0).findViewById(R.id.tvContent)).getText().toString());
        assertEquals("2、second", ((TextView) row(factory::getViewAt, 2).findViewById(R.id.tvContent)).getText().toString());
        View picture = row(factory::getViewAt, 3);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.ivPic).getVisibility());
        assertEquals(View.GONE, picture.findViewById(R.id.tvContent).getVisibility());
        assertNotNull(((android.widget.ImageView) picture.findViewById(R.id.ivPic)).getDrawable());
    }

    @Test
    public void folderWidgetShowsToDoNotesWithATickInsteadOfTheirMark() {
        Realm realm = Realm.getDefaultInstance();
        // The preview starts with the to-do mark. The row must drop the mark from the title and
        // show the tick icon instead.
        realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 902L).findFirst().setPreviewContent("[√]pay rent"));
        PreferenceUtils.putLong2("7_WIDGET_DIR_ID", WORK_DIR);
        Intent bind = new Intent(app, DirStackWidgetService.class).putExtra("appWidgetId", 7);
        DirStackRemoteViewsFactory factory = (DirStackRemoteViewsFactory) Robolectric
                .buildService(DirStackWidgetService.class, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        boolean found = false;
        for (int i = 0; i < factory.getCount(); i++) {
            View row = row(factory::getViewAt, i);
            String title = ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
            // Every other row must keep the tick hidden, and the loop must meet the to-do row at
            // least once.
            if (title.equals("pay rent")) {
                found = true;
                assertEquals(View.VISIBLE, row.findViewById(R.id.iv_check).getVisibility());
            } else {
                assertEquals(View.GONE, row.findViewById(R.id.iv_check).getVisibility());
            }
        }
        assertTrue(found);
    }

    @Test
    public void folderWidgetShowsTheTitleOfANoteWithoutPreview() {
        Realm realm = Realm.getDefaultInstance();
        // With no preview, the row falls back to the note's title, so the same two titles appear
        // as with a preview.
        realm.executeTransaction(r -> r.where(Note.class).equalTo("id", 902L).findFirst().setPreviewContent(null));
        PreferenceUtils.putLong2("8_WIDGET_DIR_ID", WORK_DIR);
        Intent bind = new Intent(app, DirStackWidgetService.class).putExtra("appWidgetId", 8);
        DirStackRemoteViewsFactory factory = (DirStackRemoteViewsFactory) Robolectric
                .buildService(DirStackWidgetService.class, bind).create().get().onGetViewFactory(bind);
        factory.onCreate();
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < factory.getCount(); i++) {
            titles.add(((TextView) row(factory::getViewAt, i).findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("buy milk", "second note")), titles);
    }

    @Test
    public void removingAFolderWidgetForgetsItsFolder() {
        int id = widgets.createWidget(ZzNoteDirAppWidgetProvider.class, R.layout.view_app_widget_note_dir);
        PreferenceUtils.putString2(id + "_WIDGET_DIR_NAME", "Work");
        PreferenceUtils.putLong2(id + "_WIDGET_DIR_ID", WORK_DIR);
        // A neighbouring widget's key is stored too, to check that deletion removes only the
        // deleted widget's keys.
        PreferenceUtils.putLong2((id + 1) + "_WIDGET_DIR_ID", WORK_DIR);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, ZzNoteDirAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        assertEquals(null, PreferenceUtils.getString2(id + "_WIDGET_DIR_NAME"));
        // The default 123 comes back only when the key is absent, which shows the id key was
        // removed.
        assertEquals(123L, PreferenceUtils.getLongOrDefault(id + "_WIDGET_DIR_ID", 123L));
        assertEquals(WORK_DIR, PreferenceUtils.getLong2((id + 1) + "_WIDGET_DIR_ID"));
    }

    /** Taps the folder row with this name in a chooser's folder tree. */
    private static void clickRow(Activity chooser, int listId, String name) {
        // Scans the adapter's data for a ChooseNoteDir with this name and clicks its view holder.
        // Other item types are skipped, and if no row matches the test fails.
        RecyclerView list = chooser.findViewById(listId);
        List<?> data = ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) instanceof ChooseNoteDir && name.equals(((ChooseNoteDir) data.get(i)).getName())) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
