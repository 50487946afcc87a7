/*
 * Checks that drawing saves a picture and that the note editor inserts it. Native graphics mode is
 * used so the saved bitmap is really encoded and decoded. The first test opens the editor, taps
 * its insert-image tool and picks a menu entry. It then starts DrawBitmapActivity with the very
 * intent the editor launched, draws one stroke and saves. It checks the result file's PNG
 * signature and transparency, then hands the result back to the editor. The second test saves a
 * board with nothing drawn and expects a toast and no finish.
 */
package me.zhouzhuo810.zznote.view.act.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivityTest;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/** Drawing a picture from the editor's "insert image" menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawBitmapActivityTest {

    /**
     * Sends one stroke: a down at (40,40), moves to (80,60) and (120,90), and an up at (120,90),
     * 20 ms apart, all sharing down time t. It then runs the main looper so work posted by the
     * touches is done.
     */
    private static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 120, 90, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 120, 90, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawingIsSavedAsATransparentPngThatTheEditorInserts() throws Exception {
        // The storage permission is granted before the editor opens, ahead of the save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ActivityController<SpanPicWordAddImmersiveActivity> editor = SpanPicWordAddImmersiveActivityTest.open(
                new Intent(RuntimeEnvironment.getApplication(), SpanPicWordAddImmersiveActivity.class).putExtra("dirId", 123L));
        FixSelectionEditTextPlus et = editor.get().findViewById(R.id.et_content);
        et.setText("Sketch");
        // Puts the cursor at the end so the inserted image comes after "Sketch".
        et.setSelection(et.length());
        SpanPicWordAddImmersiveActivityTest.tapTool(editor.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_INSERT_IMAGE);
        Ui.pick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the editor started for a result. It is reused both to build the drawing
        // screen, so its extras carry over, and in receiveResult below, where it identifies the
        // request.
        Intent intent = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        assertEquals(DrawBitmapActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<DrawBitmapActivity> draw = Robolectric.buildActivity(DrawBitmapActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        stroke(draw.get().findViewById(R.id.draw_view));
        draw.get().findViewById(R.id.tv_save).performClick();
        Activity d = draw.get();
        // Saving ends with the activity finishing, and that may come after the file has been
        // written.
        Waits.until(d::isFinishing);
        Intent result = shadowOf(d).getResultIntent();
        String path = result.getStringExtra("filePath");
        assertNotNull(path);

        // a PNG, transparent round the stroke
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(4, in.read(head));
        }
        // The first four bytes of a PNG file are 0x89 followed by P, N and G.
        assertEquals((byte) 0x89, head[0]);
        assertEquals('P', head[1]);
        assertEquals('N', head[2]);
        assertEquals('G', head[3]);
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Pixel (0,0) is outside the stroke, which starts at (40,40), so alpha 0 shows the
        // background was left transparent.
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));

        // Returns RESULT_OK with the result intent to the editor as the answer to its request.
        shadowOf(editor.get()).receiveResult(intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(et.getText().toString().startsWith("Sketch"));
        // The original text is kept at the start, and the saved file's name appears in the note.
        assertTrue(et.getText().toString().contains(new File(path).getName()));
    }

    @Test
    public void savingAnEmptyBoardKeepsTheScreenOpenWithNoResult() {
        // Built without an intent, since saving an empty board needs nothing from the editor.
        ActivityController<DrawBitmapActivity> draw = Robolectric.buildActivity(DrawBitmapActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        draw.get().findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing drawn the screen must stay open and show the toast whose text is the string
        // with that raw resource id.
        assertFalse(draw.get().isFinishing());
        assertEquals(draw.get().getString(2131887559), Waits.lastToast());
    }
}
