// Stands in for the read engine's frame store (the memory behind mBitmapAddress): a burst decoded to NV21 frames,
// with the image helpers every engine stand-in computes with.
package standin;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.arcsoft.magicshotstudio.utils.ArcUtils;
import com.arcsoft.magicshotstudio.utils.MSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** width x height NV21 frames in burst order; the frames must not change once decoding is done. */
public final class Frames {

    /** A pixel moves when one of its R, G, B differs from the background by more than this. */
    public static final int THRESHOLD = 40;

    public final int width;
    public final int height;
    public final List<byte[]> nv21 = new ArrayList<>();
    private int[] mBackground;

    public Frames(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The number of frames. */
    public int count() {
        return nv21.size();
    }

    /** Appends a width x height bitmap as an NV21 frame. */
    public void add(Bitmap b) {
        nv21.add(toNv21(pixels(b), width, height));
    }

    /** Frame i as ARGB pixels. */
    public int[] argb(int i) {
        return toArgb(nv21.get(i), width, height);
    }

    /** Frame i as a fresh mutable ARGB_8888 bitmap. */
    public Bitmap toBitmap(int i) {
        return bitmap(argb(i), width, height);
    }

    /** The per-pixel median of all frames (the still background), as ARGB pixels. */
    public synchronized int[] background() {
        if (mBackground == null) {
            int n = count(), len = nv21.get(0).length;
            byte[] m = new byte[len];
            int[] v = new int[n];
            for (int p = 0; p < len; p++) {
                for (int k = 0; k < n; k++) {
                    v[k] = nv21.get(k)[p] & 0xFF;
                }
                Arrays.sort(v);
                m[p] = (byte) v[n / 2];
            }
            mBackground = toArgb(m, width, height);
        }
        return mBackground;
    }

    /** One byte a pixel: 0xFF where frame i differs from the background by more than THRESHOLD, else 0. */
    public byte[] mask(int i) {
        int[] f = argb(i), bg = background();
        byte[] m = new byte[f.length];
        for (int p = 0; p < f.length; p++) {
            int d = 0;
            for (int s = 0; s <= 16; s += 8) {
                d = Math.max(d, Math.abs((f[p] >> s & 0xFF) - (bg[p] >> s & 0xFF)));
            }
            m[p] = (byte) (d > THRESHOLD ? 0xFF : 0);
        }
        return m;
    }

    /** The moving regions of frame i: bounding rectangles of its mask's connected areas. */
    public List<Rect> regions(int i) {
        return regions(mask(i));
    }

    /** Bounding rectangles of the 4-connected areas of mask bytes >= 0x80, largest first, specks dropped. */
    public List<Rect> regions(byte[] mask) {
        int n = width * height, minArea = n / 2000 + 1;
        boolean[] seen = new boolean[n];
        int[] stack = new int[n];
        List<Rect> out = new ArrayList<>();
        for (int p = 0; p < n; p++) {
            if (seen[p] || (mask[p] & 0xFF) < 0x80) {
                continue;
            }
            int sp = 0, area = 0, x0 = width, y0 = height, x1 = 0, y1 = 0;
            stack[sp++] = p;
            seen[p] = true;
            while (sp > 0) {
                int q = stack[--sp], x = q % width, y = q / width;
                area++;
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
                int[] next = {x > 0 ? q - 1 : -1, x < width - 1 ? q + 1 : -1, y > 0 ? q - width : -1,
                        y < height - 1 ? q + width : -1};
                for (int r : next) {
                    if (r >= 0 && !seen[r] && (mask[r] & 0xFF) >= 0x80) {
                        seen[r] = true;
                        stack[sp++] = r;
                    }
                }
            }
            if (area >= minArea) {
                out.add(new Rect(x0, y0, x1 + 1, y1 + 1));
            }
        }
        out.sort((a, b) -> b.width() * b.height() - a.width() * a.height());
        return out;
    }

    /** The ARGB pixels of a bitmap. */
    public static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /**
     * For each pixel of a w x h frame shown turned clockwise by degree (a multiple of 90), the index of the frame
     * pixel it shows, mapped as the app's ArcUtils.rotatePoint maps points.
     */
    public static int[] turned(int w, int h, int degree) {
        boolean side = degree % 180 != 0;
        int tw = side ? h : w;
        MSize size = new MSize(w, h);
        int[] map = new int[w * h];
        for (int p = 0; p < map.length; p++) {
            Point from = ArcUtils.rotatePoint(new Point(p % tw, p / tw), degree, size);
            map[p] = from.y * w + from.x;
        }
        return map;
    }

    /** A fresh mutable ARGB_8888 bitmap holding w x h ARGB pixels. */
    public static Bitmap bitmap(int[] argb, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(argb, 0, w, 0, 0, w, h);
        return b;
    }

    /** NV21 (full-range BT.601: Y plane, then V,U pairs for each 2x2 block) to opaque ARGB pixels. */
    public static int[] toArgb(byte[] nv21, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = chroma(w, h, x, y);
                int l = nv21[y * w + x] & 0xFF, v = (nv21[c] & 0xFF) - 128, u = (nv21[c + 1] & 0xFF) - 128;
                int r = l + (1436 * v >> 10), g = l - (352 * u + 731 * v >> 10), b = l + (1815 * u >> 10);
                out[y * w + x] = 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            }
        }
        return out;
    }

    /** ARGB pixels to NV21 (each 2x2 block takes the chroma of its top-left pixel). */
    public static byte[] toNv21(int[] argb, int w, int h) {
        byte[] out = new byte[w * h + (w + 1) / 2 * ((h + 1) / 2) * 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x], r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
                out[y * w + x] = (byte) clamp(306 * r + 601 * g + 117 * b >> 10);
                if (x % 2 == 0 && y % 2 == 0) {
                    int c = chroma(w, h, x, y);
                    out[c] = (byte) clamp((512 * r - 429 * g - 83 * b >> 10) + 128);
                    out[c + 1] = (byte) clamp((-173 * r - 339 * g + 512 * b >> 10) + 128);
                }
            }
        }
        return out;
    }

    /** Index of the V,U pair of pixel (x, y) in a w x h NV21 frame. */
    private static int chroma(int w, int h, int x, int y) {
        return w * h + (y / 2 * ((w + 1) / 2) + x / 2) * 2;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}
