// Stands in for the camera's burst mode: writes the burst ("SEF") file that the SEFManager and ReadEngine
// stand-ins read, from N same-size JPEG files. JDK only, so it runs from the project root with
//   java stubs/standin/MakeBurst.java [options] out.jpg f1.jpg f2.jpg ...
// Options: --off <mode> (repeatable; the mode's enable flag is 0, the others 1), --unsupported,
//   --best <mode>=<frame>, --select <mode>=<frame>,<frame>,...   (<mode>: 1..5 or bestphoto, bestface, eraser,
//   drama, motion). A plain JPEG is a non-burst file.
//
// The burst file (big-endian ints):
//   [frame 0 as a JPEG][JPEG entries 1..N-1][info entry][directory: per entry int type, int offset, int length]
//   [int count]["SEFT"]
// count = N + 1. Entries 0..N-1 are the frames, type 1 (entry 0 is the JPEG the file starts with, so an image viewer
// shows frame 0). Entry N is type 2096, the info entry: UTF-8 key=value lines
//   enable=1,1,1,1,1           flags of modes 1..5 (bestphoto, bestface, eraser, drama, motion)
//   select.<mode>=0,1,2,3,4    the frames that mode decodes when the camera opens it directly
//   best.<mode>=2              that mode's best frame
//   unsupported=1              the burst is marked unsupported
// Missing keys take defaults from the file: a mode is on when N is at least 2,2,5,3,3 (modes 1..5), every frame
// is selected, best = N / 2, supported.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeBurst {

    private static final List<String> MODES = Arrays.asList("bestphoto", "bestface", "eraser", "drama", "motion");

    public static void main(String[] args) throws IOException {
        List<String> files = new ArrayList<>();
        StringBuilder info = new StringBuilder();
        int[] enable = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--unsupported")) {
                info.append("unsupported=1\n");
            } else if (a.equals("--off")) {
                enable = enable == null ? new int[] {1, 1, 1, 1, 1} : enable;
                enable[mode(args[++i]) - 1] = 0;
            } else if (a.equals("--best") || a.equals("--select")) {
                String[] kv = args[++i].split("=", 2);
                info.append(a.substring(2)).append('.').append(mode(kv[0])).append('=').append(kv[1]).append('\n');
            } else if (a.startsWith("--")) {
                throw new IllegalArgumentException("unknown option " + a);
            } else {
                files.add(a);
            }
        }
        if (files.size() < 2) {
            System.err.println("usage: java stubs/standin/MakeBurst.java [--off mode] [--unsupported]"
                    + " [--best mode=i] [--select mode=i,j,...] out.jpg f1.jpg f2.jpg ...");
            System.exit(2);
        }
        if (enable != null) {
            info.append("enable=").append(Arrays.toString(enable).replaceAll("[\\[\\] ]", "")).append('\n');
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream dir = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(dir);
        String size = null;
        for (String f : files.subList(1, files.size())) {
            byte[] b = Files.readAllBytes(new File(f).toPath());
            BufferedImage im = b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8
                    ? ImageIO.read(new ByteArrayInputStream(b)) : null;
            String s = im == null ? null : im.getWidth() + "x" + im.getHeight();
            if (s == null || size != null && !size.equals(s)) {
                throw new IllegalArgumentException(f + ": not a JPEG" + (size == null ? "" : " of " + size));
            }
            size = s;
            entry(body, d, 1, b);
        }
        entry(body, d, 2096, info.toString().getBytes(StandardCharsets.UTF_8));
        d.writeInt(files.size());
        try (FileOutputStream out = new FileOutputStream(files.get(0))) {
            body.writeTo(out);
            dir.writeTo(out);
            out.write("SEFT".getBytes(StandardCharsets.US_ASCII));
        }
        System.out.println(files.get(0) + ": " + (files.size() - 1) + " frames of " + size + ", info:\n" + info);
    }

    /** Appends one entry's bytes to the body and its (type, offset, length) to the directory. */
    private static void entry(ByteArrayOutputStream body, DataOutputStream dir, int type, byte[] b)
            throws IOException {
        dir.writeInt(type);
        dir.writeInt(body.size());
        dir.writeInt(b.length);
        body.write(b);
    }

    /** A mode number 1..5 from its number or name. */
    private static int mode(String m) {
        int i = MODES.indexOf(m.toLowerCase());
        int n = i >= 0 ? i + 1 : Integer.parseInt(m);
        if (n < 1 || n > 5) {
            throw new IllegalArgumentException("mode " + m);
        }
        return n;
    }
}
