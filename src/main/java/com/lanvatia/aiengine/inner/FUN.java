/*
 * Turns bytes into UTF-8 text, including zero-terminated buffers from native code, and reads or
 * writes whole text files.
 */
package com.lanvatia.aiengine.inner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FUN {

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * @return the index of the first NUL within the first max bytes, or max (at most the length)
     */
    public static int strLen(byte[] buffer, int max) {
        // Example: {65,66,0,67} gives 2; {65,66} with max 8 is capped at the length and also gives
        // 2.
        int n = Math.min(max, buffer.length);
        for (int i = 0; i < n; i++) {
            if (buffer[i] == 0) {
                return i;
            }
        }
        return n;
    }

    /** The text before the first NUL. */
    public static String bytesToUTF8String(byte[] buffer) {
        return new String(buffer, 0, strLen(buffer, buffer.length), UTF8_CHARSET);
    }

    /** The first size bytes as text. */
    public static String bytesToUTF8String(byte[] buffer, int size) {
        // Decodes exactly size bytes, zero bytes included; a size past the buffer length makes the
        // String constructor throw.
        return new String(buffer, 0, size, UTF8_CHARSET);
    }

    public static void saveStringFile(File file, String text) throws IOException {
        // Creates the file, or truncates one that exists, before writing.
        Files.write(file.toPath(), text.getBytes(UTF8_CHARSET));
    }

    public static String readStringFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF8_CHARSET);
    }
}
