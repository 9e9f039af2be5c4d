/*
 * Registers a generated image and its thumbnail with the MediaStore and looks up content Uris or
 * paths from it. refreshDatabase chains the steps: it decodes the image, replaces its Images row,
 * writes a scaled JPEG thumbnail, then replaces the matching Thumbnails row. The thumbnail step
 * depends on the image row existing. Lookups scan cursors in Java, matching paths
 * case-insensitively during registration and exactly in getUriFromImages.
 */
package com.arcsoft.magicshotstudio.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import java.io.File;

public class DBUtils {

    /**
     * 插入到数据库
     * @param context        上下文
     * @param imagePath      大图路径
     * @param imageThumbPath 小图路径
     * @param thumbWidth     小图宽
     * @param thumbHeight    小图高
     * @return 操作成功或失败
     */
    public static boolean refreshDatabase(Context context, String imagePath, String imageThumbPath, int thumbWidth, int thumbHeight) {
        // A failed decode (null) makes the whole method return false without touching the
        // database.
        Bitmap SrcBitmap = ImageUtils.decodeBitmapFile(imagePath);
        boolean success = false;
        if (SrcBitmap != null && !SrcBitmap.isRecycled()) {
            //1. insert to DB
            success = refreshImagesRecords(context, imagePath);
            if (!success) {
                if (SrcBitmap != null) {
                    SrcBitmap.recycle();
                }
                return success;
            }
            //2. create thumbnails for preview
            Bitmap DesBitmap = Bitmap.createScaledBitmap(SrcBitmap, thumbWidth, thumbHeight, true);
            //3. save the thumbnail jpg file
            success = ImageUtils.convertBitmapToJPG(DesBitmap, imageThumbPath);
            if (!success) {
                if (SrcBitmap != null) {
                    SrcBitmap.recycle();
                }
                if (DesBitmap != null) {
                    DesBitmap.recycle();
                }
                return success;
            }
            //4. add the thumbnail to DB
            success = refreshThumbnailsRecords(context, imagePath, imageThumbPath);

            // Both bitmaps are recycled on every exit, so none of the decoded memory outlives the
            // call.
            if (SrcBitmap != null) {
                SrcBitmap.recycle();
            }
            if (DesBitmap != null) {
                DesBitmap.recycle();
            }
        }
        return success;
    }


    //add newly generated image file to database
    public static final boolean refreshImagesRecords(Context mContext, String imagePath) {
        // Rows are sorted newest first, so among duplicates of the path the most recent row is the
        // one matched and deleted.
        String strOrderClause = MediaStore.Images.Media.DATE_TAKEN
                + " DESC, " + MediaStore.Images.Media._ID + " DESC";
        int id = 0;
        boolean bExist = false;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Images.Media._ID, Images.Media.DATA}, MediaStore.Images.Media.DATA + "=?", new String[]{imagePath},
                    strOrderClause);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    String fileName = cursor.getString(1);
                    // The query already filters on an exact DATA match; this check also accepts
                    // paths that differ only in case.
                    if (fileName.equalsIgnoreCase(imagePath)) {
                        bExist = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // If rows came back but none matched, id still holds the last row's id while bExist stays
        // false, so nothing is deleted.
        if (id != 0 && bExist) {
            Uri uri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            mContext.getContentResolver().delete(uri, null, null);
        }
        File file = new File(imagePath);
        // The old row has already been deleted by this point, so a missing file ends with no row
        // for the path and a result of false.
        if (!file.exists()) {
            return false;
        } else {
            String fileNameWithoutName = file.getName();
            String filePath = file.getAbsolutePath();
            // The MIME type is always image/jpeg, whatever the file actually contains.
            String mimeType = String.format("image/jpeg");
            int orientation = ImageExif.getExifOrientation(imagePath);

            ContentValues newValues = new ContentValues(6);
            newValues.put(Images.Media.TITLE, fileNameWithoutName);
            newValues.put(Images.Media.DISPLAY_NAME, fileNameWithoutName);
            newValues.put(Images.Media.DATA, filePath);
            // The column holds seconds; lastModified gives milliseconds.
            newValues.put(Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
            // Size is the file length in bytes.
            newValues.put(Images.Media.SIZE, file.length());
            newValues.put(Images.Media.MIME_TYPE, mimeType);
            newValues.put(Images.Media.ORIENTATION, orientation);
            Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = mContext.getContentResolver();
            cr.insert(uri, newValues);
            return true;
        }
    }

    //add newly generated thumbnail  file to database
    public static final boolean refreshThumbnailsRecords(Context mContext, String mSrcPath, String mThumbPath) {
        boolean bHasSame = false;
        String strOrderClause = MediaStore.Images.Media.DATE_TAKEN
                + " DESC, " + MediaStore.Images.Media._ID + " DESC";
        File srcfile = new File(mSrcPath);
        File thumbfile = new File(mThumbPath);
        // Both files must exist, or no query runs at all.
        if (!srcfile.exists() || !thumbfile.exists()) {
            return false;
        }
        Cursor cursor = null;
        int id = 0;
        try {
            cursor = mContext.getContentResolver().query(
                    Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Images.Media._ID, Images.Media.DATA}, MediaStore.Images.Media.DATA + "=?", new String[]{mSrcPath},
                    strOrderClause);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    String fileName = cursor.getString(1);
                    if (fileName.equalsIgnoreCase(mSrcPath)) {
                        bHasSame = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // Without an Images row for the source there is no IMAGE_ID to link, so the method stops
        // here.
        if (!bHasSame) {
            return false;
        } else {
            bHasSame = false;
            int thumbId = 0;
            try {
                // This query has no selection, so every thumbnail row is scanned to find one whose
                // path matches mThumbPath, ignoring case.
                cursor = MediaStore.Images.Thumbnails.query(mContext.getContentResolver(), MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        thumbId = cursor.getInt(0);
                        String fileName = cursor.getString(1);
                        if (fileName.equalsIgnoreCase(mThumbPath)) {
                            bHasSame = true;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The thumbnail file is decoded again so its real width and height are recorded, not
            // the requested ones.
            Bitmap thumbnailBitmap = ImageUtils.decodeBitmapFile(mThumbPath);

            ContentValues newValues = new ContentValues(6);
            newValues.put(Images.Thumbnails.DATA, mThumbPath);
            // Links the thumbnail to the image row found above through its id.
            newValues.put(Images.Thumbnails.IMAGE_ID, id);
            newValues.put(Images.Thumbnails.KIND, Images.Thumbnails.MINI_KIND);
            newValues.put(Images.Thumbnails.HEIGHT, thumbnailBitmap.getHeight());
            newValues.put(Images.Thumbnails.WIDTH, thumbnailBitmap.getWidth());
            thumbnailBitmap.recycle();
            ContentResolver cr = mContext.getContentResolver();
            Uri uri = null;
            // An earlier row for the same thumbnail path is deleted first, so the table keeps one
            // row per path.
            if (bHasSame) {
                uri = Uri.withAppendedPath(Images.Thumbnails.EXTERNAL_CONTENT_URI, String.valueOf(thumbId));
                cr.delete(uri, null, null);
            }
            uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            cr.insert(uri, newValues);
            return true;
        }
    }


    //get uri from images
    public static final Uri getUriFromImages(Context mContext, String imagePath) {
        Uri mImageUri = null;
        Uri mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Fetches every image row with all columns, sorted by bucket name, and scans in Java until
        // DATA equals the path exactly; this comparison is case-sensitive and accepts null.
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (TextUtils.equals(imagePath, data)) {
                    int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    mImageUri = Uri.withAppendedPath(mUri, "" + imageId);
                    break;
                }
                cursor.moveToNext();
            }
        } else {
            return mImageUri;
        }
        cursor.close();
        return mImageUri;
    }

    /**
     * Returns the Uri of the image named by IMAGE_ID in the last thumbnail row with this path. Any
     * exception yields null.
     */
    public static final Uri getUriFromThumbnail(Context mContext, String thumbPath) {
        Uri uri = null;
        try {
            Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Images.Thumbnails.IMAGE_ID}, MediaStore.Images.Thumbnails.DATA + "=?", new String[]{thumbPath},
                    MediaStore.Images.Thumbnails.DEFAULT_SORT_ORDER);
            // Takes the last row in DEFAULT_SORT_ORDER when several thumbnail rows share the path.
            if (cursor != null && cursor.moveToLast()) {
                int image_id = cursor.getInt(0);
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(image_id));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return uri;
    }

    /**
     * Returns DATA from the last row of an unfiltered Thumbnails query, or null when the cursor is
     * null, empty or throws while being read.
     */
    public static final String getLatestThumbnalPath(Context mContext) {
        String thumbPath = null;
        Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        Cursor cursor = MediaStore.Images.Thumbnails.query(mContext.getContentResolver(), uri, new String[]{MediaStore.Images.Thumbnails.DATA});
        if (cursor != null) {
            try {
                if (cursor.moveToLast()) {
                    thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return thumbPath;
    }
}
