/*
 * Loads a local image into an ImageView without decoding it at full size. A first pass reads only
 * the image bounds, then a power-of-two sample size is chosen from the wanted size, and a second
 * pass decodes the reduced bitmap. IO errors are logged in bindImage rather than passed on.
 */
package io.agora.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes local images scaled down to about the size they are shown at, so a large photo does not
 * take a full-size bitmap.
 */
public class LargeImageLoader {
    private static final Logger log = LoggerFactory.getLogger(LargeImageLoader.class);

    private final Context mContext;

    public LargeImageLoader(Context context) {
        mContext = context;
    }

    /**
     * Sets the image at uri on the view; an unreadable image leaves the view as it is.
     */
    public void bindImage(ImageView view, String uri, int size) {
        try {
            Bitmap bitmap = decodeSampledBitmap(mContext, Uri.parse(uri), size);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        } catch (IOException e) {
            log.warn(Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the image size first, then decodes with the largest power-of-two sample size that
     * keeps both sides at least size pixels. Returns null if the data is not an image.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns no
        // bitmap, so nothing is allocated in this pass.
        options.inJustDecodeBounds = true;

        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        int sampleSize = 1;
        // Example: 4000x3000 with size 500 goes 1 → 2 → 4 and stops at 8, because 3000/8 = 375 <
        // 500. The decoded bitmap is then 1000x750. If the bounds could not be read, the loop does
        // not run and the sample size stays 1.
        while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
