// Stands in for the frame-decoding library behind com.arcsoft.common.readengine.ReadEngine (its JNI methods):
// decodes the burst's JPEG entries into a Frames set of NV21 frames.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.arcsoft.common.readengine.ReadEngine;
import com.arcsoft.common.readengine.ReadHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ReadEngine.class)
public class ShadowReadEngine {

    @RealObject
    private ReadEngine mReal;

    /** What one ReadHandler id stands for: the engine's input and its frame-store id. */
    private static final class State {
        ReadEngine.SEFBUFFR[] buffs;
        int width;
        int height;
        long frames;
    }

    @Implementation
    protected int initHandler(ReadHandler handler) {
        handler.setmHandlerAddress(Handles.put(new State()));
        return 0;
    }

    @Implementation
    protected int unInitHandler(ReadHandler handler) {
        Handles.release(handler.getmHandlerAddress());
        return 0;
    }

    /** Keeps the entries (their bytes are read by readToMemory) and the frame size. */
    @Implementation
    protected int initEngineFromSEF(ReadHandler handler, ReadEngine.SEFBUFF_ARRAY sefData, boolean imgDecode,
            int maxSize, int maxWidth, int maxHeight, long rawFmt, boolean bCopyMemory) {
        State s = Handles.get(handler.getmHandlerAddress());
        s.buffs = ReflectionHelpers.getField(sefData, "mBuffs");
        s.width = maxWidth;
        s.height = maxHeight;
        return 0;
    }

    /**
     * Decodes every entry to a width x height NV21 frame, reporting the first picture and progress 0..100 through
     * the engine's Java callbacks; returns the Frames id, or 0 when there is nothing to decode or a JPEG is bad.
     */
    @Implementation
    protected long readToMemory(ReadHandler handler) {
        State s = handler == null ? null : Handles.get(handler.getmHandlerAddress());
        if (s == null || s.buffs == null || s.buffs.length == 0) {
            return 0;
        }
        Frames f = new Frames(s.width, s.height);
        callback("onNotifyProgress", int.class, 0);
        for (int i = 0; i < s.buffs.length; i++) {
            byte[] jpg = Handles.get(s.buffs[i].nativeBuff);
            Bitmap b = jpg == null ? null : BitmapFactory.decodeByteArray(jpg, 0, s.buffs[i].nLength);
            if (b == null) {
                return 0;
            }
            f.add(Bitmap.createScaledBitmap(b, s.width, s.height, true));
            if (i == 0) {
                callback("onFirstBitmap", Bitmap.class, f.toBitmap(0));
            }
            callback("onNotifyProgress", int.class, 100 * (i + 1) / s.buffs.length);
        }
        Handles.release(s.frames);
        s.frames = Handles.put(f);
        return s.frames;
    }

    @Implementation
    protected int unInitEngine(ReadHandler handler) {
        State s = Handles.get(handler.getmHandlerAddress());
        if (s != null) {
            Handles.release(s.frames);
            s.frames = 0;
            s.buffs = null;
        }
        return 0;
    }

    private <T> void callback(String method, Class<T> type, T arg) {
        ReflectionHelpers.callInstanceMethod(mReal, method, ClassParameter.from(type, arg));
    }
}
