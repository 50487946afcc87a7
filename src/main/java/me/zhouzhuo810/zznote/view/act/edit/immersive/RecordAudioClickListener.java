/*
 * Toggles audio recording on a click: it makes sure the activity has a recorder, then asks for
 * record-audio permission. Inside the granted callback it stops a running recording or starts a
 * new one.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;

import me.zhouzhuo810.zznote.utils.AudioRecorder;

class RecordAudioClickListener implements View.OnClickListener {
    final SpanPicWordDetailImmersiveActivity activity;

    RecordAudioClickListener(SpanPicWordDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The recorder is created before the permission request so the callback can call
        // isRecording without a null check.
        if (activity.recorder == null) {
            activity.recorder = new AudioRecorder();
        }
        activity.requestRecordAudioPermission(() -> {
            if (activity.recorder.isRecording()) {
                try {
                    activity.stopRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    activity.startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
