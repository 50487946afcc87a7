/*
 * Records microphone audio on a background writer thread that streams raw PCM into a .pcm file,
 * then converts it to .wav and deletes the raw file when stopped. start and stop must come in that
 * order, and both ignore a call made in the wrong state. The volatile recording flag is shared
 * with the writer thread and ends its loop. The static getDuration(String) works on any file path,
 * independent of recorder state.
 */
package me.zhouzhuo810.zznote.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records a voice note from the microphone as 16 kHz mono 16-bit PCM and, when stopped, turns it
 * into a .wav file in the pictures/media folder of the app (Tiny's folder), where the notes keep
 * their audio.
 */
public class AudioRecorder {

    /**
     * With these three values the raw stream runs at 16000 × 1 channel × 2 bytes = 32000 bytes per
     * second, so a minute of recording is about 1.9 MB of PCM before conversion.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int CHANNELS = 1;

    private AudioRecord audioRecord;
    private Thread writer;
    /**
     * The writer thread polls this flag on every read, so it is volatile; without that, the false
     * set in stop might never reach the thread and its loop would not end.
     */
    private volatile boolean recording;
    private String pcmPath;
    private String filePath;
    private long startTime;
    /**
     * Set from the wall clock in stop, not from the bytes written, so it counts time between start
     * and stop.
     */
    private long durationMillis;

    /**
     * Starts a new recording; does nothing while one is running.
     */
    public void start() {
        if (recording) {
            return;
        }
        // Both paths share one timestamp base, so the .pcm and its .wav sit side by side and
        // differ only in extension.
        String base = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath()
                + File.separator + DateTimeUtils.getCurrentTimestampForFileName();
        pcmPath = base + ".pcm";
        filePath = base + ".wav";
        // A negative error result from getMinBufferSize, or a very small one, falls back to 2048
        // bytes, so the buffer is never smaller than that.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Recording starts before the flag is raised and the thread is launched, so the writer's
        // first read already has a running source.
        audioRecord.startRecording();
        recording = true;
        startTime = System.currentTimeMillis();
        durationMillis = 0;
        // The thread works on these local copies because stop sets the audioRecord field to null
        // and a later start replaces both fields.
        final AudioRecord source = audioRecord;
        final String target = pcmPath;
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try (FileOutputStream out = new FileOutputStream(target)) {
                    while (recording) {
                        // read blocks until audio arrives; negative error codes and zero-length
                        // reads are simply skipped by the check below.
                        int read = source.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "AudioRecorder");
        writer.start();
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Ends the recording and writes the .wav file that getFilePath names; does nothing when not
     * recording.
     */
    public void stop() {
        if (!recording) {
            return;
        }
        // Clearing the flag first lets the writer leave its loop once its current read returns.
        recording = false;
        durationMillis = System.currentTimeMillis() - startTime;
        try {
            // stop throws IllegalStateException on a recorder that is not properly initialised;
            // catching it keeps release and conversion running.
            audioRecord.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        try {
            // Waits at most two seconds for the writer to flush and close the .pcm before it is
            // converted; an interrupt is re-flagged, not swallowed.
            writer.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
        // Converts only after the writer has finished (or the wait ran out), then deletes the raw
        // file so only the .wav remains.
        PcmToWav.pcmToWav(SAMPLE_RATE, BITS_PER_SAMPLE, CHANNELS, 0, pcmPath, filePath);
        new File(pcmPath).delete();
    }

    /**
     * Seconds recorded so far, while recording; afterwards the length of the recording.
     */
    public long getCurrentDuration() {
        if (recording) {
            // Whole seconds, truncated: 2999 ms elapsed gives 2.
            return (System.currentTimeMillis() - startTime) / 1000;
        }
        return durationMillis / 1000;
    }

    /**
     * Length of the finished recording in seconds.
     */
    public long getDuration() {
        return durationMillis / 1000;
    }

    /**
     * The .wav file of the last recording; null before the first.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * This class records only and never plays, so nothing of it is ever playing.
     */
    public boolean isPlaying() {
        return false;
    }

    /**
     * Length of an audio file in whole seconds, from its metadata, or for a .wav file without
     * readable metadata from its header; 0 when neither is known.
     */
    public static int getDuration(String path) {
        if (path == null || !new File(path).exists()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (millis != null) {
                // The metadata value is milliseconds as text; "61500" gives 61.
                return (int) (Long.parseLong(millis) / 1000);
            }
        } catch (Exception e) {
            // falls back to the header below
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (path.toLowerCase().endsWith(".wav")) {
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                // The canonical WAV header is 44 bytes, so at least one byte of audio must follow
                // it.
                if (file.length() > 44) {
                    file.seek(28);
                    // WAV stores the byte rate at offset 28 in little-endian order, while readInt
                    // reads big-endian, hence the byte swap; for this recorder's files it is
                    // 32000, so 320044 bytes give 10 seconds.
                    int byteRate = Integer.reverseBytes(file.readInt());
                    if (byteRate > 0) {
                        return (int) ((file.length() - 44) / byteRate);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
