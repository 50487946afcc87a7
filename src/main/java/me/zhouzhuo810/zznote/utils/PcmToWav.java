/*
 * Wraps a raw PCM file in a 44-byte WAV header. pcmToWav writes the header with both size fields
 * at zero and copies the input bytes after it, counting them as it goes. In its finally block,
 * updateHeaderSizes reopens the output path and patches the two sizes from that count. WavHeader
 * only computes the field values, and writeWavHeader writes them in file order, with numbers
 * little-endian.
 */
package me.zhouzhuo810.zznote.utils;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class PcmToWav {

    /**
     * Holds the field values of a PCM WAV header. The two size fields start at zero because the
     * data length is unknown until copying ends.
     */
    private static class WavHeader {
        public String chunkId;
        public int chunkSize;
        public String format;
        public String subchunk1Id;
        public int subchunk1Size;
        public short audioFormat;
        public short numChannels;
        public int sampleRate;
        public int byteRate;
        public short blockAlign;
        public short bitsPerSample;
        public String subchunk2Id;
        public int subchunk2Size;

        public WavHeader(int sampleRate, int bitsPerSample, int channels) {
            this.chunkId = "RIFF";
            this.chunkSize = 0;
            this.format = "WAVE";
            this.subchunk1Id = "fmt ";
            this.subchunk1Size = 16;
            this.audioFormat = 1;
            this.numChannels = (short) channels;
            this.sampleRate = sampleRate;
            // For 16000 Hz, mono, 16 bits: byteRate = 16000 * 1 * 16 / 8 = 32000, and blockAlign =
            // 1 * 16 / 8 = 2 bytes per sample frame.
            this.byteRate = sampleRate * numChannels * (short) bitsPerSample / 8;
            this.blockAlign = (short) (numChannels * (short) bitsPerSample / 8);
            this.bitsPerSample = (short) bitsPerSample;
            this.subchunk2Id = "data";
            this.subchunk2Size = 0;
        }
    }

    /**
     * WAV stores numbers little-endian, but DataOutputStream's own writeInt and writeShort are
     * big-endian, hence these ByteBuffer conversions.
     */
    private static byte[] intToLittleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] shortToLittleEndian(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    /**
     * Writes 4+4+4+4+4+2+2+4+4+2+2+4+4 = 44 bytes in field order, which puts chunkSize at offset 4
     * and subchunk2Size at offset 40, where updateHeaderSizes expects them. writeBytes keeps only
     * the low byte of each char, so each four-letter tag stays four bytes. Write errors are only
     * logged.
     */
    private static void writeWavHeader(DataOutputStream out, int sampleRate, int bitsPerSample, int channels) {
        if (out == null) return;
        WavHeader header = new WavHeader(sampleRate, bitsPerSample, channels);
        try {
            out.writeBytes(header.chunkId);
            out.write(intToLittleEndian(header.chunkSize), 0, 4);
            out.writeBytes(header.format);
            out.writeBytes(header.subchunk1Id);
            out.write(intToLittleEndian(header.subchunk1Size), 0, 4);
            out.write(shortToLittleEndian(header.audioFormat), 0, 2);
            out.write(shortToLittleEndian(header.numChannels), 0, 2);
            out.write(intToLittleEndian(header.sampleRate), 0, 4);
            out.write(intToLittleEndian(header.byteRate), 0, 4);
            out.write(shortToLittleEndian(header.blockAlign), 0, 2);
            out.write(shortToLittleEndian(header.bitsPerSample), 0, 2);
            out.writeBytes(header.subchunk2Id);
            out.write(intToLittleEndian(header.subchunk2Size), 0, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Patches the file through a separate RandomAccessFile on the path. This relies on every byte
     * written through out already being in the file, which holds because neither DataOutputStream
     * nor FileOutputStream buffers. out is only checked for null.
     */
    private static void updateHeaderSizes(DataOutputStream out, String outFilePath, long totalAudioLen) {
        if (out == null) return;
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(outFilePath, "rw");
            // The RIFF chunkSize counts everything after its own 8 bytes, that is 36 header bytes
            // plus the data; for example, 32000 data bytes give 32036.
            long totalDataLen = totalAudioLen + 36;

            // Update chunkSize at position 4
            randomAccessFile.seek(4);
            int chunkSize = (int) totalDataLen;
            randomAccessFile.write(intToLittleEndian(chunkSize), 0, 4);

            // Update subchunk2Size at position 40
            randomAccessFile.seek(40);
            int subchunk2Size = (int) totalAudioLen;
            randomAccessFile.write(intToLittleEndian(subchunk2Size), 0, 4);

            randomAccessFile.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 转码
     */
    public static void pcmToWav(int sampleRate, int encodingBitRate, int channelCount, int byteBufferSize, String inFilePath, String outFilePath) {
        // The input stream is closed in the finally block.
        FileInputStream in = null;
        DataOutputStream out = null;
        // Counts only the bytes actually copied, so if a read or write fails partway, the patched
        // header still matches the partial data.
        long totalAudioLen = 0;

        // encodingBitRate is written to the header as bits per sample. If the input can't be
        // opened, out stays null, so no output file is created and no header is patched.
        try {
            in = new FileInputStream(inFilePath);
            out = new DataOutputStream(new FileOutputStream(outFilePath));

            writeWavHeader(out, sampleRate, encodingBitRate, channelCount);

            // A buffer size of 0 falls back to 1024 bytes. The size only sets how much is copied
            // per read; it does not change the output.
            if (byteBufferSize == 0) {
                byteBufferSize = 1024;
            }
            byte[] data = new byte[byteBufferSize];
            int length;
            while ((length = in.read(data)) != -1) {
                out.write(data, 0, length);
                totalAudioLen += length;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                // 无论是否出错都回写头部中的长度
                updateHeaderSizes(out, outFilePath, totalAudioLen);
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
