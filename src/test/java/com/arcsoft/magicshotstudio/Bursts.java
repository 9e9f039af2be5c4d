/*
 * Draws burst shots with Android graphics, writes each one as a JPEG into the app cache's shots
 * folder, and passes them to MakeBurst.main. The arguments go in this order: the options, then the
 * output path, then the shot paths. The file MakeBurst writes is handed to Device.install, and the
 * string it returns is what the tests use as the burst. plain writes one blank JPEG and skips the
 * burst step.
 */
package com.arcsoft.magicshotstudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.MakeBurst;

/**
 * Burst files as the camera leaves them: shots of a sky over grass with red squares moving across,
 * one square a moving object (or person), written by the burst maker into the phone's camera folder.
 */
final class Bursts {

    /** A burst of frames shots of 320x240 with movers squares; options go to MakeBurst. */
    static String make(int frames, int movers, String... options) throws IOException {
        // The default top of 30 puts the first square at y 30 to 70, and DramaTest's pixel checks
        // at y 50 depend on that.
        return make(frames, movers, 30, options);
    }

    /** The same, with the first square's top at top. */
    static String make(int frames, int movers, int top, String... options) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shots");
        dir.mkdirs();
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // The output path must come after the options and before the shots. Because the names are
        // fixed, each call overwrites the previous call's shots and burst.jpg.
        args.add(new File(dir, "burst.jpg").getPath());
        Paint paint = new Paint();
        for (int i = 0; i < frames; i++) {
            Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            canvas.drawColor(Color.rgb(135, 206, 235));
            paint.setColor(Color.rgb(46, 139, 87));
            canvas.drawRect(0, 180, 320, 240, paint);
            paint.setColor(Color.RED);
            for (int m = 0; m < movers; m++) {
                // Square m of shot i spans x 10+55i to 50+55i, so three shots give x 10, 65 and
                // 120, and shot 4 of five reaches 230 to 270, still inside 320. With top 30,
                // square 1 sits at y 120, and square 2 sits at y 210, inside the bottom band that
                // starts at 180.
                float x = 10 + 55 * i;
                float y = top + 90 * m;
                canvas.drawRect(x, y, x + 40, y + 40, paint);
            }
            File file = new File(dir, "shot" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            args.add(file.getPath());
        }
        MakeBurst.main(args.toArray(new String[0]));
        return Device.install(new File(dir, "burst.jpg"));
    }

    /** A plain JPEG, not a burst. */
    static String plain() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Device.install(file);
    }
}
