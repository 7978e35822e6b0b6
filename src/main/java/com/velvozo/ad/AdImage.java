package com.velvozo.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The SDK's own button and badge images, read from the PNG files beside this class.
 */
public class AdImage {

    /**
     * A relative name resolves inside this class's package, so each PNG must sit in that package's
     * resource folder.
     */
    public static Bitmap mute() {
        return load("mute.png");
    }

    public static Bitmap Unmute() {
        return load("unmute.png");
    }

    public static Bitmap replay() {
        return load("replay.png");
    }

    public static Bitmap up() {
        return load("up.png");
    }

    public static Bitmap dialogClose() {
        return load("dialog_close.png");
    }

    public static Bitmap mfLogo() {
        return load("mf_logo.png");
    }

    private static Bitmap load(String name) {
        return BitmapFactory.decodeStream(AdImage.class.getResourceAsStream(name));
    }
}
