/*
 * Drives the immersive rich-text editor through its picture-to-text tool under Robolectric, and
 * checks OcrTextUtils.formatText directly. Before each test a MockWebServer starts and answers
 * every request with a no-membership reply. Its URL is published through the zznote.server.url
 * system property so the app reaches it. The recognition test follows the order the screen needs:
 * tap the tool, choose the gallery, answer the picker, answer the crop, then wait for the toast.
 * tearDown clears the property before shutting the server down.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.utils.OcrTextUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/** Text recognition from a picture in the rich-text editor, and the rules that tidy its lines. */
@RunWith(RobolectricTestRunner.class)
public class TextRecognitionTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // the app's server answers every membership check: no membership
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path gets the same body, so membership requests are answered alike however
                // many come and in whatever order.
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody("{\"code\":1,\"data\":{\"leftDays\":0,\"forever\":false}}");
            }
        });
        server.start();
        // The property is set only after start(), because url() needs the server's bound port.
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // The property is cleared first so a later test cannot see a URL that points at a stopped
        // server.
        System.clearProperty("zznote.server.url");
        server.shutdown();
    }

    @Test
    public void pictureWhoseTextCannotBeReadLeavesTheNoteAsItWasAndSaysWhy() throws Exception {
        ActivityController<SpanPicWordAddImmersiveActivity> c = SpanPicWordAddImmersiveActivityTest.open(SpanPicWordAddImmersiveActivityTest.newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setText("Receipt: ");
        et.setSelection(et.length());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        // The preference is set false before the tool is tapped, so the flow runs without the OCR
        // hint.
        PreferenceUtils.putBoolean2("sp_key_of_is_ocr_hint", false);
        // Storage access is granted ahead of time so no permission request interrupts the picker
        // flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        SpanPicWordAddImmersiveActivityTest.tapTool(c.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_IMG_TO_TEXT);
        Ui.pick(1); // Choose from gallery
        // Runs the queued main-looper work so the picker intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // Answers the picker with a file URI; the activity reacts by starting the crop screen,
        // which is read next.
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the picked picture is offered for cropping, and the crop goes to recognition
        Intent crop = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop output must hold a file before the crop result arrives, since recognition reads
        // it and the last assertion expects it to still exist.
        Files.copy(picture.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(c.get()).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // no member: the on-device Huawei engine is used, which cannot run here
        Ui.await("recognition answered", () -> "Huawei ML text recognition is not available here".equals(Waits.lastToast()));
        // The text before the cursor is unchanged, so a failed recognition inserts nothing.
        assertEquals("Receipt: ", et.getText().toString());
        assertFalse(c.get().isFinishing());
        // the picture is kept when recognition fails
        assertTrue(new File(cropped.getPath()).exists());
    }

    @Test
    public void recognisedLinesAreJoinedIntoIndentedParagraphs() {
        // The expected output shows the rules: every paragraph starts with two full-width spaces
        // and paragraphs are split by a blank line. The unfinished first line joins its trimmed
        // continuation, and the blank full-width line is dropped. '重要提示' stands as its own
        // paragraph. '版本2更新' gets spaces around the digit and is joined to '尾巴'.
        String ocr = "第一行没有结束\n  接着写完。\n\u3000\u3000\n重要提示\n版本2更新\n尾巴";
        assertEquals("\u3000\u3000第一行没有结束接着写完。\n\n"
                + "\u3000\u3000重要提示\n\n"
                + "\u3000\u3000版本 2 更新尾巴", OcrTextUtils.formatText(ocr));
    }

    @Test
    public void aSingleLineIsOneIndentedParagraph() {
        // Even input without any newline gets the two full-width spaces of indent.
        assertEquals("\u3000\u3000Hello world", OcrTextUtils.formatText("Hello world"));
    }
}
