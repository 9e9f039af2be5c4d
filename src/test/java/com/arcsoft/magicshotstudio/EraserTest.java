/*
 * Robolectric tests that drive Eraser, directly or from Main's menu, on five-shot bursts from
 * Bursts.make. They render views to bitmaps and find where red square pixels remain, read the
 * icon's colour at a fixed point, and check the head bar, dialogs and the activity result. OBJECT
 * and ICON follow from the layout in the class comment. edited keeps the activity in mEraser so
 * its result can be read after it finishes.
 */
package com.arcsoft.magicshotstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.time.Duration;

import standin.Device;

/**
 * The screen is 320x470: a 320x240 shot shows at (0, 115), so the first shot's square (10, 30)-(50, 70) shows at
 * (10, 145)-(50, 185), inside its frame, with its minus icon centred on its top right corner.
 */
@RunWith(RobolectricTestRunner.class)
public class EraserTest {

    /**
     * OBJECT is the centre of the first shot's square on screen: (10 + 20, 145 + 20). ICON lies 10
     * px right of and 10 px above the square's top right corner (50, 145), at a point the icon
     * covers.
     */
    private static final int[] OBJECT = {30, 165};
    private static final int[] ICON = {60, 135};

    /** Eraser opened on burst by the gallery or the camera, its first-use help closed. */
    private static Device open(String burst, boolean fromGallery) {
        Device phone = Device.launch(Eraser.class, Device.intent(Eraser.class, burst, fromGallery));
        phone.tap("help_ok_layout");
        return phone;
    }

    /**
     * Set only by edited. Tests read the result from it after the activity has left the
     * foreground.
     */
    private Activity mEraser;

    /** Eraser opened on a one-square burst, the square erased: an edit not saved yet. */
    private Device edited(boolean fromGallery) throws Exception {
        Device phone = open(Bursts.make(5, 1), fromGallery);
        mEraser = phone.foreground();
        phone.tap(OBJECT[0], OBJECT[1]);
        return phone;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** What the view shows now. */
    private static Bitmap drawn(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    /** Where the picture shows the red square: the bounds of its red pixels, empty when there are none. */
    private static Rect square(Device phone) {
        // Scans every pixel and unions one-pixel rects, so the result is the bounding box of all
        // red pixels. new Rect() stays empty when none match.
        Bitmap picture = drawn(phone.find("imageview"));
        Rect square = new Rect();
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                if (isRed(picture.getPixel(x, y))) {
                    square.union(new Rect(x, y, x + 1, y + 1));
                }
            }
        }
        return square;
    }

    private static boolean isRed(int c) {
        // Requiring green and blue under 40 keeps the icon out: its colour (229, 57, 53) has green
        // 57.
        return Color.red(c) > 200 && Color.green(c) < 40 && Color.blue(c) < 40;
    }

    private static boolean isShown(Device phone, int id) {
        // Looks the view up in the current foreground activity, so Eraser must still be open.
        return phone.foreground().findViewById(id).isShown();
    }

    @Test
    public void fromTheMenuEraserShowsProgressThenThePictureWithTheMovingObjectMarked() throws Exception {
        Device phone = Device.launch(Main.class, Device.intent(Main.class, Bursts.make(5, 1), true));
        phone.tap("eraser_img_layout");
        phone.tap("help_ok_layout");

        WaitingProgressDialog progress = null;
        // Keeps the last progress dialog shown. If none was shown, progress stays null and the
        // next line throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog instanceof WaitingProgressDialog ? (WaitingProgressDialog) dialog : progress;
        }
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressbar)).getProgress());
        Rect square = square(phone);
        // The red area must lie within the first shot's square on screen and be more than 30 px
        // wide.
        assertTrue(new Rect(10, 145, 50, 185).contains(square) && square.width() > 30);
        assertEquals(Color.rgb(229, 57, 53), drawn(phone.find("imageview")).getPixel(ICON[0], ICON[1]));
    }

    @Test
    public void whenNothingMovesAHintSaysSoForFiveSeconds() throws Exception {
        Device phone = open(Bursts.make(5, 0), false);
        assertEquals(text(R.string.modified_pop_up_fail_to_detection),
                ((TextView) phone.find("text_view_description_piclear")).getText().toString());

        // The hint is hidden once five seconds of looper time have passed.
        phone.run(5000);
        assertFalse(isShown(phone, R.id.description_piclear));
    }

    @Test
    public void tappingAnObjectErasesItAndTappingAgainRestoresIt() throws Exception {
        Device phone = open(Bursts.make(5, 1), true);
        Rect square = square(phone);

        // The tap erases the square and switches the icon to its erased colour with nothing left
        // queued on the main looper.
        phone.tap(OBJECT[0], OBJECT[1]);
        assertTrue(square(phone).isEmpty());
        assertEquals(Color.rgb(67, 160, 71), drawn(phone.find("imageview")).getPixel(ICON[0], ICON[1]));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Tapping the icon brings back the same red bounds, and neither tap hides the head bar.
        phone.tap(ICON[0], ICON[1]);
        assertEquals(square, square(phone));
        assertTrue(isShown(phone, R.id.common_headbar_layout));
    }

    @Test
    public void anIconMovedInsideTheImageEdgeIsHitWhereItIsDrawn() throws Exception {
        Device phone = open(Bursts.make(5, 1, 0), false);
        phone.rotate();
        // the square shows at (35, 0)-(88, 53): its icon, centred on (88, 0), is drawn moved down to (68, 0)-(108, 40)

        phone.tap(100, 30);
        // (100, 30) lies inside the moved icon but below where a 40 px icon centred on (88, 0)
        // would reach.
        assertTrue(square(phone).isEmpty());
        assertTrue(isShown(phone, R.id.common_headbar_layout));
    }

    @Test
    public void aTapOnNoObjectHidesAndShowsTheHeadBar() throws Exception {
        Device phone = open(Bursts.make(5, 1), false);

        // A tap away from any object toggles the head bar each time.
        phone.tap(200, 300);
        assertFalse(isShown(phone, R.id.common_headbar_layout));
        phone.tap(200, 300);
        assertTrue(isShown(phone, R.id.common_headbar_layout));
    }

    @Test
    public void pinchAndDoubleTapZoomAndADragPans() throws Exception {
        Device phone = open(Bursts.make(5, 1), true);
        Rect square = square(phone);

        phone.pinch(OBJECT[0], OBJECT[1], 40, 120);
        assertTrue(square(phone).width() > 2 * square.width());
        // A double tap on the zoomed picture returns to the fitted bounds. A second double tap
        // zooms so the 40 px square is about 100 px wide, i.e. 2.5 times, within 6 px.
        phone.doubleTap(10, OBJECT[1]);
        assertEquals(square, square(phone));
        phone.doubleTap(10, OBJECT[1]);
        Rect zoomed = square(phone);
        assertEquals(2.5 * 40, zoomed.width(), 6);
        // Dragging left by 100 px must move the square's right edge left by more than 50.
        phone.drag(200, 300, 100, 300);
        assertTrue(square(phone).right < zoomed.right - 50);
    }

    @Test
    public void aPinchOutNearTheOtherEdgeKeepsThePictureFillingTheScreenSideToSide() throws Exception {
        Device phone = open(Bursts.make(5, 1), true);

        phone.pinch(60, 235, 40, 120);
        // The second pinch, near the right edge, must not uncover the left edge: (2, 235) stays
        // off black.
        phone.pinch(260, 235, 80, 40);
        assertNotEquals(Color.BLACK, drawn(phone.find("imageview")).getPixel(2, 235));
    }

    @Test
    public void draggingThePictureAgainstItsEdgeMakesTheEdgeGlow() throws Exception {
        Device phone = open(Bursts.make(5, 1), true);
        phone.doubleTap(OBJECT[0], OBJECT[1]);
        View root = phone.foreground().getWindow().getDecorView();
        assertEquals(0, drawn(phone.find("edgeview")).getPixel(2, 300));

        long down = SystemClock.uptimeMillis();
        // A DOWN at x 100 is followed by MOVEs to 150 and 200, all stamped with the down time.
        // Dragging right on the zoomed picture pushes it against its left edge.
        for (int i = 0; i < 3; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, 100 + 50 * i, 300, 0));
        }
        assertNotEquals(0, drawn(phone.find("edgeview")).getPixel(2, 300));
    }

    @Test
    public void fromTheCameraSaveWritesThePictureWithoutTheErasedObjectThenLeaves() throws Exception {
        Device phone = edited(false);

        phone.tap("save_layout");
        phone.tap("button1"); // keep the burst
        assertNull(phone.foreground());
        assertEquals(Activity.RESULT_OK, shadowOf(mEraser).getResultCode());
        // The saved picture keeps the full 320 width, and (30, 50), shot 0's square centre, is no
        // longer red. The gallery holds only this file.
        String saved = shadowOf(mEraser).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM).get(0);
        Bitmap picture = BitmapFactory.decodeFile(saved);
        assertEquals(320, picture.getWidth());
        assertFalse(isRed(picture.getPixel(30, 50)));
        assertEquals(Arrays.asList(saved), Device.gallery());
    }

    @Test
    public void fromTheGallerySaveTurnsIntoShare() throws Exception {
        Device phone = open(Bursts.make(5, 1), true);

        phone.tap("save_layout");
        assertEquals(text(R.string.text_share_via), ((TextView) phone.find("textview_save")).getText().toString());
        phone.describe();
        phone.tap("save_layout");
        assertTrue(phone.describe().contains("share chooser: android.intent.action.SEND image/jpeg"
                + " {android.intent.extra.STREAM=content://media/"));
    }

    @Test
    public void leavingWithUnsavedEditsAsksToSaveDiscardOrStay() throws Exception {
        Device phone = edited(true);

        // The dialog's third button keeps Eraser open with no dialog. Back then reopens the
        // dialog, and the second button finishes with RESULT_CANCELED.
        phone.tap("cancel_layout");
        phone.tap("button3"); // Cancel
        assertTrue(phone.dialog() == null && phone.foreground() == mEraser);
        phone.back();
        phone.tap("button2"); // Discard
        assertNull(phone.foreground());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mEraser).getResultCode());
    }

    @Test
    public void theExitDialogsSaveSavesAndReturnsThePath() throws Exception {
        Device phone = edited(true);

        // The first button saves and returns the file in the "path" extra.
        phone.back();
        phone.tap("button1"); // Save
        assertEquals(Activity.RESULT_OK, shadowOf(mEraser).getResultCode());
        assertTrue(new File(shadowOf(mEraser).getResultIntent().getStringExtra("path")).isFile());
    }

    @Test
    public void fromTheGalleryTheBackArrowOpensTheMenuOnTheBurst() throws Exception {
        String burst = Bursts.make(5, 1);
        Device phone = open(burst, true);

        // From the gallery, the back arrow opens Main with the burst path in sef_file_name.
        phone.tap("back_arrow_Layout");
        assertTrue(phone.foreground() instanceof Main);
        assertEquals(burst, phone.foreground().getIntent().getStringExtra("sef_file_name"));
    }

    @Test
    public void theHelpShowsOnTheFirstUseOnly() throws Exception {
        String burst = Bursts.make(5, 1);
        // Leaving after the first use is enough for a relaunch on the same burst to show no help
        // dialog.
        open(burst, true).back();

        assertNull(Device.launch(Eraser.class, Device.intent(Eraser.class, burst, true)).dialog());
    }

    @Test
    public void fromTheCameraTheHomeKeySavesAndCloses() throws Exception {
        Device phone = edited(false);

        phone.home();
        assertNull(phone.foreground());
        assertEquals(Activity.RESULT_OK, shadowOf(mEraser).getResultCode());
        assertTrue(new File(shadowOf(mEraser).getResultIntent().getStringExtra("path")).isFile());
    }

    @Test
    public void takingOutTheStorageThatHoldsTheSavePathClosesEraser() throws Exception {
        // The burst is installed under storage/Private. Unmounting its parent folder must then
        // close Eraser.
        String burst = Device.install(new File(Bursts.make(5, 1)), "storage/Private");
        Device phone = open(burst, false);

        phone.unmount(new File(burst).getParent());
        assertNull(phone.foreground());
    }
}
