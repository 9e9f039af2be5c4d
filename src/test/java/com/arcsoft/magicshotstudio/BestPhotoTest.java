/*
 * Robolectric tests of Best Photo, which shows each shot of a burst as a page and marks the best
 * ones. shaky builds bursts of stripe images in which one shot is sharp and the rest are blurred.
 * The tests check that the sharp shot opens marked, and that swipes, cell taps, pinches and double
 * taps page or zoom correctly. They also cover the star and long presses changing marks, saves
 * reaching the media store and turning the button to sharing, and how leaving, the home key, a
 * missing burst or an unmounted folder end the mode.
 */
package com.arcsoft.magicshotstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.magicshotstudio.service.MagicShotService;
import com.arcsoft.magicshotstudio.ui.bestphoto.IndicateLine;
import com.arcsoft.magicshotstudio.ui.bestphoto.photoview.PhotoViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.MakeBurst;

@RunWith(RobolectricTestRunner.class)
public class BestPhotoTest {

    /** A burst of 5 shots of a striped wall, shaken (blurred) but for shot sharp, put in folder. */
    private static String shaky(int sharp, String folder) throws IOException {
        // The shots are written into the app's cache folder before MakeBurst packs them.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        List<String> args = new ArrayList<>();
        // args holds the burst path first and then the five shot paths in order, so args.get(i +
        // 1) is the file for shot i.
        args.add(new File(dir, "shaky.jpg").getPath());
        Paint paint = new Paint();
        for (int i = 0; i < 5; i++) {
            Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            canvas.drawColor(Color.WHITE);
            // Black 4-pixel stripes every 8 pixels, since a new Paint draws opaque black. Each
            // shot starts them 20 pixels further right, so no two frames are alike.
            for (int x = 20 * i; x < 320; x += 8) {
                canvas.drawRect(x, 0, x + 4, 240, paint);
            }
            if (i != sharp) {
                // Shrinking to 40x30 and back to 320x240 smears the 4-pixel stripes, so every shot
                // except sharp loses its edges; with sharp 3, only shot 3 keeps them.
                shot = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(shot, 40, 30, true), 320, 240, true);
            }
            args.add(new File(dir, "shot" + i + ".jpg").getPath());
            try (FileOutputStream out = new FileOutputStream(args.get(i + 1))) {
                shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        MakeBurst.main(args.toArray(new String[0]));
        // The mode is opened on the path Device.install returns, which lies under folder.
        return Device.install(new File(args.get(0)), folder);
    }

    /** Best Photo opened on the burst as the camera or the gallery opens it, its first-use help closed. */
    private static Device open(String burst, boolean fromGallery) {
        Device phone = Device.launch(BestPhoto.class, Device.intent(BestPhoto.class, burst, fromGallery));
        phone.tap("help_ok_layout");
        return phone;
    }

    /** The same on a burst in the camera folder whose first shot is the sharp one. */
    private static Device open(boolean fromGallery) throws IOException {
        // Shot 0 is the sharp one, so the mode opens on page 0 with only that shot marked.
        return open(shaky(0, "DCIM/Camera"), fromGallery);
    }

    private static ViewPager pager(Device phone) {
        // The pager is the first child of img_page_layout.
        return (ViewPager) ((ViewGroup) phone.find("img_page_layout")).getChildAt(0);
    }

    private static IndicateLine line(Device phone) {
        return (IndicateLine) phone.find("indicate_line");
    }

    /** A finger on indicator cell i: a tap, or held for a long press. */
    private static void cell(Device phone, int i, boolean hold) {
        View cell = line(phone).getChildAt(i);
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        if (hold) {
            // Both the long press and the tap land on the cell's centre in window coordinates.
            phone.longPress(at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2);
        } else {
            phone.tap(at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2);
        }
    }

    /** Whether the head bar's star shows the shot as marked. */
    private static boolean starred(Device phone) {
        int[] state = ((ImageView) phone.find("besticon_imageview")).getDrawable().getState();
        // The star counts as lit when its drawable state includes state_selected.
        return Arrays.stream(state).anyMatch(s -> s == android.R.attr.state_selected);
    }

    /** The shown shot unmarked and marked again: an edit that leaves the marks as they were. */
    private static void remark(Device phone) {
        phone.tap("best_photo_besticon_layout");
        phone.tap("best_photo_besticon_layout");
    }

    private static String title(Device phone) {
        return shadowOf((AlertDialog) phone.dialog()).getTitle().toString();
    }

    private static int luma(int color) {
        // Integer luma from 0 to 255 with weights 299, 587 and 114: white gives 255 and pure red
        // gives 76.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /** Asserts that each text of the dialog in front stands out from the dialog behind it. */
    private static void assertReadable(Device phone) {
        // The whole window is drawn so the dialog is seen over what lies behind it. The background
        // is sampled two pixels inside the dialog's top-left corner.
        View view = shadowOf((AlertDialog) phone.dialog()).getView();
        View root = view.getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int background = luma(screen.getPixel(at[0] + 2, at[1] + 2));
        List<View> views = new ArrayList<>(Arrays.asList(view));
        // A breadth-first walk over a list that grows as groups append their children. An index
        // loop is used because a for-each over a changing list would throw.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            } else if (views.get(i) instanceof TextView) {
                // Each text colour must differ from that background by more than 100 in luma. Grey
                // text of 150 on white (255) passes with 105, while 160 fails with 95.
                assertTrue(Math.abs(luma(((TextView) views.get(i)).getCurrentTextColor()) - background) > 100);
            }
        }
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }


    private static String[] saved(Device phone) {
        // Casts the foreground activity, so a BestPhoto must still be in front.
        return ((BestPhoto) phone.foreground()).getCurSavePaths();
    }

    @Test
    public void fromTheMenuTheShotsOpenOnTheSharpestWithTheHelpTheFirstTimeOnly() throws Exception {
        // Shot 3 is the sharp one here, so the mode must open on page 3 with only that shot marked
        // and the star lit.
        Device phone = Device.launch(Main.class, Device.intent(Main.class, shaky(3, "DCIM/Camera"), true));
        phone.tap("best_photo_img_layout");
        phone.tap("help_ok_layout");

        assertEquals(5, pager(phone).getAdapter().getCount());
        assertEquals(3, pager(phone).getCurrentItem());
        assertArrayEquals(new boolean[]{false, false, false, true, false}, line(phone).getBest());
        assertTrue(starred(phone));
        // Back returns to the menu, and opening Best Photo again shows no dialog, because the help
        // appears only the first time.
        phone.back();
        assertTrue(phone.foreground() instanceof Main);
        phone.tap("best_photo_img_layout");
        assertTrue(phone.foreground() instanceof BestPhoto);
        assertNull(phone.dialog());
    }

    @Test
    public void aSwipeOrATapOnACellShowsAnotherShot() throws Exception {
        Device phone = open(false);

        // A right-to-left drag moves to page 1 and the indicator follows. A tap on cell 3 then
        // jumps to page 3, whose star is unlit because only shot 0 is marked.
        phone.drag(300, 250, 10, 250);
        assertEquals(1, pager(phone).getCurrentItem());
        assertEquals(1, line(phone).getCurSelectedIndex());
        cell(phone, 3, false);
        assertEquals(3, pager(phone).getCurrentItem());
        assertFalse(starred(phone));
    }

    @Test
    public void aZoomedShotIsPannedNotPagedUntilADoubleTapZoomsItOut() throws Exception {
        Device phone = open(false);
        // The first page is found by id 0.
        PhotoViewLayout page = (PhotoViewLayout) pager(phone).findViewById(0);

        // Once the shot is zoomed, the drag that would otherwise turn the page must pan instead,
        // leaving the pager on page 0. Double taps then toggle between unzoomed and zoomed.
        phone.pinch(160, 235, 50, 200);
        assertTrue(page.isZoomed());
        phone.drag(300, 250, 10, 250);
        assertEquals(0, pager(phone).getCurrentItem());
        phone.doubleTap(160, 235);
        assertFalse(page.isZoomed());
        phone.doubleTap(160, 235);
        assertTrue(page.isZoomed());
    }

    @Test
    public void aPinchOutNearTheOtherEdgeKeepsTheShotFillingTheScreenSideToSide() throws Exception {
        // This test uses a burst from Bursts.make rather than one from shaky.
        Device phone = open(Bursts.make(5, 1), false);
        View shot = pager(phone).findViewById(0).findViewById(R.id.imageview);

        // A pinch out near the left edge, from 40 to 120 pixels apart, zooms in. A pinch in near
        // the right edge, from 80 to 40, zooms partly back out. The pixel two in from the left
        // must not be pure black, so the shot still reaches the left side.
        phone.pinch(60, 235, 40, 120);
        phone.pinch(260, 235, 80, 40);
        Bitmap drawn = Bitmap.createBitmap(shot.getWidth(), shot.getHeight(), Bitmap.Config.ARGB_8888);
        shot.draw(new Canvas(drawn));
        assertFalse(drawn.getPixel(2, shot.getHeight() / 2) == Color.BLACK);
    }

    @Test
    public void aSingleTapHidesTheBarsAndAnotherBringsThemBack() throws Exception {
        Device phone = open(false);
        View head = phone.find("common_headbar_layout");

        // A tap in the middle slides the head bar up and the indicator bar down, each by its own
        // height. A second tap brings the head bar back to 0.
        phone.tap(160, 235);
        assertEquals(-head.getHeight(), head.getTranslationY(), 0);
        assertEquals(phone.find("indicate_layout").getHeight(), phone.find("indicate_layout").getTranslationY(), 0);
        phone.tap(160, 235);
        assertEquals(0, head.getTranslationY(), 0);
    }

    @Test
    public void theStarMarksTheShownShotAndSaveWorksOnlyWhileOneIsMarked() throws Exception {
        Device phone = open(true);

        // The star toggles the mark on the shown shot, and the save button is enabled only while
        // some shot is marked.
        phone.tap("best_photo_besticon_layout");
        assertFalse(line(phone).isCurIndexBest());
        assertFalse(phone.find("save_layout").isEnabled());
        phone.tap("best_photo_besticon_layout");
        assertTrue(line(phone).isCurIndexBest());
        assertTrue(phone.find("save_layout").isEnabled());
    }

    @Test
    public void aLongPressedCellBecomesTheOnlyBestShotAndTheStarFollowsIt() throws Exception {
        Device phone = open(true);
        // With shot 0 unmarked, nothing is marked. A long press on cell 2 makes shot 2 the only
        // mark, moves the pager there and enables save.
        phone.tap("best_photo_besticon_layout");

        cell(phone, 2, true);
        assertArrayEquals(new boolean[]{false, false, true, false, false}, line(phone).getBest());
        assertEquals(2, pager(phone).getCurrentItem());
        assertTrue(phone.find("save_layout").isEnabled());
        // After the star unmarks shot 2, a second long press on its cell marks it again and lights
        // the star.
        phone.tap("best_photo_besticon_layout");
        cell(phone, 2, true);
        assertTrue(starred(phone));
    }

    @Test
    public void saveWritesEachMarkedShotAsAJpegInTheMediaStoreAndTellsWhere() throws Exception {
        Device phone = open(true);
        // Marking page 1 as well leaves shots 0 and 1 marked, so the save must write two files.
        phone.drag(300, 250, 10, 250);
        phone.tap("best_photo_besticon_layout");

        phone.tap("save_layout");
        String[] saved = saved(phone);
        assertEquals(2, saved.length);
        for (String path : saved) {
            assertEquals(320, BitmapFactory.decodeFile(path).getWidth());
            assertTrue(Device.gallery().contains(path));
        }
        // The media row of the first file must carry the file's modification time in whole
        // seconds.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATE_MODIFIED},
                MediaStore.Images.Media.DATA + "=?", new String[]{saved[0]}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(new File(saved[0]).lastModified() / 1000, row.getLong(0)); // in seconds
        }
        // The files go to the folder of the service's Best Photo save path. The toast names Studio
        // and the button turns to Share via.
        assertEquals(new File(MagicShotService.getSingleInstance().getBestPhotoSavePath()).getParent(),
                new File(saved[0]).getParent());
        assertEquals(String.format(text(R.string.private_save_toast), "Studio"), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.text_share_via), ((TextView) phone.find("textview_save")).getText().toString());
    }

    @Test
    public void aSaveThatFailsLeavesTheButtonSaving() throws Exception {
        Device phone = open(true);
        // The save folder is moved aside and a plain file is put at its path, so the save can't
        // write; the folder is restored at the end.
        File folder = new File(MagicShotService.getSingleInstance().getBestPhotoSavePath()).getParentFile();
        File aside = new File(folder + ".aside");
        folder.renameTo(aside);
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the folder should be: nothing can be written

        phone.tap("save_layout");
        // A failed save leaves the button reading Save.
        assertEquals(text(R.string.text_save), ((TextView) phone.find("textview_save")).getText().toString());
        folder.delete();
        aside.renameTo(folder);
    }

    @Test
    public void afterASaveTheButtonSharesTheFilesUntilAnotherShotIsShown() throws Exception {
        Device phone = open(true);
        phone.tap("save_layout");
        // The text of this describe call is not used; the chooser is looked for in the text of the
        // next call.
        phone.describe();

        phone.tap("save_layout");
        // The share must send image/jpeg with EXTRA_STREAM set to a media-store content URI.
        // Paging to another shot turns the button back to Save.
        assertTrue(phone.describe().contains("share chooser: " + Intent.ACTION_SEND + " image/jpeg {"
                + Intent.EXTRA_STREAM + "=content://media/external/images/media/"));
        phone.drag(300, 250, 10, 250);
        assertEquals(text(R.string.text_save), ((TextView) phone.find("textview_save")).getText().toString());
    }

    @Test
    public void aSaveFolderWithADotInItsNameKeepsItsName() throws Exception {
        // The burst's folder, trip.2016, has a dot in its name. The saved file must land in that
        // same folder, and the toast must name the folder's parent, Private.
        String burst = shaky(0, "storage/Private/trip.2016");
        Device phone = open(burst, true);

        phone.tap("save_layout");
        assertEquals(new File(burst).getParent(), new File(saved(phone)[0]).getParent());
        assertTrue(new File(saved(phone)[0]).exists());
        assertEquals(String.format(text(R.string.private_save_toast), "Private"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithUnsavedMarksAsksFirstAndTheBackArrowReturnsToTheMenu() throws Exception {
        Device phone = Device.launch(Main.class, Device.intent(Main.class, shaky(0, "DCIM/Camera"), true));
        phone.tap("best_photo_img_layout");
        phone.tap("help_ok_layout");
        // remark makes an edit that leaves the marks unchanged, which is enough to make leaving
        // ask first.
        remark(phone);

        // The back arrow brings the save-changes dialog, and button3 closes it. Back then asks
        // again, and button2 returns to the menu with BestPhoto finished.
        phone.tap("back_arrow_Layout");
        assertEquals(text(R.string.save_changes_popup_header), title(phone));
        phone.tap("button3");
        assertNull(phone.dialog());
        phone.back();
        phone.tap("button2");
        assertTrue(phone.foreground() instanceof Main);
        assertTrue(phone.describe().contains("finished BestPhoto"));
    }

    @Test
    public void fromTheCameraTheExitDialogsSaveSavesAndLeavesWithTheSavedPathsAfterAskingAboutTheOriginal()
            throws Exception {
        String burst = shaky(0, "DCIM/Camera");
        Device phone = open(burst, false);
        Activity mode = phone.foreground();
        remark(phone);
        phone.back();

        // The save-changes dialog must be readable. Its button1 saves and brings up the
        // original-image dialog, which is also checked, and that dialog's button1 closes the mode.
        assertReadable(phone);
        phone.tap("button1");
        assertEquals(text(R.string.original_image_popup_header), title(phone));
        assertReadable(phone);
        phone.tap("button1");
        assertNull(phone.foreground());
        // The result carries one path, for the single marked shot, and the burst stays on disk.
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
        List<String> paths = shadowOf(mode).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).exists());
        assertTrue(new File(burst).exists());
    }

    @Test
    public void discardingTheOriginalDeletesTheBurstAndWithDontAskAgainSoDoesTheNextSave() throws Exception {
        String burst = shaky(0, "DCIM/Camera");
        Device phone = open(burst, false);
        // Saving from the camera brings up the original-image dialog. Ticking check_box and
        // pressing button3 deletes the burst.
        phone.tap("save_layout");

        phone.tap("check_box");
        phone.tap("button3");
        assertFalse(new File(burst).exists());
        burst = shaky(0, "DCIM/Camera");
        // The help was already dismissed, so this launch needs no help tap. Its save closes the
        // mode at once, deletes the new burst and returns one path.
        phone = Device.launch(BestPhoto.class, Device.intent(BestPhoto.class, burst, false));
        Activity mode = phone.foreground();
        phone.tap("save_layout");
        assertNull(phone.foreground());
        assertFalse(new File(burst).exists());
        assertEquals(1, shadowOf(mode).getResultIntent().getStringArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void theHomeKeySavesTheMarkedShotsWhenTheCameraOpenedThemDirectlyOrThroughTheMenu() throws Exception {
        // From the camera, home saves the marked shot into the gallery and shows the Studio toast.
        // The same holds when the camera goes through the menu, with no help tap needed the second
        // time.
        Device phone = open(false);
        phone.home();
        assertTrue(Device.gallery().contains(saved(phone)[0]));
        assertEquals(String.format(text(R.string.private_save_toast), "Studio"), ShadowToast.getTextOfLatestToast());

        phone = Device.launch(Main.class, Device.intent(Main.class, shaky(0, "DCIM/Camera"), false));
        phone.tap("best_photo_img_layout");
        phone.home();
        assertTrue(Device.gallery().contains(saved(phone)[0]));
    }

    @Test
    public void aLongPressOnAButtonShowsItsLabel() throws Exception {
        Device phone = open(false);

        // A long press on the cancel button shows its label in the toast's toast_textview while
        // the mode stays in front.
        phone.longPress("cancel_layout");
        assertEquals(text(R.string.text_cancel),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_textview)).getText());
        // the toast outlives the mode, so it must not hold on to an activity
        assertFalse(ShadowToast.getLatestToast().getView().getContext() instanceof Activity);
        assertTrue(phone.foreground() instanceof BestPhoto);
    }

    @Test
    public void startedWithNoBurstOrRecreatedFromSavedStateTheModeSaysSoAndCloses() {
        // An intent without a burst gives the main_not_sef_file toast and closes the mode.
        Device phone = Device.launch(BestPhoto.class, new Intent(RuntimeEnvironment.getApplication(), BestPhoto.class));
        assertEquals(text(R.string.main_not_sef_file), ShadowToast.getTextOfLatestToast());
        assertNull(phone.foreground());

        // Passing a non-null Bundle to create recreates the activity from saved state, and the
        // mode must then be finishing.
        ActivityController<BestPhoto> mode = Robolectric.buildActivity(BestPhoto.class).create(new Bundle()).start();
        assertTrue(mode.get().isFinishing());
    }

    @Test
    public void theModeClosesWhenThePrivateFolderOfItsBurstIsUnmounted() throws Exception {
        // The burst sits in storage/Private, and unmounting that folder must close the mode.
        String burst = shaky(0, "storage/Private");
        Device phone = open(burst, false);

        phone.unmount(new File(burst).getParent());
        assertNull(phone.foreground());
    }
}
