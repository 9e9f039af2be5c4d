/*
 * Robolectric tests of the PicMotion mode on generated bursts, driven through standin.Device as a
 * person would use it. Each test opens the mode from the camera or from the menu, waits for the
 * engine's result, then edits with the object and blur tools, undoes, zooms, pans, hides the bars,
 * saves or leaves. Pixel checks read either the bitmap PicImageView holds or a fresh drawing of a
 * view, and test for red at the known square positions: x 140 is shot 2's square, x 30 shot 0's
 * and x 195 shot 3's. Screen taps use y = 115 + picture row, so y 165 hits row 50, the middle of
 * the squares.
 */
package com.arcsoft.magicshotstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;
import com.arcsoft.magicshotstudio.ui.picmotion.PicImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import standin.Device;
import standin.Frames;

/**
 * Bursts of five 320x240 shots with a red square moving right along y 30..70 (shot i at x 10+55i..50+55i).
 * The picture is shown at 1:1 with its top at y 115 of the 320x470 screen; shot 2 is the best.
 */
@RunWith(RobolectricTestRunner.class)
public class PicMotionTest {

    /** Opens the burst in Panning shot, from the gallery's menu or directly as the camera does. */
    private static Device open(boolean fromMenu, int movers) throws IOException {
        // movers goes to Bursts.make. The tests use 1 for a burst with the red square and 0 for
        // one the mode refuses for lack of a moving object.
        String burst = Bursts.make(5, movers);
        if (!fromMenu) {
            return Device.launch(PicMotion.class, Device.intent(PicMotion.class, burst, false));
        }
        // From the menu, the burst opens in Main first and the pic_motion button then starts
        // PicMotion on top of it, so Main stays behind in the stack.
        Device phone = Device.launch(Main.class, Device.intent(Main.class, burst, true));
        phone.tap("pic_motion_img_layout");
        return phone;
    }

    /** Enters a mode of the bottom bar and closes its first-use help; returns the help's text. */
    private static String enter(Device phone, String mode) {
        phone.tap(mode);
        // The help text is read before help_ok closes the help, because Device.find only returns
        // views that are shown.
        String help = ((TextView) phone.find("help_text")).getText().toString();
        phone.tap("help_ok_layout");
        return help;
    }

    /** A copy of the picture the engine made, as shown. */
    private static Bitmap picture(Device phone) {
        // Bitmap.copy makes a new bitmap, so later edits to the view's bitmap cannot change a
        // result a test already holds.
        return ((PicImageView) phone.find("imageview")).getCurrentBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** A frame of the view as drawn on the screen. */
    private static Bitmap look(View view) {
        // Drawing the view into a new bitmap gives what the screen shows, with zoom and pan
        // applied. picture, by contrast, gives the engine's bitmap at 1:1.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    private static boolean red(int c) {
        // Red means a red channel above 200 and a green channel below 80; blue is not checked. For
        // example, 0xFFFF0000 has red 255 and green 0 and counts, while white 0xFFFFFFFF fails on
        // green.
        return (c >> 16 & 0xFF) > 200 && (c >> 8 & 0xFF) < 80;
    }

    /** The blue of the picture's pixel at x 100, y. */
    private static int blue(Bitmap b, int y) {
        // Keeps only the low byte of the ARGB colour, the blue channel, from 0 to 255.
        return b.getPixel(100, y) & 0xFF;
    }

    /** How many pixels of b are red, or when opaque is true, not transparent. */
    private static int count(Bitmap b, boolean opaque) {
        int n = 0;
        for (int c : Frames.pixels(b)) {
            // c >>> 24 is the alpha byte, 0 to 255, so with opaque true any pixel that is not
            // fully transparent counts.
            n += (opaque ? c >>> 24 != 0 : red(c)) ? 1 : 0;
        }
        return n;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void tapOn(Device phone, View view) {
        // getLocationInWindow gives the view's top left corner in its window, and half its size is
        // added to tap its centre. This reaches views such as strip frames that have no id of
        // their own.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        phone.tap(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }


    @Test
    public void afterTheProgressTheMovingObjectStandsSharpOverTheStillBackground() throws Exception {
        Device phone = open(false, 1);

        // The latest dialog is the progress dialog. Its bar must have reached 100, and it must be
        // closed once launch has settled.
        WaitingProgressDialog progress = (WaitingProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressbar)).getProgress());
        assertFalse(progress.isShowing());
        Bitmap result = picture(phone);
        // Shot 2 is the best shot, so its square at x 140 is red in the result, while shot 0's
        // square at x 30 is not.
        assertTrue(red(result.getPixel(140, 50)));
        assertFalse(red(result.getPixel(30, 50)));
        assertTrue(phone.find("picmotion_obiect_img_layout").isShown());
    }

    @Test
    public void aBurstWithoutMovingObjectSaysSoAndClosesTheMode() throws Exception {
        // A burst made without a moving square closes the mode at once and leaves the
        // detection-failure toast.
        assertNull(open(false, 0).foreground());
        assertEquals(text(R.string.modified_pop_up_fail_to_detection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheMotionFlagOffTheNoMovingObjectDialogSavesAndFinishesOnOk() throws Exception {
        // Launched without the open helper so the "--off" motion flag can be passed. With that
        // flag the mode shows the no-moving-object dialog instead of closing.
        Device phone = Device.launch(PicMotion.class,
                Device.intent(PicMotion.class, Bursts.make(5, 1, "--off", "motion"), false));
        assertEquals(text(R.string.common_no_moving_object),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        phone.tap("button1");
        assertNull(phone.foreground());
        // OK saves the picture before finishing, so the first media store entry points at a file
        // with content.
        assertTrue(new File(Device.gallery().get(0)).length() > 0);
    }

    @Test
    public void objectModeHelpsOnceAndTheShotPickedGivesTheSharpObject() throws Exception {
        Device phone = open(true, 1);

        // The object help shows the first time the mode is entered. After DONE, entering again
        // must show no dialog at all.
        assertEquals(text(R.string.help_picmotion2), enter(phone, "picmotion_obiect_img_layout"));
        ViewGroup strip = (ViewGroup) phone.find("frameviewP");
        // The strip holds one frame per shot, five here. Tapping frame 0 puts shot 0's square at x
        // 30 in place of shot 2's.
        assertEquals(5, strip.getChildCount());
        tapOn(phone, strip.getChildAt(0));
        Bitmap result = picture(phone);
        assertTrue(red(result.getPixel(30, 50)));
        assertFalse(red(result.getPixel(140, 50)));

        phone.tap("DONE_LAYOUT");
        phone.tap("picmotion_obiect_img_layout");
        assertNull(phone.dialog());
    }

    @Test
    public void removeAndRestoreStrokesEditTheObjectAndUndoRedoReplayThem() throws Exception {
        Device phone = open(false, 1);
        enter(phone, "picmotion_obiect_img_layout");

        // The drag along y 165 runs over row 50 from x 60 to x 200, crossing shot 2's square at x
        // 120 to 160. The eraser removes the square, and the restore brush then brings it back.
        phone.tap("PICMOTION_BRUSH_ERASER_LAYOUT");
        phone.drag(60, 165, 200, 165);
        assertFalse(red(picture(phone).getPixel(140, 50)));
        phone.tap("PICMOTION_RESTORE_LAYOUT");
        phone.drag(60, 165, 200, 165);
        assertTrue(red(picture(phone).getPixel(140, 50)));
        phone.tap("UNDO_LAYOUT");
        assertFalse(red(picture(phone).getPixel(140, 50)));
        phone.run(500);
        phone.tap("REDO_LAYOUT");
        assertTrue(red(picture(phone).getPixel(140, 50)));
    }

    @Test
    public void blurModeHelpsThenTheDialTurnsTheSmearAndADragAcrossSetsItsStrength() throws Exception {
        Device phone = open(true, 1);
        // The result before any blur edit, kept to compare against the smeared ones.
        Bitmap auto = picture(phone);

        assertEquals(text(R.string.help_picmotion3), enter(phone, "picmotion_motion_blur_img_layout"));
        int[] dial = new int[2];
        phone.find("progress_bar").getLocationInWindow(dial);
        phone.drag(dial[0] + 130, dial[1] + 70, dial[0] + 70, dial[1] + 10); // the cursor from the ring's right to its top
        assertEquals("270", ((TextView) phone.find("PICMOTION_ANGLE_NUMBER")).getText().toString());
        Bitmap upright = picture(phone); // smeared up and down: the sky just above the grass takes its green
        // The smear must lower the blue at row 175 by more than 20, while row 168 may move by at
        // most 2, so only the band right above the grass changes.
        assertTrue(blue(auto, 175) - blue(upright, 175) > 20);
        assertEquals(blue(auto, 168), blue(upright, 168), 2);

        // The drag from x 60 to x 210 sets the strength, which both the bar and its label must
        // show as 70. At that strength the smear reaches row 168 too.
        phone.drag(60, 300, 210, 300);
        Activity screen = phone.foreground();
        assertEquals(70, ((ProgressBar) screen.findViewById(R.id.picmotion_seek_bar)).getProgress());
        assertEquals("70", ((TextView) screen.findViewById(R.id.picmotion_seek_bar_value)).getText().toString());
        assertTrue(blue(auto, 168) - blue(picture(phone), 168) > 20);
    }

    @Test
    public void doneKeepsTheEditAndCancelBringsBackTheResultBeforeIt() throws Exception {
        Device phone = open(false, 1);
        enter(phone, "picmotion_obiect_img_layout");
        // Frame 0 is picked and kept with DONE, so shot 0's square at x 30 becomes the new result.
        tapOn(phone, ((ViewGroup) phone.find("frameviewP")).getChildAt(0));
        phone.tap("DONE_LAYOUT");
        assertTrue(red(picture(phone).getPixel(30, 50)));

        phone.tap("picmotion_obiect_img_layout");
        // Frame 3 moves the square to x 195 during the edit. CANCEL must bring back the result
        // kept by DONE, not the result from launch.
        tapOn(phone, ((ViewGroup) phone.find("frameviewP")).getChildAt(3));
        assertTrue(red(picture(phone).getPixel(195, 50)));
        phone.tap("CANCEL_LAYOUT");
        assertTrue(red(picture(phone).getPixel(30, 50)));
        assertFalse(red(picture(phone).getPixel(195, 50)));
    }

    @Test
    public void thePictureZoomsWithTwoFingersOrADoubleTapAndPans() throws Exception {
        Device phone = open(true, 1);
        View image = phone.find("imageview");
        // square is the number of red pixels drawn at 1:1, roughly the area of one square.
        int square = count(look(image), false);

        // The fingers spread from 40 to 120 pixels apart about shot 2's square. More than four
        // times the red area means each side grew to more than twice its length.
        phone.pinch(140, 165, 40, 120);
        assertTrue(count(look(image), false) > 4 * square);
        // The first double tap returns the picture to its fitted size, within a tenth of the red
        // count. The second double tap zooms in again.
        phone.doubleTap(140, 165);
        assertEquals(square, count(look(image), false), square / 10);
        phone.doubleTap(140, 165);
        Bitmap zoomed = look(image);
        assertTrue(count(zoomed, false) > 4 * square);
        phone.drag(100, 235, 200, 235);
        // The pan only has to change the drawn picture, in whatever direction it moves.
        assertFalse(zoomed.sameAs(look(image)));
    }

    @Test
    public void pulledPastItsEdgeTheZoomedPictureGlows() throws Exception {
        Device phone = open(false, 1);
        // Zoomed in first, so that the picture can be pulled past its edge.
        phone.doubleTap(140, 165);
        View image = phone.find("imageview");
        View glow = phone.find("over_scroll");
        assertEquals(0, count(look(glow), true));

        long down = SystemClock.uptimeMillis(); // a finger held after dragging the picture right
        image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 235, 0));
        // The move goes 300 pixels to the right, past the left edge of the zoomed picture. No
        // ACTION_UP is sent, so the finger is still down when the glow is read.
        image.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 310, 235, 0));
        // The image is drawn once, as the screen's next frame would do, before the glow view is
        // drawn and counted.
        look(image);
        assertNotEquals(0, count(look(glow), true));
    }

    @Test
    public void aTapTogglesTheBarsAndTheArrowTheStrip() throws Exception {
        Device phone = open(false, 1);
        View bar = phone.find("actionbar_Relativelayout");

        // A tap at the picture's centre (row 120) slides the action bar up by its own height, out
        // of view. A second tap brings it back to 0.
        phone.tap(160, 235);
        assertEquals(-bar.getHeight(), bar.getTranslationY(), 0);
        phone.tap(160, 235);
        assertEquals(0, bar.getTranslationY(), 0);

        enter(phone, "picmotion_obiect_img_layout");
        View strip = phone.find("frame_lineraLayout");
        // down_arrows slides the frame strip down by its own height, hiding it below the screen. A
        // second tap brings it back.
        phone.tap("down_arrows_layout");
        assertEquals(strip.getHeight(), strip.getTranslationY(), 0);
        phone.tap("down_arrows_layout");
        assertEquals(0, strip.getTranslationY(), 0);
    }

    @Test
    public void fromTheCameraSaveWritesTheResultAndHandsItBack() throws Exception {
        Device phone = open(false, 1);
        Activity mode = phone.foreground();
        Bitmap result = picture(phone);
        // The save folder is read from MagicShotService before saving, to check that the saved
        // file lands in that folder.
        String folder = new File(MagicShotService.getSingleInstance().getPicMotionSavePath()).getParent();

        phone.tap("save_layout");
        phone.tap("button1"); // keep the burst
        assertNull(phone.foreground());
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
        // The saved path comes back as the first EXTRA_STREAM entry of the result intent. The file
        // must be in the media store and decode at the result's width, with shot 2's square still
        // red.
        String saved = shadowOf(mode).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(folder, new File(saved).getParent());
        assertTrue(Device.gallery().contains(saved));
        Bitmap jpeg = BitmapFactory.decodeFile(saved);
        assertTrue(red(jpeg.getPixel(140, 50)));
        assertEquals(result.getWidth(), jpeg.getWidth());
    }

    @Test
    public void fromTheGallerySaveStaysAndTurnsIntoShare() throws Exception {
        Device phone = open(true, 1);

        phone.tap("save_layout");
        // After the first save, the button's description turns into the share text, and exactly
        // one picture is in the gallery.
        assertEquals(text(R.string.text_share_via), phone.find("save_layout").getContentDescription());
        assertEquals(1, Device.gallery().size());
        // describe() clears the events gathered so far, so the next describe() shows only what the
        // second tap did.
        phone.describe();
        phone.tap("save_layout");
        assertTrue(phone.describe().contains("share chooser: " + Intent.ACTION_SEND + " image/jpeg"));
    }

    @Test
    public void leavingWithAnUnsavedEditAsksFirst() throws Exception {
        Device phone = open(true, 1);
        enter(phone, "picmotion_motion_blur_img_layout");
        // The blur strength is changed and kept with DONE but never saved, so back must ask before
        // leaving.
        phone.drag(60, 300, 210, 300);
        phone.tap("DONE_LAYOUT");

        phone.back();
        assertTrue(phone.describe().contains(text(R.string.save_changes_popup_header)));
        phone.tap("button2"); // discard
        // Discarding returns to the menu behind the mode without writing any picture.
        assertTrue(phone.foreground() instanceof Main);
        assertTrue(Device.gallery().isEmpty());
    }

    @Test
    public void theHomeKeySavesAndClosesWhenTheCameraOpenedIt() throws Exception {
        Device phone = open(false, 1);

        // When the camera opened the mode, the home key saves the result to the gallery and closes
        // the app.
        phone.home();
        assertNull(phone.foreground());
        assertEquals(1, Device.gallery().size());
    }
}
