package com.zalsatix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.zalsatix.eventbrowser.exceptions.ImageProcessingException;

import java.io.File;
import java.io.IOException;

/**
 * Reads photos from files for upload: their EXIF rotation, and a downscaled, upright bitmap.
 */
public class IliBitmapUtils {

    private static final String TAG = "IliBitmapUtils";

    /**
     * The longest side, in pixels, of a bitmap returned by getBitmapFromFile.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * Returns how many degrees (0, 90, 180 or 270) the photo must be turned clockwise to stand
     * upright, according to its EXIF orientation.
     */
    public static int findPhotoOrientation(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Decodes the file into a bitmap no larger than MAX_SIDE on its longest side, turned by
     * rotationAngle degrees.
     */
    public static Bitmap getBitmapFromFile(File file, int rotationAngle) throws ImageProcessingException {
        if (file == null || !file.exists()) {
            throw new ImageProcessingException("File does not exist");
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        int sampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new ImageProcessingException("Could not decode image");
        }

        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (rotationAngle == 0 && scale >= 1f) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotationAngle);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
