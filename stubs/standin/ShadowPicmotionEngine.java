// Stands in for the panning-shot library behind com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI (its
// natives): the object is the moving region of the chosen shot, pasted sharp over the background smeared along the
// chosen angle by a length that grows with the chosen size. Work is done in the shots' own (sensor) orientation;
// results and masks are handed over turned upright by the burst's orientation.
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.MotionDirection;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnBitmap;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnBlurInfo;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnMask;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnSelect;
import com.arcsoft.magicshotstudio.jni.picmotion.PicmotionEngine_JNI.ReturnThumbs;
import com.arcsoft.magicshotstudio.utils.BitmapUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@Implements(PicmotionEngine_JNI.class)
public class ShadowPicmotionEngine {

    @RealObject
    private PicmotionEngine_JNI mReal;

    /** The picture being made: the sharp shot, its object mask (sensor orientation) and the blur. */
    private static final class Edit {
        int shot;
        byte[] mask;
        int size = 50;
        int degree;

        Edit copy() {
            Edit e = new Edit();
            e.shot = shot;
            e.mask = mask.clone();
            e.size = size;
            e.degree = degree;
            return e;
        }
    }

    /** What one engine handle stands for. */
    private static final class State {
        int orientation;
        Frames frames;
        int best;
        int direction;
        Edit edit;
        Edit confirmed;
    }

    @Implementation
    protected int native_init(int rotation) {
        State s = new State();
        s.orientation = (rotation % 360 + 360) % 360;
        mReal.setmPicMotionAddres(Handles.put(s));
        return 0;
    }

    @Implementation
    protected int native_uninit(long address) {
        Handles.release(address);
        return 0;
    }

    /**
     * Finds each shot's object (its largest moving region); the best shot is the one whose object is nearest the
     * picture's centre, the default angle and the direction follow the object from its first shot to its last.
     */
    @Implementation
    protected int native_processFramesEX(long address, long inputAds, int length) {
        State s = Handles.get(address);
        Frames f = s.frames = Handles.get(inputAds);
        int n = Math.min(length, f.count()), first = -1, last = -1;
        Rect[] objects = new Rect[n];
        s.best = -1;
        for (int i = 0; i < n; i++) {
            List<Rect> r = f.regions(i);
            if (!r.isEmpty()) {
                objects[i] = r.get(0);
                first = first < 0 ? i : first;
                last = i;
                if (s.best < 0 || offCentre(f, objects[i]) < offCentre(f, objects[s.best])) {
                    s.best = i;
                }
            }
            callback("onNotifyProgress", int.class, 100 * (i + 1) / n);
        }
        if (s.best < 0) {
            callback("onNotifyError", int.class, PicmotionEngine_JNI.MERR_APICSEQUENCE_NO_MOVING_OBJECT);
            return 0;
        }
        float[] v = {objects[last].centerX() - objects[first].centerX(), objects[last].centerY() - objects[first].centerY()};
        s.edit = new Edit();
        s.edit.degree = ((int) Math.round(Math.toDegrees(Math.atan2(-v[1], v[0]))) + 360) % 360;
        Matrix upright = new Matrix();
        upright.setRotate(s.orientation);
        upright.mapVectors(v);
        s.direction = Math.abs(v[0]) >= Math.abs(v[1]) ? (v[0] >= 0 ? 0 : 2) : (v[1] < 0 ? 1 : 3);
        select(s, s.best);
        s.confirmed = s.edit.copy();
        callback("onNotifyAutoResult", Bitmap.class, null);
        return 0;
    }

    @Implementation
    protected int native_getCandidateThumbs(long address, int preWidth, int preHeight, ReturnThumbs rtThumbs) {
        State s = Handles.get(address);
        rtThumbs.mThumbs = new Bitmap[s.frames.count()];
        for (int i = 0; i < rtThumbs.mThumbs.length; i++) {
            rtThumbs.mThumbs[i] = Bitmap.createScaledBitmap(s.frames.toBitmap(i), preWidth, preHeight, true);
        }
        return 0;
    }

    @Implementation
    protected int native_getSelected(long address, ReturnSelect rtSelected) {
        rtSelected.mFlags = new byte[]{(byte) ((State) Handles.get(address)).edit.shot};
        return 0;
    }

    @Implementation
    protected int native_getMotionDirection(long address, MotionDirection direction) {
        direction.mDirection = ((State) Handles.get(address)).direction;
        return 0;
    }

    @Implementation
    protected int native_getBestImageIndex(long address) {
        return ((State) Handles.get(address)).best;
    }

    @Implementation
    protected int native_getAutoResult(long address, ReturnBitmap result) {
        return render(Handles.get(address), result);
    }

    /** newFlags[0] is the shot that gives the sharp object; its object mask replaces any edited one. */
    @Implementation
    protected int native_applySelected(long address, byte[] newFlags, ReturnBitmap result) {
        State s = Handles.get(address);
        select(s, newFlags[0] & 0xFF);
        return render(s, result);
    }

    @Implementation
    protected int native_getBlurInfo(long address, ReturnBlurInfo blurInfo) {
        Edit e = ((State) Handles.get(address)).edit;
        blurInfo.mBlurSize = e.size;
        blurInfo.mBlurDegree = e.degree;
        return 0;
    }

    /** -1 keeps that value. */
    @Implementation
    protected int native_updateBlurInfo(long address, int blurSize, int blurDegree, ReturnBitmap result) {
        State s = Handles.get(address);
        s.edit.size = blurSize == -1 ? s.edit.size : blurSize;
        s.edit.degree = blurDegree == -1 ? s.edit.degree : blurDegree;
        return render(s, result);
    }

    /** The mask of the picture being made, whichever shot index is asked for: one upright byte a pixel. */
    @Implementation
    protected int native_getObjectMask(long address, int index, ReturnMask rtMask) {
        State s = Handles.get(address);
        boolean across = s.orientation % 180 != 0;
        rtMask.mWidth = across ? s.frames.height : s.frames.width;
        rtMask.mHeight = across ? s.frames.width : s.frames.height;
        rtMask.mMask = turn(s.edit.mask, s.frames.width, s.orientation);
        return 0;
    }

    /** mask is the whole edited upright mask (>= 0x80 = object); it replaces the object's mask. */
    @Implementation
    protected int native_applyMask(long address, int maskMethod, byte[] mask, int width, int height, boolean isAll,
            ReturnBitmap result) {
        State s = Handles.get(address);
        byte[] m = turn(mask, width, 360 - s.orientation);
        for (int p = 0; p < m.length; p++) {
            m[p] = (byte) ((m[p] & 0xFF) >= 0x80 ? 0xFF : 0);
        }
        s.edit.mask = m;
        return render(s, result);
    }

    @Implementation
    protected int native_confirmEdit(long address, ReturnBitmap result) {
        State s = Handles.get(address);
        s.confirmed = s.edit.copy();
        return render(s, result);
    }

    @Implementation
    protected int native_cancelEdit(long address, ReturnBitmap result) {
        State s = Handles.get(address);
        s.edit = s.confirmed.copy();
        return render(s, result);
    }

    @Implementation
    protected int native_saveFile(long address, String fileName) {
        ReturnBitmap result = new ReturnBitmap();
        render(Handles.get(address), result);
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            return result.mBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            result.mBitmap.recycle();
        }
    }

    /** Makes shot k the sharp one, its object the mask pixels inside its largest moving region. */
    private static void select(State s, int k) {
        Frames f = s.frames;
        byte[] m = f.mask(k);
        List<Rect> r = f.regions(m);
        for (int p = 0; p < m.length; p++) {
            if (r.isEmpty() || !r.get(0).contains(p % f.width, p / f.width)) {
                m[p] = 0;
            }
        }
        s.edit.shot = k;
        s.edit.mask = m;
    }

    private static int offCentre(Frames f, Rect r) {
        return Math.abs(2 * r.centerX() - f.width) + Math.abs(2 * r.centerY() - f.height);
    }

    /**
     * Fills result with a new upright picture: the object of the chosen shot over the still background, each
     * background pixel the mean of up to 32 samples on a line through it at the chosen angle, the line's length
     * size thousandths of the picture's longer side.
     */
    private static int render(State s, ReturnBitmap result) {
        Frames f = s.frames;
        int w = f.width, h = f.height;
        int[] bg = f.background(), shot = f.argb(s.edit.shot), out = new int[w * h];
        int len = Math.max(1, s.edit.size * Math.max(w, h) / 1000), taps = Math.min(len, 32);
        double a = Math.toRadians(s.edit.degree), dx = Math.cos(a), dy = -Math.sin(a);
        for (int p = 0; p < out.length; p++) {
            if ((s.edit.mask[p] & 0xFF) >= 0x80) {
                out[p] = shot[p];
                continue;
            }
            int r = 0, g = 0, b = 0;
            for (int t = 0; t < taps; t++) {
                double d = taps == 1 ? 0 : (t / (taps - 1.0) - 0.5) * len;
                int x = Math.min(w - 1, Math.max(0, (int) Math.round(p % w + d * dx)));
                int y = Math.min(h - 1, Math.max(0, (int) Math.round(p / w + d * dy)));
                int c = bg[y * w + x];
                r += c >> 16 & 0xFF;
                g += c >> 8 & 0xFF;
                b += c & 0xFF;
            }
            out[p] = 0xFF000000 | r / taps << 16 | g / taps << 8 | b / taps;
        }
        result.mBitmap = BitmapUtils.rotate(Frames.bitmap(out, w, h), s.orientation);
        return 0;
    }

    /** A new copy of the w-pixel-wide mask m turned clockwise by deg (a multiple of 90). */
    private static byte[] turn(byte[] m, int w, int deg) {
        int[] map = Frames.turned(w, m.length / w, deg);
        byte[] out = new byte[m.length];
        for (int p = 0; p < out.length; p++) {
            out[p] = m[map[p]];
        }
        return out;
    }

    private <T> void callback(String method, Class<T> type, T arg) {
        ReflectionHelpers.callInstanceMethod(mReal, method, ClassParameter.from(type, arg));
    }
}
