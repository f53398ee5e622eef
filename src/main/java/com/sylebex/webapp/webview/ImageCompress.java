package com.sylebex.webapp.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a small JPEG copy of an image for upload.
 */
public class ImageCompress {

    /**
     * Decodes the image scaled down by a power of two to about width x height, and writes it into
     * the app's cache as a JPEG of at most maxSize bytes, lowering the quality until it fits.
     *
     * @return the path of the copy, or null when it can't be written
     */
    public static String compressBitmap(Context context, String path, int width, int height, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size into outWidth and outHeight, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Halves while both sides stay at least the target. For example, 4000x3000 with a target
        // of 1000x750 gives 2 and then 4 (1000x750), and stops before 8 (500x375).
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        int quality = 100;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        // Quality drops 100, 90, ..., 0; at 0 it stops, even if the JPEG is still over maxSize.
        while (jpeg.size() > maxSize && quality > 0) {
            quality -= 10;
            jpeg.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        }
        // Safe only after the last compress; the bytes are already in jpeg.
        bitmap.recycle();

        // Named by the millisecond, so each call writes a new file in the cache.
        File file = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            jpeg.writeTo(out);
            out.close();
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
