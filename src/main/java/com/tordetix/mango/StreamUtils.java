/*
 * Reads a whole stream or file into a byte array, copying through a 32 KiB buffer until read
 * reports end of stream.
 */
package com.tordetix.mango;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * Reads to the end but leaves the given stream open for the caller.
     */
    public static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[32 * 1024];
        int count;
        while ((count = is.read(buf)) != -1) {
            baos.write(buf, 0, count);
        }
        byte[] bytes = baos.toByteArray();
        baos.close();
        return bytes;
    }
    public static byte[] readFileBytes(File file) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            is = new BufferedInputStream(is);
            return StreamUtils.readAllBytes(is);
        } finally {
            if (is != null) { is.close(); }
        }
    }

}
