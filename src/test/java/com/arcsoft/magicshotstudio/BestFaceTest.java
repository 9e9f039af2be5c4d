/*
 * Robolectric tests of Best Face, driven through Device the way a person uses it. Each test
 * launches the mode by intent from the camera, the gallery or the menu, then taps, pinches, drags,
 * or goes back or home. Bursts.make builds the input, and its second argument matches the number
 * of circled faces, as the two-circle and no-face tests show. The helpers read the outcome off the
 * screen: picture draws the image view, circles reads the face rectangles, and a reddish pixel at
 * a circle's centre means that person still shows the face from the first shot.
 */
package com.arcsoft.magicshotstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.ui.common.WaitingProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class BestFaceTest {

    /** Best Face opened on burst as the camera (or the gallery) does, its first-use help closed. */
    private static Device open(String burst, boolean fromGallery) {
        Device phone = Device.launch(BestFace.class, Device.intent(BestFace.class, burst, fromGallery));
        phone.tap("help_ok_layout");
        return phone;
    }

    /** The picture as the person sees it. */
    private static Bitmap picture(Device phone) {
        View view = phone.find("bestface_imageview");
        // The bitmap has the view's laid-out size, so it uses the same coordinates as the
        // rectangles from circles.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** The circles drawn on the faces, in the picture's coordinates. */
    private static Rect[] circles(Device phone) {
        // picture is called only so the view is drawn before the private field mFaceRectsOnScreen
        // is read; its bitmap is dropped.
        picture(phone);
        return ReflectionHelpers.getField(phone.find("bestface_imageview"), "mFaceRectsOnScreen");
    }

    private static boolean redAt(Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        // Red above 200 with blue below 100 is the test's mark for a first-shot face; the save
        // test ties a non-red pixel to a face picked from another shot.
        return Color.red(c) > 200 && Color.blue(c) < 100;
    }

    private static boolean faceShown(Device phone, int person) {
        Rect circle = circles(phone)[person];
        return redAt(picture(phone), circle.centerX(), circle.centerY());
    }

    /** A tap on the middle of at, a rectangle of view. */
    private static void tap(Device phone, View view, Rect at) {
        int[] xy = new int[2];
        // The rectangle is local to the view, so the view's window position is added before
        // tapping.
        view.getLocationInWindow(xy);
        phone.tap(xy[0] + at.centerX(), xy[1] + at.centerY());
    }

    private static void tapFace(Device phone, int person) {
        tap(phone, phone.find("bestface_imageview"), circles(phone)[person]);
    }

    /** Candidate k of the strip: its face, or its badge ("goodPose"). */
    private static View candidate(Device phone, int k, String part) {
        View item = ((ViewGroup) phone.find("bestface_facelist")).getChildAt(k);
        // The id is looked up by name at run time, so part must name an id in the app's resources;
        // k counts the strip's laid-out children.
        return item.findViewById(item.getResources().getIdentifier(part, "id", item.getContext().getPackageName()));
    }

    private static void tapCandidate(Device phone, int k) {
        View face = candidate(phone, k, "faceImageItem");
        tap(phone, face, new Rect(0, 0, face.getWidth(), face.getHeight()));
    }


    @Test
    public void fromTheMenuItWorksWithProgressThenShowsEveryonesBestFaceCircled() throws Exception {
        Device phone = Device.launch(Main.class, Device.intent(Main.class, Bursts.make(5, 2), true));
        phone.tap("best_face_img_layout");
        phone.tap("help_ok_layout");

        // Keeps the last WaitingProgressDialog among the shown dialogs. If none was shown,
        // progress stays null and the next line fails with a NullPointerException.
        WaitingProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog instanceof WaitingProgressDialog ? (WaitingProgressDialog) dialog : progress;
        }
        // A finished run leaves the bar at 100 with the dialog dismissed, and both people show
        // their first-shot faces.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressbar)).getProgress());
        assertFalse(progress.isShowing());
        assertEquals(2, circles(phone).length);
        assertTrue(faceShown(phone, 0));
        assertTrue(faceShown(phone, 1));
    }

    @Test
    public void whenNothingMovesTheCameraShotIsShownWithNoFaceFound() throws Exception {
        Device phone = Device.launch(BestFace.class, Device.intent(BestFace.class, Bursts.make(5, 0), false));

        // With no face found, a bestface_no_face toast is shown instead of circles, and
        // mFaceRectsOnScreen stays null.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bestface_no_face),
                ShadowToast.getTextOfLatestToast());
        assertNull(circles(phone));
        Bitmap shot = picture(phone);
        // The centre pixel must be the burst's sky colour, strong blue with some red, so the
        // camera shot is still drawn.
        int sky = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        assertTrue(Color.blue(sky) > 200 && Color.red(sky) > 100);
    }

    @Test
    public void tappingAFaceListsThatPersonsFacesWithTheOneShownMarked() throws Exception {
        Device phone = open(Bursts.make(5, 2), false);

        tapFace(phone, 1);
        // The strip holds one candidate per shot, five here. Only candidate 0, the face now shown,
        // wears the goodPose badge, and its thumbnail is the red first-shot face.
        assertEquals(5, ((ViewGroup) phone.find("bestface_facelist")).getChildCount());
        assertTrue(candidate(phone, 0, "goodPose").isShown());
        assertFalse(candidate(phone, 1, "goodPose").isShown());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) candidate(phone, 0, "faceImageItem")).getDrawable()).getBitmap();
        assertTrue(redAt(thumb, thumb.getWidth() / 2, thumb.getHeight() / 2));
    }

    @Test
    public void tappingAnotherFaceMergesItInAndTappingItAgainDoesNothing() throws Exception {
        Device phone = open(Bursts.make(5, 2), false);
        tapFace(phone, 0);

        // Picking candidate 1 for person 0 replaces only that face: person 0 stops being red,
        // person 1 keeps the first-shot face, and the badge moves to candidate 1.
        tapCandidate(phone, 1);
        assertFalse(faceShown(phone, 0));
        assertTrue(faceShown(phone, 1));
        assertTrue(candidate(phone, 1, "goodPose").isShown());
        // The shown bitmap object is kept so the test can check that a second tap on the badged
        // candidate leaves that very object, meaning no new merge ran.
        Object shown = ReflectionHelpers.getField(phone.find("bestface_imageview"), "mBitmap");
        tapCandidate(phone, 1);
        assertSame(shown, ReflectionHelpers.getField(phone.find("bestface_imageview"), "mBitmap"));
    }

    @Test
    public void aFacePickedWhileAMergeRunsIsMergedAfterIt() throws Exception {
        Device phone = open(Bursts.make(5, 1), false);
        tapFace(phone, 0);

        // Posting to the main MessageQueue synchronizes on it, so holding its monitor lets the
        // merge run but keeps it from posting its end.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) { // the merge cannot post its end until the next pick is made
            candidate(phone, 1, "faceImageItem").performClick();
            // Spins until some thread blocked on that monitor has MergeTask in its stack, which
            // shows the first merge is under way before the second pick is made.
            while (Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getState()
                    == Thread.State.BLOCKED && Arrays.toString(t.getValue()).contains("MergeTask"))) {
                Thread.yield();
            }
            // performClick runs the click on this thread, so candidate 0 is picked while the merge
            // for candidate 1 is still unfinished.
            candidate(phone, 0, "faceImageItem").performClick();
        }
        // Once the lock is released, both picks are processed, and person 0 must end on the red
        // face of candidate 0, so the later pick wins.
        phone.settle();
        assertTrue(faceShown(phone, 0));
    }

    @Test
    public void thePictureZoomsWithAPinchPansWithADragGlowsAtItsEdgeAndADoubleTapZoomsBack() throws Exception {
        Device phone = open(Bursts.make(5, 1), false);
        View view = phone.find("bestface_imageview");
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // face is the unzoomed circle width, the reference for both the zoom check and the final
        // double tap.
        int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2, face = circles(phone)[0].width();

        // A pinch about the centre, from 60 to 180 pixels apart, must more than double the circle.
        // A 60-pixel drag to the right must then shift the circle by over 20 pixels.
        phone.pinch(x, y, 60, 180);
        assertTrue(circles(phone)[0].width() > 2 * face);
        int left = circles(phone)[0].left;
        phone.drag(x, y, x + 60, y);
        assertTrue(circles(phone)[0].left > left + 20);
        long down = SystemClock.uptimeMillis();
        // A hand-built drag: a down at the centre, then 20 moves of 20 pixels each, 400 pixels to
        // the right in all. No up is sent yet, so the picture is pulled past its edge with the
        // finger still down.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    x + 20 * i, y, 0));
        }
        View edge = phone.find("bestface_edgeview");
        Bitmap glow = Bitmap.createBitmap(edge.getWidth(), edge.getHeight(), Bitmap.Config.ARGB_8888);
        edge.draw(new Canvas(glow));
        // The edge view must have some opacity two pixels in from its left side, halfway down. The
        // up event is sent only after this check.
        assertTrue(Color.alpha(glow.getPixel(2, glow.getHeight() / 2)) > 0);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, y, 0));
        phone.doubleTap(x, y);
        // A double tap must restore the exact unzoomed circle width.
        assertEquals(face, circles(phone)[0].width());
    }

    @Test
    public void savingFromTheCameraWritesTheMergedPictureAndReturnsIt() throws Exception {
        Device phone = open(Bursts.make(5, 1), false);
        Activity mode = phone.foreground();
        tapFace(phone, 0);
        tapCandidate(phone, 1);

        // A save from the camera shows the private-save toast naming the Studio folder.
        phone.tap("save_layout");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.private_save_toast, "Studio"),
                ShadowToast.getTextOfLatestToast());
        phone.tap("button1"); // keep the burst
        // The result intent lists the saved files under EXTRA_STREAM, and they must equal what
        // Device.gallery reports.
        List<String> saved = shadowOf(mode).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Device.gallery(), saved);
        Bitmap jpeg = BitmapFactory.decodeFile(saved.get(0));
        // The saved JPEG keeps the 320-pixel width of the shots.
        assertEquals(320, jpeg.getWidth());
        assertFalse(redAt(jpeg, 30, 50)); // the face picked, not the first shot's
    }

    @Test
    public void fromTheGallerySavingTurnsTheButtonIntoShare() throws Exception {
        Device phone = open(Bursts.make(5, 1), true);

        // From the gallery, a save adds one file and relabels the button Share via. Tapping it
        // again must open a chooser for a JPEG SEND.
        phone.tap("save_layout");
        assertEquals(1, Device.gallery().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_share_via),
                ((TextView) phone.find("textview_save")).getText().toString());
        // The text of this describe call is not used; the chooser is looked for in the text of the
        // next call, after the second tap.
        phone.describe();
        phone.tap("save_layout");
        assertTrue(phone.describe().contains("share chooser: android.intent.action.SEND image/jpeg"));
    }

    @Test
    public void theHelpShowsOnTheFirstUseOnly() throws Exception {
        String burst = Bursts.make(5, 1);
        // Launched directly so the help can be checked. A second launch on the same burst must
        // show no dialog at all.
        Device phone = Device.launch(BestFace.class, Device.intent(BestFace.class, burst, false));
        assertTrue(phone.find("help_ok_layout").isShown());
        phone.tap("help_ok_layout");
        phone.back();

        phone = Device.launch(BestFace.class, Device.intent(BestFace.class, burst, false));
        assertNull(phone.dialog());
    }

    @Test
    public void leavingWithAFaceChangedAsksFirstAndDiscardLeavesWithoutSaving() throws Exception {
        Device phone = open(Bursts.make(5, 1), false);
        tapFace(phone, 0);
        tapCandidate(phone, 1);

        // Changing a face makes leaving ask first. After cancelling, cancel_layout brings the same
        // dialog back, and discarding closes the mode with nothing written to the gallery.
        phone.back();
        assertTrue(phone.dialog().isShowing());
        phone.tap("button3"); // cancel
        assertNull(phone.dialog());
        phone.tap("cancel_layout");
        phone.tap("button2"); // discard
        assertNull(phone.foreground());
        assertTrue(Device.gallery().isEmpty());
    }

    @Test
    public void theHomeKeySavesAndClosesWhenOpenedFromTheCamera() throws Exception {
        Device phone = open(Bursts.make(5, 1), false);

        // From the camera, the home key alone saves the picture: the mode closes and the first
        // gallery path is a real file.
        phone.home();
        assertNull(phone.foreground());
        assertTrue(new File(Device.gallery().get(0)).isFile());
    }

    @Test
    public void unmountingThePrivateFolderOfTheBurstClosesIt() throws Exception {
        // The burst is installed under storage/Private so that unmounting its parent folder
        // removes the folder the mode reads from.
        String burst = Device.install(new File(Bursts.make(5, 1)), "storage/Private");
        Device phone = open(burst, false);

        phone.unmount(new File(burst).getParent());
        assertNull(phone.foreground());
    }
}
