/*
 * Downloads the whole response body of a URL into a byte array, reading it 1024 bytes at a time.
 * Malformed URLs, I/O errors and running out of memory all yield null instead of throwing, so
 * callers must check for null.
 */
package com.velvozo.ad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class ByteArrayHttpClient
{
    private static final String TAG = "ByteArrayHttpClient";

    public static byte[] get(String urlString)
    {
        byte[] result = null;
        InputStream urlInputStream = null;

        try {
            URL url = new URL(urlString);
            int size = 1024;
            urlInputStream = url.openStream();
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            byte[] buf = new byte[size];
            int len = 0;
            // read returns -1 at end of stream, and only the first len bytes of the buffer are
            // valid on each pass.
            while ((len = urlInputStream.read(buf)) != -1) {
                bais.write(buf, 0, len);
            }
            result = bais.toByteArray();
        } catch (MalformedURLException ex) {
        } catch(OutOfMemoryError ex){
        } catch(UnsupportedEncodingException ex){
        } catch (IOException ex) {
        } finally {
            // The stream is closed after success or failure alike; an error while closing is
            // ignored.
            try {
                if (urlInputStream != null) {
                    urlInputStream.close();
                }
            } catch (IOException ex) {
            }
        }
        return result;
    }
}
