/*
 * Rotates bitmaps by an angle and frees the source. rotate lets Bitmap.createBitmap apply the
 * matrix, while rotateBitmap works out the rotated bounding box itself and draws into a new bitmap
 * of a chosen Config. Either way the caller must use the returned bitmap and drop the one passed
 * in.
 */
package com.arcsoft.magicshotstudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapUtils {

    private final static String TAG = "ArcSoft_BitmapUtils";
    /**
     * A zero angle or a null bitmap returns the input unchanged. If createBitmap throws an Error
     * such as OutOfMemoryError, the original comes back unrotated and is not recycled.
     */
    public static Bitmap rotate(Bitmap bmp, int degrees) {
        if (degrees != 0 && bmp != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bmp.getWidth() / 2, (float) bmp.getHeight() / 2);
            try {
                Bitmap temp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // createBitmap can return the same object, so the source is recycled only when a
                // new bitmap was actually made.
                if (bmp != temp) {
                    bmp.recycle();
                    bmp = temp;
                }
            } catch (Error er) {
                er.printStackTrace();
            }
        }
        return bmp;
    }

    /*
     * 将bitmap旋转指定角度，新bitmap的大小为旋转后的外接矩形，格式为config。
     * 旋转后原bitmap会被回收。
     */
    public static Bitmap rotateBitmap(Bitmap src, int degree, Bitmap.Config config) {
        if (src == null || src.isRecycled()) {
            return null;
        } else {
            Bitmap newbitmap = null;
            if (degree != 0) {
                Matrix matrix = new Matrix();
                matrix.reset();
                // Holds the four corners as x,y pairs so that mapPoints can rotate them all at
                // once.
                float[] srctmp = new float[]{0, 0, src.getWidth(), src.getHeight(), 0, src.getHeight(), src.getWidth(), 0};
                matrix.postRotate((float) degree, (float) (src.getWidth() / 2), (float) (src.getHeight() / 2));
                matrix.mapPoints(srctmp);
                // The spread of the rotated corners gives the bounding box. For example, 400x300
                // rotated by 90 gives width 300 and height 400.
                float value = Math.max(srctmp[0], Math.max(srctmp[2], Math.max(srctmp[4], srctmp[6])));
                float min = Math.min(srctmp[0], Math.min(srctmp[2], Math.min(srctmp[4], srctmp[6])));
                int width = (int) (value - min);
                value = Math.max(srctmp[1], Math.max(srctmp[3], Math.max(srctmp[5], srctmp[7])));
                min = Math.min(srctmp[1], Math.min(srctmp[3], Math.min(srctmp[5], srctmp[7])));
                int height = (int) (value - min);
                matrix.reset();
                // Shifts the source so its centre lands on the new box's centre, then rotates
                // about that point. In the 400x300 case at 90 degrees this translates by (-50,
                // 50). The halving is integer division, which truncates toward zero.
                matrix.setTranslate((float) (-(src.getWidth() - width) / 2), (float) (-(src.getHeight() - height) / 2));
                matrix.postRotate((float) degree, (float) (width / 2), (float) (height / 2));
                newbitmap = Bitmap.createBitmap(width, height, config);
                Canvas canvas = new Canvas(newbitmap);
                canvas.drawBitmap(src, matrix, new Paint());
                // The source is recycled only on the rotating path; at zero degrees it is returned
                // as the result and stays usable.
                recycleBitmap(src);
            } else {
                newbitmap = src;
            }
            return newbitmap;
        }
    }

    /**
     * 回收bimtap
     *
     * @param bitmap
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // Skipping null and already-recycled bitmaps lets callers pass any reference without
        // checking it first.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
