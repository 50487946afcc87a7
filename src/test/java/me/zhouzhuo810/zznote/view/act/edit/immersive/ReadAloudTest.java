/*
 * Exercises the editor's read-aloud tool with the default engine, and with the system TextToSpeech
 * under Robolectric's shadow once the engine preference is set to "1". The tests call the edit
 * text's synthesizer callbacks directly, standing in for engine events, and tap the tool through
 * the function toolbar. The setup hook grants MODIFY_AUDIO_SETTINGS before each test opens its
 * editor.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.baidu.tts.client.SpeechError;
import com.zxy.tiny.core.FileKit;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/** The editor's "read aloud" tool, with the Baidu engine (default) and the system engine. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

    @Before
    public void grantAudioSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    private static void tapReadAloud(ActivityController<SpanPicWordAddImmersiveActivity> c) {
        SpanPicWordAddImmersiveActivityTest.tapTool(c.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_VOICE_SPEAK);
    }

    @Test
    public void baiduEngineThatCannotStartSpeaksNothingAndLeavesTheNoteAlone() {
        ActivityController<SpanPicWordAddImmersiveActivity> c = SpanPicWordAddImmersiveActivityTest.open(SpanPicWordAddImmersiveActivityTest.newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        et.setText("Read me");
        // Clears earlier toasts so that lastToast reflects only this tap.
        ShadowToast.reset();
        tapReadAloud(c);
        // the engine did not start, so the editor does not announce reading
        assertNotEquals(c.get().getString(R.string.about_to_tts), Waits.lastToast());
        // the synthesizer's start and error callbacks keep the editor working
        et.onSynthesizeStart("1_end");
        // An empty SpeechError that arrives after a start must leave the text alone and keep the
        // activity open.
        et.onError("1_end", new SpeechError());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Read me", et.getText().toString());
        assertFalse(c.get().isFinishing());
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // After the pause, the saved note still has its original content and is found by that
        // text.
        assertEquals("Read me", SpanPicWordAddImmersiveActivityTest.noteWithContent("Read me").getContent());
    }

    @Test
    public void aSecondSavedReadingKeepsItsAudio() {
        // With this flag on, the audio of each reading is written to a wav file.
        PreferenceUtils.putBoolean("sp_key_of_save_tts_file", true);
        ActivityController<SpanPicWordAddImmersiveActivity> c = SpanPicWordAddImmersiveActivityTest.open(SpanPicWordAddImmersiveActivityTest.newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        // Runs two complete readings, 1_end and 2_end, and each receives 4 bytes of audio.
        for (String id : new String[]{"1_end", "2_end"}) {
            et.onSynthesizeStart(id);
            et.onSynthesizeDataArrived(id, new byte[]{1, 2, 3, 4}, 0, 0);
            et.onSynthesizeFinish(id);
        }
        // a 44-byte wav header, then the 4 bytes of audio
        assertEquals(48, new File(FileKit.getDefaultFileCompressDirectory(), "2_tts.wav").length());
    }

    @Test
    public void systemEngineReadsTheNoteAndWaitsUntilTheLastReadingIsDone() {
        // As this test uses it, "1" selects the system engine.
        PreferenceUtils.putString("sp_key_of_tool_speaker_engine", "1");
        // the system engine has a Chinese voice
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        ActivityController<SpanPicWordAddImmersiveActivity> c = SpanPicWordAddImmersiveActivityTest.open(SpanPicWordAddImmersiveActivityTest.newNote(123L));
        FixSelectionEditTextPlus et = c.get().findViewById(R.id.et_content);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // the system's speech service connects
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // a night-mode editor reads aloud as well
        et.setNightMode(true);
        et.setText("Hello\nworld");
        // The cursor sits at 6, just after "Hello\n", so only "world" is read from there.
        et.setSelection(6);
        tapReadAloud(c);
        assertEquals(c.get().getString(R.string.about_to_tts), Waits.lastToast());
        assertEquals("world", tts.getLastSpokenText());

        // while an utterance plays, another request is refused
        tts.getUtteranceProgressListener().onStart("1_end");
        et.setSelection(0);
        tapReadAloud(c);
        // The list still holds one text, which shows the second tap was refused.
        assertEquals(1, tts.getSpokenTextList().size());

        // once it is done, the whole note is read (line breaks as pauses)
        tts.getUtteranceProgressListener().onDone("1_end");
        // The cursor is now at 0, so reading starts from the beginning of the note.
        tapReadAloud(c);
        assertEquals(2, tts.getSpokenTextList().size());
        assertEquals("Hello，world", tts.getLastSpokenText());
    }
}
