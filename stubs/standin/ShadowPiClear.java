// Stands in for the object-eraser library behind com.arcsoft.magicshotstudio.jni.picclear.ArcPiClear (its JNI
// methods): the background is the median of the frames, the objects are the moving regions of the first frame, and
// a removed object is painted over from the background.
package standin;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.arcsoft.magicshotstudio.jni.picclear.ArcPiClear;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@Implements(ArcPiClear.class)
public class ShadowPiClear {

    @RealObject
    private ArcPiClear mReal;

    private Frames mFrames;
    private int mMarkWidth;
    private int mMarkHeight;
    /** The objects in frame pixels and whether each is removed; the engine's own, never handed out. */
    private Rect[] mRects = new Rect[0];
    private boolean[] mRemoved = new boolean[0];

    @Implementation
    protected int native_Init() {
        mFrames = null;
        mRects = new Rect[0];
        mRemoved = new boolean[0];
        return 0;
    }

    @Implementation
    protected void native_SetMarkImageSize(int width, int height) {
        mMarkWidth = width;
        mMarkHeight = height;
    }

    /** Takes the listed frames of the frame store; indexes of frames that were not decoded are skipped. */
    @Implementation
    protected int native_Set_NV21(long inputAds, int[] indexArray, int length) {
        Frames all = Handles.get(inputAds);
        if (all == null) {
            return -1;
        }
        mFrames = new Frames(all.width, all.height);
        for (int k = 0; k < length; k++) {
            if (indexArray[k] >= 0 && indexArray[k] < all.count()) {
                mFrames.nv21.add(all.nv21.get(indexArray[k]));
            }
        }
        return 0;
    }

    /**
     * Finds the objects, reports progress, the count, their rects (in frame pixels) and their patches from the
     * first frame, and returns the background at mark size; null without frames.
     */
    @Implementation
    protected Object native_GetFirstImage() {
        if (mFrames == null || mFrames.count() == 0) {
            return null;
        }
        callback("OnProgressIndex", int.class, 0);
        List<Rect> regions = mFrames.regions(0);
        callback("OnProgressIndex", int.class, 50);
        mRects = regions.toArray(new Rect[0]);
        mRemoved = new boolean[mRects.length];
        Rect[] rects = new Rect[mRects.length];
        Bitmap[] patches = new Bitmap[mRects.length];
        Bitmap first = mFrames.toBitmap(0);
        for (int i = 0; i < mRects.length; i++) {
            Rect r = mRects[i];
            rects[i] = new Rect(r);
            patches[i] = Bitmap.createBitmap(first, r.left, r.top, r.width(), r.height());
        }
        callback("OnProgressIndex", int.class, 100);
        callback("OnMarkRresult", int.class, mRects.length);
        callback("OnMarkRect", Object.class, rects);
        callback("OnMovingObjectBitmap", Object.class, patches);
        Bitmap background = Frames.bitmap(mFrames.background(), mFrames.width, mFrames.height);
        return mMarkWidth > 0 && mMarkHeight > 0
                ? Bitmap.createScaledBitmap(background, mMarkWidth, mMarkHeight, true) : background;
    }

    @Implementation
    protected int native_GetCropImageWidth() {
        return mFrames == null ? 0 : mFrames.width;
    }

    @Implementation
    protected int native_GetCropImageHeight() {
        return mFrames == null ? 0 : mFrames.height;
    }

    /**
     * Flips the removed state of the listed objects, then writes the first frame as a JPEG with every removed
     * object painted from the background; 0 on success.
     */
    @Implementation
    protected int native_SaveImage(String savePath, int[] moveObjectIndexArray, int length) {
        if (mFrames == null || mFrames.count() == 0) {
            return -1;
        }
        for (int k = 0; k < length; k++) {
            if (moveObjectIndexArray[k] >= 0 && moveObjectIndexArray[k] < mRemoved.length) {
                mRemoved[moveObjectIndexArray[k]] = !mRemoved[moveObjectIndexArray[k]];
            }
        }
        int w = mFrames.width;
        int[] px = mFrames.argb(0), bg = mFrames.background();
        for (int i = 0; i < mRects.length; i++) {
            for (int y = mRects[i].top; mRemoved[i] && y < mRects[i].bottom; y++) {
                System.arraycopy(bg, y * w + mRects[i].left, px, y * w + mRects[i].left, mRects[i].width());
            }
        }
        try (FileOutputStream out = new FileOutputStream(savePath)) {
            Frames.bitmap(px, w, mFrames.height).compress(Bitmap.CompressFormat.JPEG, 95, out);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void native_UnInit() {
        native_Init();
    }

    private <T> void callback(String method, Class<T> type, T arg) {
        ReflectionHelpers.callInstanceMethod(mReal, method, ClassParameter.from(type, arg));
    }
}
