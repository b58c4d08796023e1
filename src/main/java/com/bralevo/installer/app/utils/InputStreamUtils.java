/*
 * Reads a stream to its end in 4 KB chunks, closes it, and decodes all the bytes as UTF-8.
 */
package com.bralevo.installer.app.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    public static String convertStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        // The stream is closed only after a complete read; an IOException thrown by read leaves it
        // open for the caller to close.
        inputStream.close();
        return outputStream.toString("UTF-8");
    }
}
