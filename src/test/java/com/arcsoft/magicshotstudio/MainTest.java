/*
 * Robolectric tests of the burst menu activity Main. Each test opens it through standin.Device
 * with a burst from Bursts, as the camera or the gallery would send it, and then checks what a
 * person would see: which mode buttons are enabled, the dialogs and toasts for bad bursts, refused
 * permission or full storage, the intents handed to the modes, and closing on back or unmount.
 * Device.launch lets the app settle before returning, so every assertion reads the state after the
 * loading work has finished. Each test builds its own Device, so no test depends on another.
 */
package com.arcsoft.magicshotstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Device.intent adds the lauch_mode extra only for Main, so fromGallery false opens the menu
     * the way the camera does. This two-argument launch answers the storage permission with allow.
     */
    private static Device openMenu(String burst, boolean fromGallery) {
        return Device.launch(Main.class, Device.intent(Main.class, burst, fromGallery));
    }

    /**
     * Resolves a string resource from the running application, so assertions compare against the
     * exact text the app shows rather than a copy of it.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theGalleryOpensTheMenuOnTheFirstFrameWithTheBurstsModes() throws Exception {
        // The "--off" and "drama" arguments give a five-frame burst whose drama shot button, as
        // the asserts below show, comes up disabled while the other modes stay enabled.
        Device phone = openMenu(Bursts.make(5, 1, "--off", "drama"), true);

        ImageView background = (ImageView) phone.find("main_background_image");
        // The background shows the burst's first frame, which is 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertTrue(phone.find("best_photo_img_layout").isEnabled());
        assertTrue(phone.find("pic_motion_img_layout").isEnabled());
        assertFalse(phone.find("drama_shot_img_layout").isEnabled());
        // The first dialog shown in the test is the loading progress dialog, and it must already
        // be dismissed once launch has settled.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(wait.isShowing());
    }

    @Test
    public void theCameraOpensTheMenuToo() throws Exception {
        // With fromGallery false only the lauch_mode extra changes. The menu still opens, and the
        // "--off" flag still disables the eraser.
        Device phone = openMenu(Bursts.make(5, 1, "--off", "eraser"), false);

        assertTrue(phone.find("best_face_img_layout").isEnabled());
        assertFalse(phone.find("eraser_img_layout").isEnabled());
    }

    @Test
    public void aFileThatIsNotABurstIsRefusedAndTheMenuClosesOnOk() throws Exception {
        Device phone = openMenu(Bursts.plain(), true);
        assertEquals(text(R.string.main_not_sef_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // button1 is android's id for an alert dialog's positive button; Device.find falls back to
        // android ids when the app has no id of that name.
        phone.tap("button1");
        // A null foreground means every activity of the app has finished.
        assertNull(phone.foreground());
    }

    @Test
    public void anUnsupportedBurstIsToldAbout() throws Exception {
        // The "--unsupported" flag makes a burst the menu reports with a toast rather than a
        // dialog.
        openMenu(Bursts.make(5, 1, "--unsupported"), true);

        assertEquals(text(R.string.not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionRefusedOnceClosesTheMenu() throws Exception {
        // The answer deny refuses the permission but leaves the app free to ask again, and even
        // that closes the menu.
        Device phone = Device.launch(Main.class, Device.intent(Main.class, Bursts.make(5, 1), true), "deny");

        assertNull(phone.foreground());
    }

    @Test
    public void storagePermissionRefusedForGoodLeadsToTheSettingsScreen() {
        // Built with Robolectric directly rather than through Device, so the permission request
        // stays unanswered and the test can deliver the refusal by hand.
        Main main = Robolectric.buildActivity(Main.class,
                new Intent().putExtra("sef_file_name", "/sdcard/DCIM/burst.jpg")).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // No rationale flag is set for the permission here, and the app answers the refusal with a
        // dialog whose positive button leads to the settings screen.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An alert dialog's button click is handled through a message on the main looper, so the
        // looper is idled before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The settings screen is started for a result, so it is read from the for-result queue.
        // Its data must name this app's own package.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    @Test
    public void turnedSidewaysWhileTheSettingsDialogAsksTheMenuStaysOpen() throws Exception {
        // The answer never means denied with don't ask again, so the settings dialog is already up
        // before the rotation.
        Device phone = Device.launch(Main.class, Device.intent(Main.class, Bursts.make(5, 1), true), "never");

        phone.rotate();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(phone.foreground() instanceof Main);
    }

    @Test
    public void lessThan20MegabytesFreeClosesTheMenu() throws Exception {
        String burst = Bursts.make(5, 1);
        // The burst is made first. External storage is then pointed at a folder that does not
        // exist, so the menu can find no free space there.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no/such/storage"));

        Device phone = openMenu(burst, true);
        assertEquals(text(R.string.not_enough_space), ShadowToast.getTextOfLatestToast());
        assertNull(phone.foreground());
    }

    @Test
    public void aModeButtonOpensThatModeOncePerPressAndADisabledOneNothing() throws Exception {
        Device phone = openMenu(Bursts.make(5, 1, "--off", "bestface"), true);
        Activity menu = phone.foreground();

        // best_face is disabled by the "--off" flag, so tapping it leaves the same menu activity
        // in front.
        phone.tap("best_face_img_layout");
        assertSame(menu, phone.foreground());
        // Two clicks go straight to the view with no settling in between, yet only one activity
        // may be started.
        phone.find("best_photo_img_layout").performClick();
        phone.find("best_photo_img_layout").performClick();
        Intent mode = shadowOf(menu).getNextStartedActivity();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(BestPhoto.class.getName(), mode.getComponent().getClassName());
        // The sub_mode_from_main extra tells the mode that it was opened from the menu.
        assertTrue(mode.getBooleanExtra("sub_mode_from_main", false));
    }

    @Test
    public void aPressTheSystemCancelsLeavesTheOtherModesTappable() throws Exception {
        Device phone = openMenu(Bursts.make(5, 1), true);
        View eraser = phone.find("eraser_img_layout");

        // A press the system cancels ends with ACTION_CANCEL instead of ACTION_UP. Afterwards a
        // tap on another mode must still open that mode.
        eraser.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        eraser.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        phone.tap("best_photo_img_layout");
        assertTrue(phone.foreground() instanceof BestPhoto);
    }

    @Test
    public void fromTheCameraTheMenuHandsTheDecodedBurstToTheModeAndCloses() throws Exception {
        Device phone = openMenu(Bursts.make(5, 1), false);
        Activity menu = phone.foreground();

        phone.tap("best_photo_img_layout");
        // Opened from the camera, the menu finishes itself once the mode has started, while the
        // mode stays in front and alive.
        assertTrue(menu.isFinishing());
        assertTrue(phone.foreground() instanceof BestPhoto);
        assertFalse(phone.foreground().isFinishing());
    }

    @Test
    public void theBackArrowClosesTheMenuWithItsIntent() throws Exception {
        Device phone = openMenu(Bursts.make(5, 1), true);
        Activity menu = phone.foreground();

        phone.tap("action_bar_back_layout");
        assertNull(phone.foreground());
        // The back arrow ends the menu with RESULT_OK and a result intent whose PackageName extra
        // names the app's package.
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertEquals("com.arcsoft.magicshotstudio", shadowOf(menu).getResultIntent().getStringExtra("PackageName"));
    }

    @Test
    public void turnedSidewaysTheMenuTakesTheLandscapeWidth() throws Exception {
        Device phone = openMenu(Bursts.make(5, 1), true);

        phone.rotate();
        // In landscape the list width must equal the main_bottom_l_width dimension, in pixels.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.main_bottom_l_width),
                phone.find("main_list_layout").getLayoutParams().width);
    }

    @Test
    public void theMenuClosesWhenThePrivateFolderOfItsBurstIsUnmounted() throws Exception {
        // The burst is copied under storage/Private, so unmounting its parent folder unmounts the
        // storage that holds the open burst.
        String burst = Device.install(new File(Bursts.make(5, 1)), "storage/Private");
        Device phone = openMenu(burst, true);

        phone.unmount(new File(burst).getParent());
        assertNull(phone.foreground());
    }
}
