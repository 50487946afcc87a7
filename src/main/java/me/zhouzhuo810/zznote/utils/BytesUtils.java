/*
 * Converts text to UTF-8 bytes one chunk of characters at a time, appending each chunk's bytes to
 * a growing buffer.
 */
package me.zhouzhuo810.zznote.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text to bytes for writing large notes to files.
 */
public abstract class BytesUtils {

    /**
     * The text as UTF-8, encoded chunkSize characters at a time so a very long note never needs a
     * second full-size copy of itself; a chunk never ends between the two halves of a surrogate
     * pair. Null text gives null.
     */
    public static byte[] encodeChunked(String text, int chunkSize) {
        if (text == null) {
            return null;
        }
        // Sized to the character count, which matches the final size for ASCII-only text.
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        int start = 0;
        while (start < text.length()) {
            // Math.max(1, chunkSize) makes a zero or negative chunk size still advance one
            // character per pass.
            int end = Math.min(text.length(), start + Math.max(1, chunkSize));
            // With chunkSize 3 and "ab" followed by a two-char emoji, the first cut at 3 would
            // split the pair, so end moves to 4 and the chunk holds "ab" plus the whole emoji.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                end++;
            }
            byte[] chunk = text.substring(start, end).getBytes(StandardCharsets.UTF_8);
            out.write(chunk, 0, chunk.length);
            start = end;
        }
        return out.toByteArray();
    }
}
