/*
 * Reads an input stream to its end in 1024-byte chunks and returns all collected bytes as one
 * string in the given encoding.
 */
package io.belnetia.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static String readToString(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding once at the end keeps multi-byte characters intact even when a chunk boundary
        // splits them; the stream is read to its end but not closed here.
        return out.toString(encoding);
    }
}
