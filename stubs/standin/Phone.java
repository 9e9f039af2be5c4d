/*
 * Stands in for the phone a person holds: the start command. It puts the burst file into the
 * phone's camera folder, opens the menu (or a mode) as the camera or the gallery does, carries out
 * the steps it is given and prints what a person would see after each one. Run from the project
 * root (see the README):
 *   mvn -q test -Dtest=Phone -Dburst=burst.jpg [-Dopen=Main|BestPhoto|BestFace|Eraser|Drama|PicMotion]
 *       [-Dfrom=gallery|camera] [-Dpermission=allow|deny|never] [-Dfolder=DCIM/Camera] [-Dsteps="tap best_photo_img_layout; wait 500; shot /tmp/screen.png"]
 * The app's log goes to target/phone.log. Steps, separated by ';' or new lines: tap <id-name> | tap <x> <y> | longpress <id-name> | longpress <x> <y> |
 * doubletap <x> <y> | drag <x1> <y1> <x2> <y2> | pinch <x> <y> <d1> <d2> | rotate | unmount | back | home | wait <ms> | shot <file.png>
 */
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized screen
public class Phone {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // What the app writes to the log goes to the phone's log, not to the screen.
        System.setErr(new PrintStream(new FileOutputStream("target/phone.log"), true));
        ShadowLog.stream = System.err;
        File burst = new File(System.getProperty("burst", "burst.jpg")).getAbsoluteFile();
        Class<? extends Activity> open = (Class<? extends Activity>) Class.forName(
                "com.arcsoft.magicshotstudio." + System.getProperty("open", "Main"));
        boolean fromGallery = !"camera".equals(System.getProperty("from", "gallery"));
        String installed = Device.install(burst, System.getProperty("folder", "DCIM/Camera"));
        Device device = Device.launch(open, Device.intent(open, installed, fromGallery),
                System.getProperty("permission", "allow"));
        System.out.println("== opened " + open.getSimpleName() + " from the " + (fromGallery ? "gallery" : "camera")
                + " on " + burst);
        System.out.println(device.describe());
        for (String step : System.getProperty("steps", "").split("[;\n]")) {
            String[] a = step.trim().split("\\s+");
            if (a[0].isEmpty()) {
                continue;
            }
            switch (a[0]) {
                case "tap":
                    if (a.length == 3) {
                        device.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    } else {
                        device.tap(a[1]);
                    }
                    break;
                case "doubletap":
                    device.doubleTap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    break;
                case "longpress":
                    if (a.length == 3) {
                        device.longPress(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    } else {
                        device.longPress(a[1]);
                    }
                    break;
                case "drag":
                    device.drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                            Integer.parseInt(a[4]));
                    break;
                case "pinch":
                    device.pinch(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                            Integer.parseInt(a[4]));
                    break;
                case "rotate":
                    device.rotate();
                    break;
                case "unmount":
                    device.unmount(new File(installed).getParent());
                    break;
                case "back":
                    device.back();
                    break;
                case "home":
                    device.home();
                    break;
                case "wait":
                    device.run(Long.parseLong(a[1]));
                    device.settle();
                    break;
                case "shot":
                    device.shot(new File(a[1]).getAbsoluteFile());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            System.out.println("== " + step.trim());
            System.out.println(device.describe());
        }
    }
}
