// Stands in for the drama (action shot) library behind com.arcsoft.magicshotstudio.jni.drama.ActionEngine_JNI (its
// JNI methods): the composite is the frames' background with each checked shot's moving pixels pasted on it.
package standin;

import android.graphics.Bitmap;

import com.arcsoft.magicshotstudio.jni.drama.ActionEngine_JNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(ActionEngine_JNI.class)
public class ShadowActionEngine {

    @RealObject
    private ActionEngine_JNI mReal;

    /**
     * What one engine id stands for. Pictures and masks are kept turned for display (w x h); a shot is a frame
     * with moving pixels; masks are one byte a pixel, >= 0x80 where the shot's object is.
     */
    private static final class Engine {
        int orientation;
        Frames frames;
        int w;
        int h;
        int[] background;
        final List<Integer> frameOf = new ArrayList<>();
        final List<int[]> shots = new ArrayList<>();
        final List<byte[]> masks = new ArrayList<>();
        byte[][] pending;
        byte[] flags;

        byte[] mask(int k) {
            return pending[k] != null ? pending[k] : masks.get(k);
        }

        /** Background, then each checked shot in order through its mask, then shot top (if >= 0) through topMask. */
        Bitmap composite(int top, byte[] topMask) {
            int[] out = background.clone();
            for (int k = 0; k < shots.size(); k++) {
                if (k != top && flags[k] == 1) {
                    paste(out, k, mask(k));
                }
            }
            if (top >= 0) {
                paste(out, top, topMask);
            }
            return Frames.bitmap(out, w, h);
        }

        private void paste(int[] out, int k, byte[] mask) {
            for (int p = 0; p < out.length; p++) {
                if ((mask[p] & 0xFF) >= 0x80) {
                    out[p] = shots.get(k)[p];
                }
            }
        }
    }

    private static Engine engine(int id) {
        Object o = Handles.get(id);
        return o instanceof Engine ? (Engine) o : null;
    }

    @Implementation
    protected int native_init(int orientation) {
        Engine e = new Engine();
        e.orientation = orientation;
        return (int) Handles.put(e);
    }

    @Implementation
    protected int native_uninit(int engine) {
        Handles.release(engine);
        return 0;
    }

    /**
     * Finds the shots (frames with moving pixels) and checks each one that does not overlap an already checked one;
     * calls back the automatic composite, or error 23 when nothing moves.
     */
    @Implementation
    protected int native_processFramesEX(int engine, long address, int count) {
        Engine e = engine(engine);
        Frames f = Handles.get(address);
        if (e == null || f == null) {
            callback("onNotifyError", int.class, ActionEngine_JNI.MERR_APICSEQUENCE_NO_MOVING_OBJECT);
            return 1;
        }
        e.frames = f;
        boolean side = e.orientation % 180 != 0;
        e.w = side ? f.height : f.width;
        e.h = side ? f.width : f.height;
        int[] turn = Frames.turned(f.width, f.height, e.orientation); // display pixel -> frame pixel
        e.background = new int[turn.length];
        int[] bg = f.background();
        boolean[] taken = new boolean[turn.length];
        byte[] flags = new byte[count];
        for (int p = 0; p < turn.length; p++) {
            e.background[p] = bg[turn[p]];
        }
        for (int i = 0; i < Math.min(count, f.count()); i++) {
            byte[] m = f.mask(i), mask = new byte[turn.length];
            if (f.regions(m).isEmpty()) {
                continue;
            }
            int[] px = f.argb(i), shot = new int[turn.length];
            boolean free = true;
            for (int p = 0; p < turn.length; p++) {
                shot[p] = px[turn[p]];
                mask[p] = m[turn[p]];
                free &= mask[p] == 0 || !taken[p];
            }
            for (int p = 0; free && p < turn.length; p++) {
                taken[p] |= mask[p] != 0;
            }
            e.frameOf.add(i);
            e.shots.add(shot);
            e.masks.add(mask);
            flags[e.shots.size() - 1] = (byte) (free ? 1 : 0);
        }
        e.pending = new byte[e.shots.size()][];
        e.flags = Arrays.copyOf(flags, e.shots.size());
        if (e.shots.isEmpty()) {
            callback("onNotifyError", int.class, ActionEngine_JNI.MERR_APICSEQUENCE_NO_MOVING_OBJECT);
        } else {
            callback("onNotifyAutoResult", Bitmap.class, e.composite(-1, null));
        }
        return 0;
    }

    /** Each shot's whole frame at tw x th, not turned. */
    @Implementation
    protected int native_getCandidateThumbs(int engine, int tw, int th, ActionEngine_JNI.ReturnThumbs r) {
        Engine e = engine(engine);
        if (e == null || e.frames == null) {
            return 1;
        }
        r.mThumbs = new Bitmap[e.shots.size()];
        for (int k = 0; k < r.mThumbs.length; k++) {
            r.mThumbs[k] = Bitmap.createScaledBitmap(e.frames.toBitmap(e.frameOf.get(k)), tw, th, true);
        }
        return 0;
    }

    @Implementation
    protected int native_getSelected(int engine, ActionEngine_JNI.ReturnSelect r) {
        Engine e = engine(engine);
        if (e == null || e.flags == null) {
            return 1;
        }
        r.mFlags = e.flags.clone();
        return 0;
    }

    /** 1 (left to right) when the last shot's object lies right of the first one's, else 0. */
    @Implementation
    protected int native_getMotionDirection(int engine, ActionEngine_JNI.MotionDirection d) {
        Engine e = engine(engine);
        if (e == null || e.shots.isEmpty()) {
            return 1;
        }
        d.mDirection = centreX(e, e.masks.get(e.masks.size() - 1)) > centreX(e, e.masks.get(0)) ? 1 : 0;
        return 0;
    }

    private static double centreX(Engine e, byte[] mask) {
        long sum = 0;
        int n = 0;
        for (int p = 0; p < mask.length; p++) {
            if ((mask[p] & 0xFF) >= 0x80) {
                sum += p % e.w;
                n++;
            }
        }
        return n == 0 ? 0 : (double) sum / n;
    }

    /** Keeps the flags (null keeps the ones before) and gives the composite. */
    @Implementation
    protected int native_applySelected(int engine, byte[] flags, ActionEngine_JNI.ReturnBitmap r) {
        Engine e = engine(engine);
        if (e == null || e.flags == null) {
            return 1;
        }
        if (flags != null) {
            System.arraycopy(flags, 0, e.flags, 0, Math.min(flags.length, e.flags.length));
        }
        r.mBitmap = e.composite(-1, null);
        return 0;
    }

    /** A copy of shot index's mask: the edited one while editing, else the kept one. */
    @Implementation
    protected int native_getObjectMask(int engine, int index, ActionEngine_JNI.ReturnMask r) {
        Engine e = engine(engine);
        if (e == null || e.pending == null || index < 0 || index >= e.pending.length) {
            return 1;
        }
        r.mMask = e.mask(index).clone();
        r.mWidth = e.w;
        r.mHeight = e.h;
        return 0;
    }

    @Implementation
    protected int native_getResultImageByMask(int engine, int index, byte[] mask, int w, int h,
            ActionEngine_JNI.ReturnBitmap r) {
        Engine e = engine(engine);
        if (e == null || e.pending == null || index < 0 || index >= e.pending.length || mask == null
                || mask.length < e.w * e.h) {
            return 1;
        }
        r.mBitmap = e.composite(index, mask);
        return 0;
    }

    /** The whole edited mask of shot index, used as it is; the composite shows that shot on top. */
    @Implementation
    protected int native_applyMask(int engine, int index, byte[] mask, int w, int h, boolean isAdd,
            ActionEngine_JNI.ReturnBitmap r) {
        if (native_getResultImageByMask(engine, index, mask, w, h, r) != 0) {
            return 1;
        }
        engine(engine).pending[index] = mask.clone();
        return 0;
    }

    /** The edited masks are kept. */
    @Implementation
    protected int native_confirmEdit(int engine, ActionEngine_JNI.ReturnBitmap r) {
        return endEdit(engine, true, r);
    }

    /** The edited masks are dropped. */
    @Implementation
    protected int native_cancelEdit(int engine, ActionEngine_JNI.ReturnBitmap r) {
        return endEdit(engine, false, r);
    }

    private static int endEdit(int engine, boolean keep, ActionEngine_JNI.ReturnBitmap r) {
        Engine e = engine(engine);
        if (e == null || e.pending == null) {
            return 1;
        }
        for (int k = 0; k < e.pending.length; k++) {
            if (keep && e.pending[k] != null) {
                e.masks.set(k, e.pending[k]);
            }
            e.pending[k] = null;
        }
        r.mBitmap = e.composite(-1, null);
        return 0;
    }

    /** The composite as a JPEG file, upright. */
    @Implementation
    protected int native_saveFile(int engine, String path) {
        Engine e = engine(engine);
        if (e == null || e.flags == null) {
            return 1;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return e.composite(-1, null).compress(Bitmap.CompressFormat.JPEG, 95, out) ? 0 : 1;
        } catch (IOException ex) {
            return 1;
        }
    }

    private <T> void callback(String method, Class<T> type, T arg) {
        ReflectionHelpers.callInstanceMethod(mReal, method, ClassParameter.from(type, arg));
    }
}
