/*
 * Robolectric tests that drive Drama, either directly or through Main's menu, on bursts from
 * Bursts.make. They judge it by the pixels of the composite and of saved JPEGs, by the tick state
 * of the strip's rows, and by dialogs, toasts and the activity result. The helpers turn shot
 * indices and picture coordinates into window taps and strokes. They also wait out the 400 ms
 * guards on the strip and on undo/redo, so that each consecutive tap counts.
 */
package com.arcsoft.magicshotstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;
import com.arcsoft.magicshotstudio.ui.drama.FrameListView;
import com.arcsoft.magicshotstudio.ui.drama.PicImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Device;

/** Drama on bursts of 3 shots of 320x240, a red square moving right (x = 10, 65, 120; y = 30; 40 wide). */
@RunWith(RobolectricTestRunner.class)
public class DramaTest {

    /** Drama opened directly by the camera or the gallery, its help closed. */
    private static Device open(boolean fromGallery) throws Exception {
        // fromGallery is passed to Device.intent; the tests below show it changes what save and
        // leaving do.
        Device phone = Device.launch(Drama.class, Device.intent(Drama.class, Bursts.make(3, 1), fromGallery));
        phone.tap("help_ok_layout");
        return phone;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Whether the picture on screen shows shot i's red square. */
    private static boolean shows(Device phone, int i) {
        // Reads mResultBitmap in picture pixels, not screen pixels. (30 + 55i, 50) is the centre
        // of shot i's square, e.g. (85, 50) for shot 1, so a strongly red, weakly green pixel
        // there means that square is in the composite.
        int p = ((PicImageView) phone.find("imageview")).mResultBitmap.getPixel(30 + 55 * i, 50);
        return Color.red(p) > 200 && Color.green(p) < 80;
    }

    /** A tap on row i of the strip, then a pause longer than the strip's 400 ms guard. */
    private static void tapShot(Device phone, int i) {
        // The row is tapped at its centre in window coordinates, so this works wherever the strip
        // has laid the row out.
        View row = ((ViewGroup) phone.find("frameviewP")).getChildAt(i);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        phone.tap(at[0] + row.getWidth() / 2, at[1] + row.getHeight() / 2);
        phone.run(400);
    }

    private static boolean ticked(Device phone, int i) {
        return ((CheckBox) ((ViewGroup) phone.find("frameviewP")).getChildAt(i).findViewById(R.id.check_box)).isChecked();
    }

    /** A finger drawn along picture row y from x1 to x2 (picture pixels). */
    private static void stroke(Device phone, int y, int x1, int x2) {
        PicImageView view = (PicImageView) phone.find("imageview");
        Rect r = view.getRectForBounceView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // s scales picture pixels to screen pixels from the shown rect's width. For example, a
        // rect 640 wide gives s = 2, so picture x 60 lands 120 px right of the rect's left edge.
        float s = r.width() / 320f;
        int top = at[1] + r.top + (int) (y * s);
        phone.drag(at[0] + r.left + (int) (x1 * s), top, at[0] + r.left + (int) (x2 * s), top);
    }

    /** The tool button tapped, a pause past the 400 ms guard of undo and redo. */
    private static void tool(Device phone, String id) {
        phone.tap(id);
        phone.run(400);
    }


    @Test
    public void fromTheMenuDramaShowsTheCompositeOfTheTickedShotsAndItsHelpOnlyTheFirstTime() throws Exception {
        // The same burst path is reused at the end to relaunch Drama.
        String burst = Bursts.make(3, 1);
        Device phone = Device.launch(Main.class, Device.intent(Main.class, burst, false));
        phone.tap("drama_shot_img_layout");

        // The progress dialog must have been shown while the composite was built and be closed by
        // now.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof WaitingProgressDialog && !d.isShowing()));
        assertTrue(phone.find("help_ok_layout").isShown());
        phone.tap("help_ok_layout");
        assertEquals(3, ((ViewGroup) phone.find("frameviewP")).getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(ticked(phone, i));
            assertTrue(shows(phone, i));
        }
        // A second launch on the same burst shows no dialog, so the help was remembered.
        assertNull(Device.launch(Drama.class, Device.intent(Drama.class, burst, false)).dialog());
    }

    @Test
    public void untickingAShotRebuildsTheCompositeAndEditNeedsATickedShot() throws Exception {
        Device phone = open(false);

        tapShot(phone, 0);
        assertFalse(ticked(phone, 0));
        assertFalse(shows(phone, 0));
        assertTrue(shows(phone, 1));
        tapShot(phone, 1);
        tapShot(phone, 2);
        // With no shot ticked, edit is disabled. A tap on its layout leaves the save button
        // showing, so edit mode did not open. Ticking shot 2 again re-enables edit.
        assertFalse(phone.find("edit_imageview").isEnabled());
        phone.tap("edit_layout");
        assertTrue(phone.find("save_layout").isShown());
        tapShot(phone, 2);
        assertTrue(shows(phone, 2));
        assertTrue(phone.find("edit_imageview").isEnabled());
    }

    @Test
    public void twoTapsOnAShotWithin400MillisecondsCountOnce() throws Exception {
        Device phone = open(false);
        FrameListView strip = (FrameListView) phone.find("frameviewP");

        // Both clicks are dispatched with no pause between them, so they fall inside the 400 ms
        // guard. Only the first one toggles, which leaves shot 1 unticked.
        strip.performItemClick(strip.getChildAt(1), 1, 1);
        strip.performItemClick(strip.getChildAt(1), 1, 1);
        phone.settle();
        assertFalse(ticked(phone, 1));
        assertFalse(shows(phone, 1));
    }

    @Test
    public void theArrowSlidesTheStripAndATapOnThePictureTheBars() throws Exception {
        Device phone = open(true);
        View bars = phone.find("actionbar_Relativelayout");
        View strip = phone.find("frame_lineraLayout");

        // A tap on the picture moves the bars up and the strip down. A second tap puts both back
        // at zero translation.
        phone.tap("imageview");
        assertTrue(bars.getTranslationY() < 0 && strip.getTranslationY() > 0);
        phone.tap("imageview");
        assertTrue(bars.getTranslationY() == 0 && strip.getTranslationY() == 0);
        // In edit mode, the arrow alone slides the strip out and back.
        phone.tap("edit_layout");
        phone.tap("down_arrows_layout");
        assertTrue(strip.getTranslationY() > 0);
        phone.tap("down_arrows_layout");
        assertEquals(0, strip.getTranslationY(), 0);
    }

    @Test
    public void pinchZoomsADragPansToTheEdgeWhichGlowsAndDoubleTapsZoomOutAndIn() throws Exception {
        Device phone = open(true);
        PicImageView picture = (PicImageView) phone.find("imageview");
        Rect whole = new Rect(picture.getRectForBounceView());

        phone.pinch(160, 235, 60, 120);
        assertTrue(picture.getRectForBounceView().height() > whole.height());
        View root = picture.getRootView();
        long down = SystemClock.uptimeMillis();
        // Raw events are used instead of phone.drag. The finger goes down at x 100 and moves right
        // in 20 px steps to 300, 20 ms apart. The glow is checked before ACTION_UP, while the
        // zoomed picture is still held against its left edge.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 235, 0));
        for (int x = 120; x <= 300; x += 20) {
            phone.run(20);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 235, 0));
        }
        phone.run(50);
        View glow = phone.find("over_scroll");
        Bitmap seen = Bitmap.createBitmap(glow.getWidth(), glow.getHeight(), Bitmap.Config.ARGB_8888);
        glow.draw(new Canvas(seen));
        assertNotEquals(0, Color.alpha(seen.getPixel(2, 235)));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 300, 235, 0));
        phone.settle();

        // The first double tap returns exactly to the whole-picture rect; the second zooms in
        // again.
        phone.doubleTap(160, 235);
        assertEquals(whole, picture.getRectForBounceView());
        phone.doubleTap(160, 235);
        assertTrue(picture.getRectForBounceView().height() > whole.height());
    }

    @Test
    public void restoreAndRemoveStrokesUndoRedoThenDoneKeepsTheEditedShot() throws Exception {
        Device phone = open(true);
        phone.tap("edit_layout");
        tapShot(phone, 0);

        // With shot 0 tapped, a stroke along row 50 from x 60 to 110 covers shot 1's square (x 65
        // to 105), and the composite stops showing it.
        stroke(phone, 50, 60, 110);
        assertFalse(shows(phone, 1));
        tool(phone, "UNDO_LAYOUT");
        assertTrue(shows(phone, 1));
        tool(phone, "REDO_LAYOUT");
        assertFalse(shows(phone, 1));
        // After switching to the eraser, a stroke from x 0 to 110 removes shot 0's square (x 10 to
        // 50) and brings shot 1's square back over the earlier stroke.
        tool(phone, "DRAMA_BRUSH_ERASER_LAYOUT");
        stroke(phone, 50, 0, 110);
        assertFalse(shows(phone, 0));
        assertTrue(shows(phone, 1));
        // Done leaves edit mode and keeps the edit: shot 0 stays gone and shots 1 and 2 are shown.
        phone.tap("DONE_LAYOUT");
        assertTrue(phone.find("save_layout").isShown());
        assertFalse(shows(phone, 0));
        assertTrue(shows(phone, 1) && shows(phone, 2));
    }

    @Test
    public void cancelGivesBackTheCompositeBeforeTheEdit() throws Exception {
        Device phone = open(false);
        phone.tap("edit_layout");
        tapShot(phone, 0);
        tool(phone, "DRAMA_BRUSH_ERASER_LAYOUT");
        stroke(phone, 50, 0, 60);
        assertFalse(shows(phone, 0));

        // Cancel drops the eraser stroke, so shot 0's square is back.
        phone.tap("CANCEL_LAYOUT");
        assertTrue(phone.find("save_layout").isShown());
        assertTrue(shows(phone, 0));
    }

    @Test
    public void saveWritesTheCompositeAsAJpegInTheMediaStoreAndTheResult() throws Exception {
        Device phone = open(false);
        Activity drama = phone.foreground();
        tapShot(phone, 0);

        phone.tap("save_layout");
        // Confirming finishes Drama. Its result lists the saved paths, which must equal the
        // gallery's.
        phone.tap("button1");
        assertNull(phone.foreground());
        assertEquals(Activity.RESULT_OK, shadowOf(drama).getResultCode());
        List<String> paths = shadowOf(drama).getResultIntent().getStringArrayListExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals(Device.gallery(), paths);
        Bitmap jpeg = BitmapFactory.decodeFile(paths.get(0));
        // (30, 50) is the centre of unticked shot 0's square and (85, 50) is the centre of shot
        // 1's, in the saved 320x240 picture.
        assertTrue(Color.red(jpeg.getPixel(30, 50)) < 200);
        assertTrue(Color.red(jpeg.getPixel(85, 50)) > 200);
    }

    @Test
    public void fromTheGallerySaveStaysAndThenShares() throws Exception {
        Device phone = open(true);

        // Opened from the gallery, save writes one picture but keeps Drama open and turns the
        // button into share.
        phone.tap("save_layout");
        assertEquals(1, Device.gallery().size());
        assertEquals(text(R.string.text_share_via), phone.find("save_layout").getContentDescription());
        phone.describe();
        phone.tap("save_layout");
        assertTrue(phone.describe().contains("share chooser: android.intent.action.SEND image/jpeg"));
    }

    @Test
    public void withTheDramaFlagOffTheNoMovingObjectDialogSavesAndFinishesOnOk() throws Exception {
        // The "--off", "drama" options go to MakeBurst, and with them Drama opens straight into
        // the no-moving-object dialog. Its positive button then saves a non-empty file and closes
        // Drama.
        Device phone = Device.launch(Drama.class, Device.intent(Drama.class, Bursts.make(3, 1, "--off", "drama"), false));
        assertEquals(text(R.string.common_no_moving_object),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        phone.tap("button1");
        assertNull(phone.foreground());
        assertTrue(new java.io.File(Device.gallery().get(0)).length() > 0);
    }

    @Test
    public void fromTheMenuABurstWithoutMovingObjectSaysSoAndClosesTheMode() throws Exception {
        // With zero movers, Main stays in front and reports the failed detection in a toast.
        Device phone = Device.launch(Main.class, Device.intent(Main.class, Bursts.make(3, 0), true));
        phone.tap("drama_shot_img_layout");

        assertTrue(phone.foreground() instanceof Main);
        assertEquals(text(R.string.modified_pop_up_fail_to_detection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithUnsavedEditsAsksFirstAndDiscardLeavesWithoutSaving() throws Exception {
        Device phone = open(true);
        tapShot(phone, 0);

        // Back with shot 0 unticked asks about saving. The negative button leaves and writes
        // nothing to the gallery.
        phone.back();
        assertEquals(text(R.string.save_changes_popup_header),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        phone.tap("button2");
        assertNull(phone.foreground());
        assertTrue(Device.gallery().isEmpty());
    }

    @Test
    public void theHomeKeySavesAndFinishesWhenOpenedFromTheCamera() throws Exception {
        Device phone = open(false);
        tapShot(phone, 0);

        // When Drama was opened from the camera, the home key saves the unsaved edit and also
        // finishes.
        phone.home();
        assertNull(phone.foreground());
        assertEquals(1, Device.gallery().size());
    }
}
