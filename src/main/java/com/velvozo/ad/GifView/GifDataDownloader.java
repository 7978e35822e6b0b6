package com.velvozo.ad.GifView;

import android.os.AsyncTask;

import com.velvozo.ad.ByteArrayHttpClient;

/**
 * Fetches the bytes of a GIF off the main thread; callers take them in onPostExecute, which gets
 * null when the download failed.
 */
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {

    /**
     * Only the first URL is fetched, and calling execute with no URL at all throws.
     */
    @Override
    protected byte[] doInBackground(String... urls) {
        return ByteArrayHttpClient.get(urls[0]);
    }
}
