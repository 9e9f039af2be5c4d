/*
 * Reads the EXIF orientation of a JPEG as a clockwise rotation in degrees. Also holds three public
 * tag-index arrays for the Best Face engine, which start empty and are not final, so they hold
 * whatever was last assigned to them.
 */
package com.arcsoft.magicshotstudio.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * EXIF helpers: the orientation of a JPEG in degrees, and the tag lists handed to the Best Face
 * engine (tags it drops from, and tags it rewrites in, the saved file).
 */
public class ImageExif {

    public static int[] DELETE_EXIF_FIELDS = new int[0];
    public static int[] MODIFY_EXIF_FIELDS = new int[0];
    public static int[] MODIFIED_EXIF_NUM = new int[0];

    /**
     * 0, 90, 180 or 270; 0 when the file has no orientation tag or can't be read.
     */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL, and the flipped and transposed values
            // also fall through to 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
