/*
 * Static helpers for the modes: picking frame indexes, decoding, rotating and recycling bitmaps,
 * file and media-store housekeeping, mapping points through a rotation, checking storage and
 * picking the best score in each group. Most methods hand straight off to BitmapUtils, TimeRecord,
 * DBUtils or UtilsFunction, and the rest work only on their arguments. deleteSourceFile builds on
 * deleteFileIfAlreadyExist. No method keeps state between calls.
 */
package com.arcsoft.magicshotstudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers shared by the modes. Where a helper already stands in another utils class, it
 * is called from here.
 */
public class ArcUtils {

    /**
     * Frame indexes to use out of total frames: the first and the last, the rest evenly spaced
     * between them, as UtilsFunction.extractArrayList picks them from a list.
     */
    public static int[] extractArrayList(int total, int extractNum) {
        // The indexes are turned into strings so UtilsFunction.extractArrayList can pick from
        // them, and each pick is parsed back below, so "3" comes back as 3. A negative total makes
        // this ArrayList constructor throw IllegalArgumentException.
        ArrayList<String> indexes = new ArrayList<String>(total);
        for (int i = 0; i < total; i++) {
            indexes.add(String.valueOf(i));
        }
        ArrayList<String> picked = UtilsFunction.extractArrayList(indexes, extractNum);
        // A null pick gives an empty array, so the method never returns null.
        if (picked == null) {
            return new int[0];
        }
        int[] result = new int[picked.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(picked.get(i));
        }
        return result;
    }

    /**
     * Decodes compressed image bytes, scaled to w x h when the decoded size differs. Null or
     * unreadable data gives null.
     */
    public static Bitmap decodeBitmapFromArray(byte[] data, int w, int h) {
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Scaling needs both targets to be positive and the decoded size to differ. With w or h of
        // 0 the bitmap keeps its decoded size, so 640x480 data with w=0 stays 640x480.
        if (bitmap != null && w > 0 && h > 0 && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
            // The source is recycled only when the scale call returned a new object, so the bitmap
            // handed back is never one that was recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    public static Bitmap rotateBitmap(Bitmap src, int degree, Bitmap.Config config) {
        return BitmapUtils.rotateBitmap(src, degree, config);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        BitmapUtils.recycleBitmap(bitmap);
    }

    /**
     * Makes the parent folders of a file that is about to be written; the file itself is not
     * created.
     */
    public static boolean createFile(String path) {
        return TimeRecord.createFile(path);
    }

    /**
     * Deletes the file and its media row, if they exist.
     */
    public static boolean deleteFileIfAlreadyExist(Context context, String path) {
        // A null path gives false without touching the media store.
        if (path == null) {
            return false;
        }
        // The media row is looked up by path and deleted first, and its delete count does not
        // affect the result.
        Uri uri = DBUtils.getUriFromImages(context, path);
        if (uri != null) {
            context.getContentResolver().delete(uri, null, null);
        }
        File file = new File(path);
        // True only when the file existed and was removed, so a file already gone gives false even
        // if its media row was just deleted.
        return file.exists() && file.delete();
    }

    /**
     * Adds a saved JPEG to the media store; its orientation is read from the file's EXIF.
     */
    public static boolean refreshDBRecords(Context context, String path, int fileType, int orientation) {
        ArcLog.d("ArcUtils", "refreshDBRecords type = " + fileType + " orientation = " + orientation);
        return DBUtils.refreshImagesRecords(context, path);
    }

    public static void deleteSourceFile(Context context, ArrayList<String> fileList) {
        if (fileList == null) {
            return;
        }
        // Each path is handled on its own and its result is dropped, so one missing file does not
        // stop the rest.
        for (String path : fileList) {
            deleteFileIfAlreadyExist(context, path);
        }
    }

    /**
     * Maps a point of an image shown rotated clockwise by degree back onto the unrotated image of
     * the given size.
     */
    public static Point rotatePoint(Point p, int degree, MSize size) {
        int w = size.width;
        int h = size.height;
        // Degrees are first brought into 0..359, so -90 is handled as 270. Any angle that is not a
        // multiple of 90 falls to the identity case.
        switch ((degree % 360 + 360) % 360) {
            case 90:
                // Example with w=4, h=3 and 90: the shown top-left (0,0) maps to (0,2), the
                // bottom-left of the unrotated image, which a clockwise turn brings to the top.
                return new Point(p.y, h - 1 - p.x);
            case 180:
                return new Point(w - 1 - p.x, h - 1 - p.y);
            case 270:
                return new Point(w - 1 - p.y, p.x);
            default:
                return new Point(p.x, p.y);
        }
    }

    /**
     * True for a path under /storage/ that is not on the primary external storage.
     */
    public static boolean isExSDCard(String path) {
        if (path == null) {
            return false;
        }
        // The check is by string prefix. With a primary path of /storage/emulated/0,
        // "/storage/emulated/0/DCIM" gives false and "/storage/1234-ABCD/DCIM" gives true. Paths
        // outside /storage/ always give false.
        String primary = Environment.getExternalStorageDirectory().getPath();
        return path.startsWith("/storage/") && !path.startsWith(primary);
    }

    public static Bitmap getBitmapFromID(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * The caller must hold the monitor of lock, or wait throws IllegalMonitorStateException. The
     * method returns after a notify, a spurious wake-up or an interrupt, and it only prints the
     * interrupt, so callers can't tell these cases apart.
     */
    public static void waitWithoutInterrupt(Object lock) {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the scores into parts consecutive groups and returns the index of the best score of
     * each group, in order. With fewer scores than parts the last index is repeated.
     */
    public static int[] divideArray(int[] scores, int parts) {
        // parts sets the length of the result, so 0 gives an empty array.
        int[] result = new int[parts];
        int count = scores == null ? 0 : scores.length;
        int groups = Math.min(count, parts);
        for (int g = 0; g < groups; g++) {
            // Integer division makes group sizes differ by at most one. For example, 5 scores in 2
            // parts give groups [0,2) and [2,5), so scores {5,9,2,7,8} give {1,4}.
            int start = g * count / groups;
            int end = (g + 1) * count / groups;
            int best = start;
            for (int i = start + 1; i < end; i++) {
                // The comparison is strict, so on a tie the earliest index is kept.
                if (scores[i] > scores[best]) {
                    best = i;
                }
            }
            result[g] = best;
        }
        // Parts beyond the number of scores repeat the last pick, so {3,1} in 4 parts gives
        // {0,1,1,1}. Null or empty scores give all zeros.
        for (int g = groups; g < parts; g++) {
            result[g] = groups > 0 ? result[groups - 1] : 0;
        }
        return result;
    }
}
