/*
 * Starts the app from its launcher intent under Robolectric and walks each screen it opens in
 * turn. Each screen's view tree is passed to show, which prints the visible texts and saves a PNG
 * named after the screen class. Between the launcher and the follow-on screens, it agrees to the
 * privacy dialog if one is showing and prints what Realm holds. Every step idles the main looper
 * before reading views, so posted work has run first.
 */
package me.zhouzhuo810.zznote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.view.act.QiDongActivity;

/**
 * The start command of the README, not a test of the suite (surefire runs *Test classes only):
 * starts the app from its launcher under Robolectric and prints what each screen shows, the
 * visible texts of its view tree, with a PNG of it in target/screens.
 * <pre>mvn -q test -Dtest=AppStartRun -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartRun {

    @Test
    public void start() throws Exception {
        // Resolves the same intent a home screen would send, so QiDongActivity receives the
        // launcher action and category.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup drives create, start, postCreate, resume and visible, so the decor view is
        // attached and measured before show reads it.
        Activity activity = Robolectric.buildActivity(QiDongActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(activity, "launcher " + activity.getClass().getSimpleName());

        // Reads the latest dialog of the whole run, so the consent step is skipped when the
        // launcher showed no dialog or it was already dismissed.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            show(consent.getWindow().getDecorView(), "privacy consent dialog", "dialog");
            System.out.println("-> agreeing");
            // Clicks the agree button of the dialog's own layout; idling afterwards lets the
            // click's follow-up run before Realm is read.
            consent.findViewById(R.id.tv_continue).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The default Realm is read after agreement, so the counts include whatever the start-up
        // code created.
        Realm realm = Realm.getDefaultInstance();
        System.out.println("Realm after start: " + realm.where(NoteDir.class).count() + " folder(s), "
                + realm.where(Note.class).count() + " note(s)");
        for (Note note : realm.where(Note.class).findAll()) {
            System.out.println("  note " + note.getId() + ": " + note.getTitle());
        }

        // Each screen is built from the intent its predecessor started; the chain ends when a
        // screen starts nothing or starts an intent without an explicit component.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() != null) {
            // The class name comes from the intent, and asSubclass throws if it is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show(screen, "started " + type.getSimpleName());
            if (screen.isFinishing()) {
                // The extra phrase is printed only when the content frame exists and has no
                // children, meaning the screen finished before setting a layout.
                System.out.println("-> " + type.getSimpleName() + " closed itself"
                        + (screen.getWindow().getDecorView().findViewById(android.R.id.content) instanceof ViewGroup
                        && ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() == 0
                        ? " without a layout (its app-signature check refused)" : ""));
            }
            // Asks the new screen, not the launcher, for its next intent, so the loop follows the
            // chain one screen at a time.
            next = shadowOf(screen).getNextStartedActivity();
        }
    }

    /**
     * Uses the activity's simple class name as the PNG file name, so a screen opened twice
     * overwrites its picture.
     */
    private static void show(Activity activity, String title) throws Exception {
        show(activity.getWindow().getDecorView(), title, activity.getClass().getSimpleName());
    }

    private static void show(View root, String title, String file) throws Exception {
        System.out.println("=== " + title);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // Prints a placeholder when no text was collected, so every screen gets at least one line
        // under its title.
        System.out.print(texts.length() == 0 ? "  (no visible text)\n" : texts);
        // A view that was never laid out has zero size; it is skipped, because createBitmap
        // rejects a zero width or height.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            // mkdirs is called every time; it simply returns false once the folder exists.
            dir.mkdirs();
            File png = new File(dir, file + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png.getPath());
        }
    }

    /**
     * Depth-first and in child order, so texts come out in layout order. An invisible or gone view
     * hides its whole subtree.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Whitespace-only texts are dropped, and line breaks are turned into spaces so each
            // text stays on one printed line.
            if (text != null && text.toString().trim().length() > 0) {
                out.append("  ").append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
