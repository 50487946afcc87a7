/*
 * Drives the note editors under Robolectric to check that a voice clip ends up on the note's
 * stored voice path, whether it is recorded or picked as a file, and that reopening the note shows
 * the audio player again. A recording test grants the microphone, taps the record control twice
 * with heard waiting between the taps, then pauses the activity, which is what lets the test read
 * the note back from Realm. The picker tests go through pickAudioFile, which answers the editor's
 * started activity with a file from the cache directory. One test checks the WAV header bytes
 * directly.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.utils.PcmToWav;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/** Recording a voice clip into a note from the detail editor's audio panel. */
@RunWith(RobolectricTestRunner.class)
public class NoteAudioRecordTest {

    @Test
    public void recordedClipIsKeptWithTheNoteAfterReopen() throws Exception {
        // Granted before the editor opens, so the first tap starts a take instead of asking for
        // the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpanPicWordDetailImmersiveActivityTest.storeNote(7201L, "meeting notes");
        // Id 7201 belongs to this test alone, so the Realm lookups below find exactly this note.
        ActivityController<SpanPicWordDetailImmersiveActivity> c = SpanPicWordDetailImmersiveActivityTest.open(7201L);
        View record = c.get().findViewById(R.id.playIcon);
        assertTrue(shown(record));
        record.performClick();
        // Runs the main-thread work queued by the click, so the recorder state and panel change
        // are applied before they are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().recorder.isRecording());
        assertTrue(shown(c.get().findViewById(R.id.iv_play)));
        // If the take were stopped before any samples reached the PCM file, the WAV would hold
        // only its header and the length check below would fail.
        heard(c.get().recorder);
        // The same control stops the take on its second tap.
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(c.get().findViewById(R.id.flAudioView)));
        // Start and Stop, shown when the recording stops, take no room
        assertEquals(0, c.get().findViewById(R.id.tv_start).getHeight() + c.get().findViewById(R.id.tv_stop).getHeight());
        // Pausing the activity saves the note, and the Realm read below depends on that.
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        // refresh lets this Realm instance see the write committed during the pause.
        realm.refresh();
        String path = realm.where(Note.class).equalTo("id", 7201L).findFirst().getVoiceFilePath();
        // A WAV header is 44 bytes, so a longer file holds at least some audio data.
        assertTrue(path, path != null && path.endsWith(".wav") && new File(path).length() > 44);
        c.stop().destroy();

        // A new controller on the same id can only show the player through the stored path,
        // because no state carries over from the first activity.
        ActivityController<SpanPicWordDetailImmersiveActivity> again = SpanPicWordDetailImmersiveActivityTest.open(7201L);
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.flAudioView).getVisibility());
        assertEquals(path, Realm.getDefaultInstance().where(Note.class).equalTo("id", 7201L).findFirst().getVoiceFilePath());
    }

    @Test
    public void clipRecordedInANewNoteIsSavedWithIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // In the add editor the recorder is the audioPlayer field and iv_voice starts it, while
        // the detail editor uses its recorder field and playIcon.
        ActivityController<SpanPicWordAddImmersiveActivity> c = SpanPicWordAddImmersiveActivityTest.open(SpanPicWordAddImmersiveActivityTest.newNote(123L));
        ((android.widget.EditText) c.get().findViewById(R.id.et_content)).setText("voice memo");
        View record = c.get().findViewById(R.id.iv_voice);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().audioPlayer.isRecording());
        heard(c.get().audioPlayer);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();

        // The test never learns the new note's id, so it finds the note by its text.
        Note note = SpanPicWordAddImmersiveActivityTest.noteWithContent("voice memo");
        String path = note.getVoiceFilePath();
        assertTrue(path, path != null && new File(path).length() > 44);
        c.stop().destroy();
        // Opening the detail editor by the saved id shows the clip is tied to that note.
        ActivityController<SpanPicWordDetailImmersiveActivity> detail = SpanPicWordDetailImmersiveActivityTest.open(note.getId());
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.flAudioView).getVisibility());
    }

    @Test
    public void audioFilePickedInEitherEditorIsSavedWithTheNote() throws Exception {
        // The storage permission lets the editor start its file picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ActivityController<SpanPicWordAddImmersiveActivity> c = SpanPicWordAddImmersiveActivityTest.open(SpanPicWordAddImmersiveActivityTest.newNote(123L));
        ((android.widget.EditText) c.get().findViewById(R.id.et_content)).setText("song");
        // pickAudioFile writes each file's own name as its contents, so the copy stored with the
        // note can be identified by reading it.
        pickAudioFile(c.get(), R.id.iv_pic_voice, "tune.mp3");
        assertTrue(!c.get().findViewById(R.id.iv_recording_close).isShown()); // no empty slot beside the player
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        Note note = SpanPicWordAddImmersiveActivityTest.noteWithContent("song");
        // The bytes are compared rather than the path, because the editor picks its own path and
        // only the contents show which file was copied.
        assertEquals("tune.mp3", new String(Files.readAllBytes(new File(note.getVoiceFilePath()).toPath())));
        c.stop().destroy();

        ActivityController<SpanPicWordDetailImmersiveActivity> detail = SpanPicWordDetailImmersiveActivityTest.open(note.getId());
        // In the detail editor back_icon opens the audio picker, and a second pick replaces the
        // note's audio.
        pickAudioFile(detail.get(), R.id.back_icon, "other.mp3");
        detail.pause();
        shadowOf(Looper.getMainLooper()).idle();
        Realm.getDefaultInstance().refresh();
        String path = Realm.getDefaultInstance().where(Note.class).equalTo("id", note.getId()).findFirst().getVoiceFilePath();
        assertEquals("other.mp3", new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void audioFilePickedForANoteWithoutAudioShowsThePlayer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        SpanPicWordDetailImmersiveActivityTest.storeNote(7202L, "lecture");
        SpanPicWordDetailImmersiveActivity a = SpanPicWordDetailImmersiveActivityTest.open(7202L).get();
        pickAudioFile(a, R.id.back_icon, "talk.mp3");
        assertTrue(shown(a.findViewById(R.id.flAudioView)));
    }

    /** Waits until the take holds sound, so that its writer has run before the stop. */
    private static void heard(AudioRecorder recorder) throws InterruptedException {
        // The recorder writes raw samples to a .pcm file beside its .wav target, so for example
        // a/b.wav maps to a/b.pcm.
        File pcm = new File(recorder.getFilePath().replace(".wav", ".pcm"));
        // Polls until the writer has put at least one byte in the PCM file.
        Waits.until(() -> pcm.length() > 0);
    }

    /** v shows on the screen with a height, after the pending layout. */
    private static boolean shown(View v) {
        // Advances the main looper by 100 ms so delayed layout and visibility posts run; isShown
        // alone would accept a view with zero height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return v.isShown() && v.getHeight() > 0;
    }

    /** Taps the editor's audio-file button and hands back a file named name as the system picker would. */
    private static void pickAudioFile(Activity editor, int button, String name) throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(picked.toPath(), name.getBytes());
        editor.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click must have started an activity for result, and its intent is answered below as
        // if the user had chosen the file.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The result carries a file URI that points at the cache copy.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wavHeaderCarriesTheRecordedLength() throws Exception {
        File pcm = File.createTempFile("clip", ".pcm");
        File wav = new File(pcm.getPath() + ".wav");
        // 32000 zero bytes equal one second of 16 kHz, 16-bit mono audio.
        java.nio.file.Files.write(pcm.toPath(), new byte[32000]);
        // Sample rate, bits per sample and channel count come first, and the fourth argument is 0.
        PcmToWav.pcmToWav(16000, 16, 1, 0, pcm.getPath(), wav.getPath());
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(wav.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The file is the 44-byte header plus 32000 bytes of data.
        assertEquals(32044, header.capacity());
        // The RIFF chunk size leaves out the first 8 bytes: 32044 - 8 = 32036.
        assertEquals(32036, header.getInt(4));
        // Byte rate is 16000 × 1 × 16 / 8 = 32000.
        assertEquals(32000, header.getInt(28));
        // Block align is 1 channel × 16 bits / 8 = 2 bytes per frame.
        assertEquals(2, header.getShort(32));
        // The data chunk size equals the PCM length.
        assertEquals(32000, header.getInt(40));
    }

    @Test
    public void afterTheAudioIsDeletedItsRecordButtonRecordsAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A 64-byte file in the cache becomes the note's voice path, so the editor opens with
        // audio to delete.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.wav");
        Files.write(clip.toPath(), new byte[64]);
        SpanPicWordDetailImmersiveActivityTest.storeNote(7203L, "interview");
        Realm.getDefaultInstance().executeTransaction(r -> r.where(Note.class).equalTo("id", 7203L).findFirst().setVoiceFilePath(clip.getPath()));
        // A returning user: no first-use guide over the editor.
        PreferenceUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
        SpanPicWordDetailImmersiveActivity a = SpanPicWordDetailImmersiveActivityTest.open(7203L).get();
        // Delete opens a confirmation dialog, and done_2 confirms it; the file is then removed and
        // the record and load buttons come back.
        a.findViewById(R.id.delete_button).performClick();
        Ui.dialog().findViewById(R.id.done_2).performClick();
        View record = a.findViewById(R.id.btnRecordAudio);
        assertTrue(!clip.exists() && shown(record) && shown(a.findViewById(R.id.btnLoad)));
        SpanPicWordDetailImmersiveActivityTest.tap(a, record);
        assertTrue(a.recorder.isRecording());
        assertTrue(shown(a.findViewById(R.id.iv_play)));
        a.recorder.stop(); // ends the take: the test's microphone answers at once, so its writer would fill the disk
    }
}
