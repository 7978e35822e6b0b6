package com.sellato.tvnews.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoader_Utils {
    /**
     * Copies until end of input; a read or write error is thrown on to the caller, since the
     * output is then incomplete. Neither stream is closed or flushed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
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
            throw ex;
        }
    }
}
