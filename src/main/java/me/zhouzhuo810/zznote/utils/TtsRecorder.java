/*
 * Records TTS audio as raw PCM into one shared singleton stream, then turns it into a WAV file.
 * Callers run prepareFiles to set the directory and names, then openOutputStream, then writeData
 * for each chunk. The session ends with convertToWav, which finishes it when the target name
 * contains "_end", or with closeStream, which discards it. Each method rechecks the
 * sp_key_of_save_tts_file preference at call time, so most become no-ops while it is off. The
 * stream and file names are instance fields shared across those calls.
 */
package me.zhouzhuo810.zznote.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.zxy.tiny.core.FileKit;

public class TtsRecorder {
    private static final TtsRecorder INSTANCE = new TtsRecorder();
    private BufferedOutputStream outputStream;
    private String wavFileName;
    private String pcmFileName;
    private String saveDir;

    private TtsRecorder() {
    }

    public static TtsRecorder getInstance() {
        return INSTANCE;
    }

    public void convertToWav() {
        boolean saveTtsFile = PreferenceUtils.getBoolean("sp_key_of_save_tts_file", false);
        if (!saveTtsFile) {
            return;
        }

        // prepareFiles must have run first, otherwise wavFileName is null here. Names without
        // "_end" leave the stream open so later writes keep appending.
        if (!wavFileName.contains("_end")) {
            return;
        }

        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = null;

        String pcmPath = saveDir + "/" + pcmFileName;
        // For a target name "abc_end", the PCM file is "abc_tts.pcm" and the WAV file becomes
        // "abc_end_tts.wav" with "_end" removed, giving "abc_tts.wav".
        String wavPath = saveDir + "/" + wavFileName.replace("_end", "");
        try {
            PcmToWav.pcmToWav(16000, 16, 1, 0, pcmPath, wavPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The PCM file is deleted even when conversion threw, since that exception is caught
        // above. The saved names are kept rather than cleared.
        FileUtils.deleteFile(pcmPath);
        ToastHelper.showShortToast("音频文件已保存到便签夹界面右下方的【便签资源库】中～");
    }

    public void prepareFiles(String targetFileName) {
        boolean saveTtsFile = PreferenceUtils.getBoolean("sp_key_of_save_tts_file", false);
        if (!saveTtsFile) {
            return;
        }

        File dir = FileKit.getDefaultFileCompressDirectory();
        saveDir = dir.getAbsolutePath();
        // "_end" is stripped from the PCM name so that every call for the same base name writes to
        // one PCM file, while the WAV name keeps the marker that convertToWav checks.
        pcmFileName = targetFileName.replace("_end", "") + "_tts.pcm";
        wavFileName = targetFileName + "_tts.wav";
    }

    public void openOutputStream(String fileName) {
        boolean saveTtsFile = PreferenceUtils.getBoolean("sp_key_of_save_tts_file", false);
        if (!saveTtsFile) {
            return;
        }
        // saveDir is null until prepareFiles runs and again after closeStream clears it, so no
        // file is opened in those states.
        if (saveDir == null) {
            return;
        }
        FileUtils.ensureDir(saveDir);

        try {
            // An existing stream is reused; opening a new FileOutputStream on the same path would
            // truncate the audio already written.
            if (outputStream == null) {
                File f = new File(saveDir, pcmFileName);
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                outputStream = new BufferedOutputStream(fileOutputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flush and close are tried separately, so a failed flush still closes the stream. The PCM
     * file is deleted and the names cleared only while the preference is on; otherwise they remain
     * set.
     */
    public void closeStream() {
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            outputStream = null;
            boolean saveTtsFile = PreferenceUtils.getBoolean("sp_key_of_save_tts_file", false);
            if (saveTtsFile) {
                FileUtils.deleteFile(saveDir + "/" + pcmFileName);
                saveDir = null;
                pcmFileName = null;
                wavFileName = null;
            }
        }
    }

    public void writeData(byte[] data) {
        boolean saveTtsFile = PreferenceUtils.getBoolean("sp_key_of_save_tts_file", false);
        if (saveTtsFile) {
            try {
                // openOutputStream must have succeeded first; otherwise outputStream is null and
                // this call throws.
                this.outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
