package com.sellato.tvnews.ImageLoader;

import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoader_Utils {
    /**
     * Copies until end of input; any exception ends the copy silently, leaving partial output.
     * Neither stream is closed or flushed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            final int bufferSize = 1024;
            byte[] bytes = new byte[bufferSize];
            for (; ; ) {
                int count = is.read(bytes, 0, bufferSize);
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }
}
