// Stands in for the burst-file library behind com.arcsoft.sefmanager.SEFManager (its JNI methods), reading the
// burst format written by MakeBurst (see there).
package standin;

import com.arcsoft.sefmanager.SEFManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@Implements(SEFManager.class)
public class ShadowSEFManager {

    /** Frames needed before a mode is on by default, in mode order 1..5. */
    private static final int[] MIN_FRAMES = {2, 2, 5, 3, 3};

    /** A parsed burst file and the ids its instance handed out. */
    private static final class Sef {
        final byte[] file;
        final int[][] dir;
        final List<Long> ids = new ArrayList<>();

        Sef(byte[] file, int[][] dir) {
            this.file = file;
            this.dir = dir;
        }

        /** A copy of entry i; the info entry is preceded by defaults for its keys, computed from the file. */
        byte[] entry(int i) {
            byte[] e = Arrays.copyOfRange(file, dir[i][1], dir[i][1] + dir[i][2]);
            if (dir[i][0] != SEFManager.SEF_MAGICSHOT_INFO) {
                return e;
            }
            int n = (int) Arrays.stream(dir).filter(d -> d[0] == SEFManager.SEF_JPEG).count();
            StringBuilder s = new StringBuilder("enable=");
            for (int m = 0; m < 5; m++) {
                s.append(m > 0 ? "," : "").append(n >= MIN_FRAMES[m] ? 1 : 0);
            }
            String all = IntStream.range(0, n).mapToObj(String::valueOf).collect(Collectors.joining(","));
            for (int m = 1; m <= 5; m++) {
                s.append("\nselect.").append(m).append('=').append(all).append("\nbest.").append(m).append('=')
                        .append(n / 2);
            }
            byte[] d = s.append("\nunsupported=0\n").toString().getBytes(StandardCharsets.UTF_8);
            byte[] out = Arrays.copyOf(d, d.length + e.length);
            System.arraycopy(e, 0, out, d.length, e.length);
            return out;
        }

        /** The burst at path, or null when it is unreadable or its trailer does not parse. */
        static Sef read(String path) {
            try {
                byte[] f = Files.readAllBytes(Paths.get(path));
                int len = f.length;
                if (len < 8 || !new String(f, len - 4, 4, StandardCharsets.ISO_8859_1).equals("SEFT")) {
                    return null;
                }
                ByteBuffer b = ByteBuffer.wrap(f);
                int count = b.getInt(len - 8);
                long start = len - 8 - 12L * count;
                if (count < 1 || start < 0) {
                    return null;
                }
                int[][] dir = new int[count][3];
                for (int i = 0; i < count; i++) {
                    for (int k = 0; k < 3; k++) {
                        dir[i][k] = b.getInt((int) start + 12 * i + 4 * k);
                    }
                    if (dir[i][1] < 0 || dir[i][2] < 0 || (long) dir[i][1] + dir[i][2] > start) {
                        return null;
                    }
                }
                return new Sef(f, dir);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    /** The info entry behind a preprocess-data id as key=value properties, or null for an unknown id. */
    public static Properties info(long id) {
        byte[] b = Handles.get(id);
        if (b == null) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(new ByteArrayInputStream(b));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** The numbers of a comma list such as an info entry's "0,2,4". */
    static int[] ints(String list) {
        return list.trim().isEmpty() ? new int[0]
                : Arrays.stream(list.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    @Implementation
    protected static boolean nativeIsSEF(String sefPath) {
        return Sef.read(sefPath) != null;
    }

    @Implementation
    protected int native_Init(String dstSEFName) {
        Sef s = Sef.read(dstSEFName);
        return s == null ? 0 : (int) Handles.put(s);
    }

    @Implementation
    protected int native_Uninit(int nativeSef) {
        Sef s = Handles.get(nativeSef);
        if (s == null) {
            return SEFManager.RET_BAD_STATE;
        }
        s.ids.forEach(Handles::release);
        Handles.release(nativeSef);
        return SEFManager.RET_OK;
    }

    @Implementation
    protected int native_GetSEFBuffs(int nativeSef, SEFManager.SEFBUFF_ARRAY buffOut) {
        Sef s = Handles.get(nativeSef);
        if (s == null) {
            return SEFManager.RET_BAD_STATE;
        }
        buffOut.mBuffs = new SEFManager.SEFBUFFR[s.dir.length];
        for (int i = 0; i < s.dir.length; i++) {
            byte[] e = s.entry(i);
            long id = Handles.put(e);
            s.ids.add(id);
            buffOut.mBuffs[i] = new SEFManager.SEFBUFFR((int) id, e.length, s.dir[i][0]);
        }
        return SEFManager.RET_OK;
    }

    /** Fills buff with a copy of entry index (the app passes an index, not a type). */
    @Implementation
    protected static int nativeGetSEFBuff(String sefPath, int index, SEFManager.SEFBUFFR buff) {
        Sef s = Sef.read(sefPath);
        if (s == null || index < 0 || index >= s.dir.length) {
            return SEFManager.RET_INVALID_PARAMS;
        }
        byte[] e = s.entry(index);
        buff.nativeBuff = (int) Handles.put(e);
        buff.nLength = e.length;
        buff.nSEFType = s.dir[index][0];
        return SEFManager.RET_OK;
    }

    @Implementation
    protected static int nativeReleaseSEFBuff(SEFManager.SEFBUFFR buff) {
        Handles.release(buff.nativeBuff);
        return SEFManager.RET_OK;
    }

    /** The five flags from "enable"; RET_BAD_STATE when the burst is marked unsupported. */
    @Implementation
    protected static int nativeGetEnableInfo(SEFManager.SEFBUFFR buff, SEFManager.MSENABLE out) {
        Properties p = info(buff.nativeBuff);
        if (p == null) {
            return SEFManager.RET_INVALID_PARAMS;
        }
        int[] e = ints(p.getProperty("enable"));
        out.mBestPhotoEnable = e[0] != 0;
        out.mBestFaceEnable = e[1] != 0;
        out.mEraserEnable = e[2] != 0;
        out.mDramaEnable = e[3] != 0;
        out.mMotionEnable = e[4] != 0;
        return "1".equals(p.getProperty("unsupported").trim()) ? SEFManager.RET_BAD_STATE : SEFManager.RET_OK;
    }

    /** The select list and best index of info.mMode; the total list is the select list. */
    @Implementation
    protected static int nativeGetSelectInfo(SEFManager.SEFBUFFR buff, SEFManager.SELECTINFO info) {
        Properties p = info(buff.nativeBuff);
        String select = p == null ? null : p.getProperty("select." + info.mMode);
        info.mSelectIndex = select == null ? new int[0] : ints(select);
        info.mTotalSelectIndex = info.mSelectIndex.clone();
        info.mTotalSelectNumber = info.mSelectIndex.length;
        if (select == null) {
            return SEFManager.RET_INVALID_PARAMS;
        }
        info.mBestIndex = Integer.parseInt(p.getProperty("best." + info.mMode).trim());
        return SEFManager.RET_OK;
    }
}
