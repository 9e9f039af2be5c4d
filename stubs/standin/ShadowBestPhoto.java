// Stands in for the Best Photo engine behind com.arcsoft.magicshotstudio.jni.bestphoto.BestPhoto_JNI (its JNI
// methods): the candidates are the decoded frames, the best one is the sharpest, and saving writes frames as JPEGs.
package standin;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.arcsoft.magicshotstudio.jni.bestphoto.BestPhoto_JNI;
import com.arcsoft.magicshotstudio.utils.BitmapUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

@Implements(BestPhoto_JNI.class)
public class ShadowBestPhoto {

    /** The most candidates the indicator line has room for. */
    private static final int MAX_CANDIDATES = 5;

    @RealObject
    private BestPhoto_JNI mReal;

    /**
     * Fills candidates with the frames Best Photo selected in the info entry (all frames when there is none), at
     * most 5, as fresh bitmaps turned upright by ori degrees; the best is the sharpest of them.
     */
    @Implementation
    protected int getCandidates(long rawDataAddr, int preDataSize, BestPhoto_JNI.Candidates candidates,
            long bitmapAddr, int ori) {
        Frames f = Handles.get(bitmapAddr);
        if (f == null || f.count() == 0) {
            return -1;
        }
        Properties info = ShadowSEFManager.info(rawDataAddr);
        String select = info == null ? null : info.getProperty("select.1");
        int[] indexes = select == null ? java.util.stream.IntStream.range(0, f.count()).toArray()
                : Arrays.stream(ShadowSEFManager.ints(select)).filter(i -> i >= 0 && i < f.count()).toArray();
        indexes = Arrays.copyOf(indexes, Math.min(indexes.length, MAX_CANDIDATES));
        Bitmap[] bitmaps = new Bitmap[indexes.length];
        long best = -1;
        for (int i = 0; i < indexes.length; i++) {
            bitmaps[i] = BitmapUtils.rotate(f.toBitmap(indexes[i]), ori);
            long sharpness = sharpness(f, indexes[i]);
            if (sharpness > best) {
                best = sharpness;
                candidates.mBestIndex = indexes[i];
            }
            progress(100 * (i + 1) / indexes.length);
        }
        candidates.mIndexes = indexes;
        candidates.mBitmaps = bitmaps;
        return 0;
    }

    /** The sum of |Laplacian| of frame i's luma: the more fine detail in focus, the larger. */
    private static long sharpness(Frames f, int i) {
        byte[] y = f.nv21.get(i);
        long sum = 0;
        for (int r = 1; r < f.height - 1; r++) {
            for (int c = 1, p = r * f.width + 1; c < f.width - 1; c++, p++) {
                sum += Math.abs(4 * (y[p] & 0xFF) - (y[p - 1] & 0xFF) - (y[p + 1] & 0xFF) - (y[p - f.width] & 0xFF)
                        - (y[p + f.width] & 0xFF));
            }
        }
        return sum;
    }

    /** Writes frame selectIds[i] as a JPEG to savePathes[i], with the orientation of the JPEG at exifBuff. */
    @Implementation
    protected int saveBitmapsWithExif(int[] selectIds, String[] savePathes, long bitmapAddr, long exifBuff,
            long exifBuffSize) {
        byte[] jpg = Handles.get(exifBuff);
        if (jpg == null || saveBitmaps(selectIds, savePathes, bitmapAddr) != 0) {
            return -1;
        }
        try {
            String orientation = new ExifInterface(new ByteArrayInputStream(jpg))
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            for (String path : orientation == null ? new String[0] : savePathes) {
                ExifInterface out = new ExifInterface(path);
                out.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                out.saveAttributes();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Writes frame selectIds[i] as a JPEG to savePathes[i]; 0 when every file is written. */
    @Implementation
    protected int saveBitmaps(int[] selectIds, String[] savePathes, long bitmapAddr) {
        Frames f = Handles.get(bitmapAddr);
        if (f == null || selectIds.length != savePathes.length) {
            return -1;
        }
        for (int i = 0; i < selectIds.length; i++) {
            try (FileOutputStream out = new FileOutputStream(savePathes[i])) {
                f.toBitmap(selectIds[i]).compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException | IndexOutOfBoundsException e) {
                return -1;
            }
            progress(100 * (i + 1) / selectIds.length);
        }
        return 0;
    }

    private void progress(int percent) {
        ReflectionHelpers.callInstanceMethod(mReal, "updateProcess", ClassParameter.from(int.class, percent));
    }
}
