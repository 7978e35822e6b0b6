package com.velvozo.ad.GifView;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows an animated GIF from its bytes with Android's own decoder. Before Android 9, which has no
 * ImageDecoder, only the first frame shows.
 */
public class GifImageView extends ImageView {

    public boolean swtow;
    private byte[] bytes;
    private String p;

    public GifImageView(Context context) {
        super(context);
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setP(String p) {
        this.p = p;
    }

    /**
     * Decodes the bytes given last and starts the animation; missing or broken bytes leave the
     * view empty.
     */
    public void startAnimation() {
        if (bytes == null) {
            return;
        }
        // BitmapFactory decodes just the first frame, so older systems show a still image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Broken bytes decode to null here, which also clears any earlier image.
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            setImageDrawable(drawable);
            // Only an animated image comes back Animatable; a still one shows without start.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } catch (IOException e) {
            // A decode failure clears the view rather than leaving the previous image.
            setImageDrawable(null);
        }
    }
}
