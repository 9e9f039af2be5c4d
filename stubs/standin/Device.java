/*
 * Stands in for the phone around the app: it launches an activity with the intent the camera or the
 * gallery sends, answers the storage-permission request as a user who allows it, follows the
 * activities the app starts and finishes, runs the main looper in real time until the work
 * settles, and carries out a person's touches and keys. describe() tells what a person would see.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Device {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<String> mEvents = new ArrayList<>();
    private Map<String, Long> mFiles = listFiles();
    private int mToasts = 0;
    private Bitmap mScreen;
    private final String mPermissionAnswer;

    private Device(String permissionAnswer) {
        mPermissionAnswer = permissionAnswer;
        ShadowServiceHost.reset();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Opens cls with intent, as the camera or the gallery does, and lets it settle. */
    public static Device launch(Class<? extends Activity> cls, Intent intent) {
        // Here the storage permission is granted at once, with no dialog. Android instead shows
        // its own permission dialog and waits for the person.
        return launch(cls, intent, "allow");
    }

    /** The same, with the storage permission answered as permissionAnswer says (see answerPermissions). */
    public static Device launch(Class<? extends Activity> cls, Intent intent, String permissionAnswer) {
        Device device = new Device(permissionAnswer);
        device.start(cls, intent);
        device.settle();
        return device;
    }

    /** The intent the camera (fromGallery false) or the gallery sends to open a burst in cls. */
    public static Intent intent(Class<? extends Activity> cls, String burstPath, boolean fromGallery) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("sef_file_name", burstPath);
        if (cls.getSimpleName().equals("Main")) {
            intent.putExtra("lauch_mode", fromGallery);
        } else if (fromGallery) {
            intent.putExtra("PackageName", "com.arcsoft.magicshotstudio");
        }
        return intent;
    }

    /** The burst file copied into the phone's camera folder, as the camera leaves it there. */
    public static String install(File burst) throws IOException {
        return install(burst, "DCIM/Camera");
    }

    /** The burst file copied into a folder of the phone's storage. */
    public static String install(File burst, String folder) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File copy = new File(dir, burst.getName());
        java.nio.file.Files.copy(burst.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return copy.getPath();
    }

    private void start(Class<? extends Activity> cls, Intent intent) {
        if (!mStack.isEmpty()) {
            // Here the front activity is paused and stopped before the new one is created. On
            // Android it is only paused first; the new one is created and resumed, and only then
            // is the old one stopped.
            top().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // the camera or the gallery opens the app in its own task, for a result
        shadowOf(controller.get()).setIsTaskRoot(false);
        mStack.add(controller);
        controller.setup();
        answerPermissions(controller.get());
    }

    /**
     * Answers what the activity asked for as the person does: "allow", "deny" (the app may ask again)
     * or "never" (denied with "don't ask again").
     */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            String[] permissions = request.requestedPermissions;
            int[] results = new int[permissions.length];
            if (mPermissionAnswer.equals("allow")) {
                shadowOf(mApp).grantPermissions(permissions);
            } else {
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                for (String permission : permissions) {
                    shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(permission,
                            mPermissionAnswer.equals("deny"));
                }
            }
            mEvents.add("permission " + mPermissionAnswer + ": " + String.join(", ", permissions));
            // The result is delivered straight after setup, and the activity is never paused. On
            // Android the permission dialog covers the activity, and the result arrives later,
            // before the activity resumes.
            activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        }
    }

    private ActivityController<? extends Activity> top() {
        return mStack.get(mStack.size() - 1);
    }

    /** The activity in front, or null when the app has closed. */
    public Activity foreground() {
        return mStack.isEmpty() ? null : top().get();
    }

    /** Runs the phone for ms of app time, following started and finished activities. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /** Runs until no work is left: no progress dialog, no background task and nothing due soon. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < deadline) {
            step();
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            boolean due = next.toMillis() != 0 && next.toMillis() - SystemClock.uptimeMillis() < 1000;
            quiet = (busy() || due) ? 0 : quiet + 1;
        }
    }

    /** Busy while the app shows a progress dialog on top or a background thread of the app runs. */
    private boolean busy() {
        Dialog top = dialog();
        if (top instanceof ProgressDialog || (top != null && top.getClass().getSimpleName().equals("WaitingProgressDialog"))) {
            return true;
        }
        if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
            return true; // an AsyncTask is under way, maybe not yet on a thread of the busy phone
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            boolean appThread = thread.getName().startsWith("AsyncTask") || thread.getName().startsWith("Thread-");
            if (appThread && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            follow(next);
        }
        // an activity that finished under the one in front (it started another, then finished) goes too
        for (int i = mStack.size() - 2; i >= 0; i--) {
            if (mStack.get(i).get().isFinishing()) {
                finished(mStack.remove(i).destroy());
            }
        }
        while (!mStack.isEmpty() && top().get().isFinishing()) {
            for (Dialog dialog : dialogs()) {
                dialog.dismiss(); // the window manager removes the windows an activity leaves behind
            }
            // Here the finishing activity is stopped and destroyed before the one below restarts
            // and resumes. Android resumes the one below right after the pause, and stops and
            // destroys the finished activity afterwards.
            finished(mStack.remove(mStack.size() - 1).pause().stop().destroy());
            if (!mStack.isEmpty()) {
                top().restart().resume();
            }
        }
        refresh();
    }

    private void finished(ActivityController<? extends Activity> done) {
        Activity activity = done.get();
        mEvents.add("finished " + activity.getClass().getSimpleName() + ": "
                + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + extras(shadowOf(activity).getResultIntent()));
    }

    /** The screen's refresh: each window in front that the app invalidated is drawn, which also moves its scrolls along. */
    private void refresh() {
        for (View root : foreground() == null || foreground().isFinishing() ? new ArrayList<View>() : windows()) {
            int w = root.getWidth(), h = root.getHeight();
            if (w > 0 && h > 0 && root.isDirty()) {
                if (mScreen == null || mScreen.getWidth() < w || mScreen.getHeight() < h) {
                    mScreen = Bitmap.createBitmap(Math.max(w, h), Math.max(w, h), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(mScreen));
            }
        }
    }

    private static Activity owner(android.content.Context context) {
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Starts the app's own activities; anything else (settings, the share chooser) is only told. */
    @SuppressWarnings("unchecked")
    private void follow(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name != null && name.startsWith(mApp.getPackageName())) {
            try {
                mEvents.add("started " + name.substring(name.lastIndexOf('.') + 1) + extras(intent));
                start((Class<? extends Activity>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the permission dialog, answered in answerPermissions
        } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent share = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            mEvents.add("share chooser: " + share.getAction() + " " + share.getType() + extras(share));
        } else {
            mEvents.add("started outside the app: " + intent);
        }
    }

    private static String extras(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return "";
        }
        Map<String, Object> extras = new TreeMap<>();
        for (String key : intent.getExtras().keySet()) {
            extras.put(key, intent.getExtras().get(key));
        }
        return " " + extras;
    }

    /** The topmost dialog on screen, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** The dialogs the activity in front shows, bottom first. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !dialogs.contains(dialog) && owner(dialog.getContext()) == foreground()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** The windows on screen, bottom first: the activity's, then each dialog's. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (foreground() != null) {
            roots.add(foreground().getWindow().getDecorView());
        }
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** The shown view with this id name (the app's or android's), topmost window first. */
    public View find(String idName) {
        int id = mApp.getResources().getIdentifier(idName, "id", mApp.getPackageName());
        if (id == 0) {
            id = mApp.getResources().getIdentifier(idName, "id", "android");
        }
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("No view on screen with id " + idName);
    }

    /** A finger put down at the centre of the view and lifted. */
    public void tap(String idName) {
        View view = find(idName);
        int[] at = centre(view);
        touch(view.getRootView(), at[0], at[1], at[0], at[1], 0);
    }

    /** A finger put down at x, y of the top window and lifted. */
    public void tap(int x, int y) {
        touch(windows().get(windows().size() - 1), x, y, x, y, 0);
    }

    /** Two quick taps at x, y of the top window. */
    public void doubleTap(int x, int y) {
        View root = windows().get(windows().size() - 1);
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
            run(100);
        }
        for (int i = 0; i < 20 && root.isDirty(); i++) {
            run(20); // the screen draws frames while the zoom animates
        }
        settle();
    }

    public void longPress(String idName) {
        View view = find(idName);
        int[] at = centre(view);
        touch(view.getRootView(), at[0], at[1], at[0], at[1], ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** A finger held at x, y of the top window, then lifted. */
    public void longPress(int x, int y) {
        touch(windows().get(windows().size() - 1), x, y, x, y, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** A finger dragged from x1, y1 to x2, y2 of the top window. */
    public void drag(int x1, int y1, int x2, int y2) {
        touch(windows().get(windows().size() - 1), x1, y1, x2, y2, 0);
    }

    /** Two fingers about x, y of the top window, spread from distance d1 to d2 apart. */
    public void pinch(int x, int y, int d1, int d2) {
        View root = windows().get(windows().size() - 1);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - d1 / 2f, y, 0));
        dispatch(root, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d1);
        for (int i = 1; i <= 10; i++) {
            dispatch(root, down, MotionEvent.ACTION_MOVE, x, y, d1 + (d2 - d1) * i / 10);
            run(20);
        }
        dispatch(root, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d2);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x - d2 / 2f, y, 0));
        settle();
    }

    private static void dispatch(View root, long down, int action, int x, int y, int distance) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = x + (i == 0 ? -distance : distance) / 2f;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void touch(View root, int x1, int y1, int x2, int y2, long hold) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        if (x1 != x2 || y1 != y2) {
            for (int i = 1; i <= 10; i++) {
                run(20);
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x1 + (x2 - x1) * i / 10f, y1 + (y2 - y1) * i / 10f, 0));
            }
        }
        run(hold);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** The back key, to the top window. */
    public void back() {
        View root = windows().get(windows().size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The phone turned a quarter: portrait to landscape or back. */
    public void rotate() {
        boolean portrait = mApp.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        for (ActivityController<? extends Activity> controller : mStack) {
            // Every activity in the stack gets the new configuration at once, including those
            // behind the front. Android applies it to a stopped activity only when that activity
            // comes back to the front.
            controller.configurationChange(mApp.getResources().getConfiguration());
        }
        mEvents.add("rotated to " + (portrait ? "landscape" : "portrait"));
        settle();
    }

    /** The storage holding path taken out: the system tells the apps it is unmounted. */
    public void unmount(String path) {
        // Only the broadcast is sent, so the files under path stay readable afterwards, unlike a
        // real unmount, which takes them away.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, android.net.Uri.fromFile(new File(path))));
        mEvents.add("unmounted " + path);
        settle();
    }

    /** The home key: the system tells the app to close its dialogs, and the app goes to the background. */
    public void home() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        settle();
        if (!mStack.isEmpty() && !top().get().isFinishing()) {
            // On Android the home key also brings another app to the front. Here the app's
            // activity is only paused and stopped, and foreground() still returns it.
            top().userLeaving().pause().stop();
        }
        settle();
    }

    /** A picture of the screen, as a PNG file. */
    public void shot(File png) throws IOException {
        Bitmap bitmap = screen();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mEvents.add("screenshot: " + png);
    }

    /** The screen: the activity's window with its dialogs drawn centred on it. */
    private Bitmap screen() {
        List<View> roots = windows();
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int save = canvas.save();
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f * (root == screen ? 0 : 1),
                    (screen.getHeight() - root.getHeight()) / 2f * (root == screen ? 0 : 1));
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        return bitmap;
    }

    /** The pictures in the phone's gallery (its media store), by file path. */
    public static List<String> gallery() {
        List<String> paths = new ArrayList<>();
        try (android.database.Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            while (row.moveToNext()) {
                paths.add(row.getString(0));
            }
        }
        return paths;
    }

    /** What a person sees now, and what happened since the last call. */
    public String describe() {
        StringBuilder s = new StringBuilder();
        s.append("screen: ").append(foreground() == null ? "(app closed)" : foreground().getClass().getSimpleName());
        for (View root : windows()) {
            s.append(root == windows().get(0) ? "\n" : "\n  dialog:\n");
            describe(root, s);
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            Toast toast = toasts.get(mToasts);
            Object text = toast.getView() != null ? texts(toast.getView())
                    : ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toast), "text");
            s.append("\n  toast: ").append(text);
        }
        Map<String, Long> files = listFiles();
        for (Map.Entry<String, Long> file : files.entrySet()) {
            if (!file.getValue().equals(mFiles.get(file.getKey()))) {
                s.append("\n  file saved: ").append(file.getKey()).append(" (").append(file.getValue()).append(" bytes)");
            }
        }
        for (String old : mFiles.keySet()) {
            if (!files.containsKey(old)) {
                s.append("\n  file deleted: ").append(old);
            }
        }
        mFiles = files;
        for (String event : mEvents) {
            s.append("\n  ").append(event);
        }
        mEvents.clear();
        return s.toString();
    }

    private static String texts(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView) {
            s.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }

    private void describe(View view, StringBuilder s) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 ? name(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            s.append("  \"").append(((TextView) view).getText()).append('"').append(view.isEnabled() ? "" : " (disabled)")
                    .append('\n');
        } else if (view instanceof ImageView && id != null) {
            Drawable d = ((ImageView) view).getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                s.append("  picture ").append(id).append(": ").append(b.getWidth()).append('x').append(b.getHeight())
                        .append('\n');
            }
        }
        if (id != null && view.hasOnClickListeners()) {
            s.append("  button ").append(id).append(view.isEnabled() ? ": enabled" : ": disabled").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), s);
            }
        }
    }

    private String name(int id) {
        try {
            return mApp.getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    private static Map<String, Long> listFiles() {
        Map<String, Long> files = new HashMap<>();
        list(Environment.getExternalStorageDirectory(), files);
        return files;
    }

    private static void list(File dir, Map<String, Long> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    list(child, files);
                } else {
                    files.put(child.getPath(), child.length());
                }
            }
        }
    }
}
