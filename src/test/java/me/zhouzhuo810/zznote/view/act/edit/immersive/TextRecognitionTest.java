package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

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
import me.zhouzhuo810.zznote.utils.OcrTextUtils;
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
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody("{\"code\":1,\"data\":{\"leftDays\":0,\"forever\":false}}");
            }
        });
        server.start();
        System.setProperty("zznote.server.url", server.url("/AndCode/").toString());
    }

    @After
    public void tearDown() throws Exception {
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
        // the picked (or photographed) picture goes to recognition
        Method insert = SpanPicWordAddImmersiveActivity.class.getDeclaredMethod("insertPictureFromFile", File.class, boolean.class);
        insert.setAccessible(true);
        insert.invoke(c.get(), picture, true);
        // no member: the on-device Huawei engine is used, which cannot run here
        Ui.await("recognition answered", () -> "Huawei ML text recognition is not available here".equals(Waits.lastToast()));
        assertEquals("Receipt: ", et.getText().toString());
        assertFalse(c.get().isFinishing());
        // the picture is kept when recognition fails
        assertTrue(picture.exists());
    }

    @Test
    public void recognisedLinesAreJoinedIntoIndentedParagraphs() {
        String ocr = "第一行没有结束\n  接着写完。\n\u3000\u3000\n重要提示\n版本2更新\n尾巴";
        assertEquals("\u3000\u3000第一行没有结束接着写完。\n\n"
                + "\u3000\u3000重要提示\n\n"
                + "\u3000\u3000版本 2 更新尾巴", OcrTextUtils.formatText(ocr));
    }

    @Test
    public void aSingleLineIsOneIndentedParagraph() {
        assertEquals("\u3000\u3000Hello world", OcrTextUtils.formatText("Hello world"));
    }
}
