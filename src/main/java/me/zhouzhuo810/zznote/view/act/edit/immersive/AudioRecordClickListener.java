/*
 * Handles a tap on the audio record control. It first creates the activity's shared AudioRecorder
 * if there is none. Once the record-audio permission request runs its callback, it calls
 * resumeRecording or pauseRecording depending on audioPlayer.isRecording().
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

import me.zhouzhuo810.zznote.utils.AudioRecorder;

class AudioRecordClickListener implements View.OnClickListener {
    final SpanPicWordAddImmersiveActivity activity;

    AudioRecordClickListener(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The recorder is created before the permission request, so the callback can call
        // isRecording without a null check.
        if (activity.audioPlayer == null) {
            activity.audioPlayer = new AudioRecorder();
        }
        activity.requestRecordAudioPermission(() -> {
            if (activity.audioPlayer.isRecording()) {
                try {
                    // Exceptions from the recording calls are printed and swallowed, so a failure
                    // leaves no message for the user.
                    activity.resumeRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    activity.pauseRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
