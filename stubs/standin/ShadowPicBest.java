// Stands in for the best-face engine behind com.arcsoft.magicshotstudio.jni.bestface.PicBest_NativeJni (its JNI
// methods): each moving region of the reference frame stands for one person, whose candidate faces are that region
// cut from each frame used; the picture is the reference frame with each person's chosen cut pasted in.
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.arcsoft.magicshotstudio.jni.bestface.PicBest_FaceGroupInfo;
import com.arcsoft.magicshotstudio.jni.bestface.PicBest_FaceInfo;
import com.arcsoft.magicshotstudio.jni.bestface.PicBest_NativeJni;
import com.arcsoft.magicshotstudio.jni.bestface.PicBest_PersonGroupInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@Implements(PicBest_NativeJni.class)
public class ShadowPicBest {

    @RealObject
    private PicBest_NativeJni mReal;

    /** What one engine id stands for. */
    private static final class Engine {
        int displayWidth;
        int thumbWidth;
        int count;
        int degree;
        Frames frames;
        /** The frames used, in candidate order; the first is the reference. */
        int[] used;
        /** Each person's region, in frame coordinates. */
        Rect[] persons = new Rect[0];
        /** Each person's candidate in the picture. */
        int[] chosen = new int[0];
    }

    /** Scores each frame by its moving pixels (how much of the people it shows). */
    @Implementation
    protected static int native_ImageScoreWithRawData(long src, long scale, int count,
            PicBest_NativeJni.ImagesScore imageScore, PicBest_NativeJni.SFPerformanceData selectPerformance,
            boolean enablePerformance) {
        Frames f = Handles.get(src);
        imageScore.mScores = new int[count];
        for (int i = 0; i < count; i++) {
            imageScore.mScores[i] = moving(f, i, new Rect(0, 0, f.width, f.height));
        }
        return 0;
    }

    @Implementation
    protected int native_Init(int imageWidth, int imageHeight, int displayWidth, int thumbWidth, int count,
            int degree, int[] deleteExifFields, int deleteExifFieldsCount, int[] modifyExifFields,
            int[] modifiedExifNum, int modifyExifFieldsCount, boolean enablePerformance,
            PicBest_NativeJni.BFPerformanceData performanceData) {
        Engine e = new Engine();
        e.displayWidth = displayWidth;
        e.thumbWidth = thumbWidth;
        e.count = count;
        e.degree = degree;
        return (int) Handles.put(e);
    }

    @Implementation
    protected int native_SetExifInfo(int engine, long exifBuff, long exifBuffSize) {
        return 0;
    }

    /** Takes the frames behind bitmapPtr, the first count of bestIndex (or of the burst when it is null). */
    @Implementation
    protected int native_SetRawDataAddress(int engine, long bitmapPtr, long preData, int[] bestIndex, long scale) {
        Engine e = Handles.get(engine);
        e.frames = Handles.get(bitmapPtr);
        e.used = new int[Math.min(e.count, e.frames.count())];
        for (int k = 0; k < e.used.length; k++) {
            e.used[k] = bestIndex == null ? k : bestIndex[k];
        }
        return 0;
    }

    /**
     * Finds the persons on the reference frame and cuts their candidates; null when nothing moves.
     * Each person's best candidate is the cut that shows the most of them.
     */
    @Implementation
    protected PicBest_PersonGroupInfo native_Process(int engine) {
        Engine e = Handles.get(engine);
        mReal.handleMsg(0, 10, 0, null);
        mReal.handleMsg(2, 0, 0, display(e, e.frames.argb(e.used[0])));
        List<Rect> regions = e.frames.regions(e.used[0]);
        e.persons = regions.toArray(new Rect[0]);
        e.chosen = new int[e.persons.length];
        PicBest_FaceGroupInfo[] groups = new PicBest_FaceGroupInfo[e.persons.length];
        for (int p = 0; p < groups.length; p++) {
            Rect r = e.persons[p];
            PicBest_FaceInfo[] faces = new PicBest_FaceInfo[e.used.length];
            int best = 0;
            int[] shown = new int[faces.length];
            for (int k = 0; k < faces.length; k++) {
                Matrix m = upright(e.degree, (float) e.thumbWidth / Math.max(r.width(), r.height()));
                Bitmap thumb = Bitmap.createBitmap(e.frames.toBitmap(e.used[k]), r.left, r.top, r.width(),
                        r.height(), m, true);
                faces[k] = new PicBest_FaceInfo(thumb, new Rect(r), e.used[k], e.degree);
                shown[k] = moving(e.frames, e.used[k], r);
                best = shown[k] > shown[best] ? k : best;
            }
            groups[p] = new PicBest_FaceGroupInfo(faces, new Rect(r), best);
            mReal.handleMsg(0, 10 + 90 * (p + 1) / groups.length, 0, null);
        }
        return groups.length == 0 ? null : new PicBest_PersonGroupInfo(groups, 0);
    }

    @Implementation
    protected int native_ApplyMultiMerge(int engine, int[] pid, int[] iid, PicBest_NativeJni.OutBitmap out) {
        Engine e = Handles.get(engine);
        for (int k = 0; k < pid.length; k++) {
            e.chosen[pid[k]] = iid[k];
        }
        out.mBitmap = display(e, compose(e));
        return 0;
    }

    @Implementation
    protected int native_ApplyMerge(int engine, int pid, int iid, PicBest_NativeJni.OutBitmap out) {
        return native_ApplyMultiMerge(engine, new int[] {pid}, new int[] {iid}, out);
    }

    /** Where each person is in the picture, in fresh Rects; null for a released engine. */
    @Implementation
    protected PicBest_PersonGroupInfo native_GetResultFaceInfo(int engine) {
        Engine e = Handles.get(engine);
        if (e == null) {
            return null;
        }
        PicBest_FaceGroupInfo[] groups = new PicBest_FaceGroupInfo[e.persons.length];
        for (int p = 0; p < groups.length; p++) {
            groups[p] = new PicBest_FaceGroupInfo(new PicBest_FaceInfo[0], new Rect(e.persons[p]), e.chosen[p]);
        }
        return new PicBest_PersonGroupInfo(groups, 0);
    }

    /** Writes the picture at full size, as the frames lie (the orientation goes to the media store), as JPEG. */
    @Implementation
    protected void native_SaveResultImage(int engine, String outputFile, String debugFile) {
        Engine e = Handles.get(engine);
        File file = new File(outputFile);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Frames.bitmap(compose(e), e.frames.width, e.frames.height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Implementation
    protected void native_UnInit(int engine) {
        Handles.release(engine);
    }

    /** The reference frame with each person's chosen cut pasted in, as ARGB pixels. */
    private static int[] compose(Engine e) {
        int[] px = e.frames.argb(e.used[0]);
        for (int p = 0; p < e.persons.length; p++) {
            Rect r = e.persons[p];
            int[] src = e.frames.argb(e.used[e.chosen[p]]);
            for (int y = r.top; y < r.bottom; y++) {
                System.arraycopy(src, y * e.frames.width + r.left, px, y * e.frames.width + r.left, r.width());
            }
        }
        return px;
    }

    /** A fresh upright bitmap of frame pixels, displayWidth wide. */
    private static Bitmap display(Engine e, int[] px) {
        int w = e.frames.width, h = e.frames.height;
        float scale = (float) e.displayWidth / (e.degree % 180 == 0 ? w : h);
        return Bitmap.createBitmap(Frames.bitmap(px, w, h), 0, 0, w, h, upright(e.degree, scale), true);
    }

    private static Matrix upright(int degree, float scale) {
        Matrix m = new Matrix();
        m.postRotate(degree);
        m.postScale(scale, scale);
        return m;
    }

    /** The moving pixels of frame i inside r. */
    private static int moving(Frames f, int i, Rect r) {
        byte[] mask = f.mask(i);
        int n = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                n += mask[y * f.width + x] & 1;
            }
        }
        return n;
    }
}
