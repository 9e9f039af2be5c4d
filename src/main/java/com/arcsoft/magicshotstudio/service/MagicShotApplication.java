/*
 * Keeps a list of the app's created activities and, when an activity is created in a task other
 * than the recorded one, finishes every listed activity first. onCreate registers the lifecycle
 * callbacks, installs a process-wide uncaught exception handler, caches the accessibility enabled
 * state for isTalkBackOn and sets sIsWQHD from screen density. The lifecycle callbacks are the
 * only writers of the activity list: created activities are added, destroyed ones removed.
 */
package com.arcsoft.magicshotstudio.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.LinkedList;
import java.util.List;

public class MagicShotApplication extends Application
{
    private List<Activity> mActivityList = new LinkedList<Activity>();

    private Activity mCurrent;

    /**
     * Zero means no task recorded yet; the first created activity sets it.
     */
    private int mTaskId = 0;

    private static final String TAG = MagicShotApplication.class.getSimpleName();

    /**
     * Holds AccessibilityManager.isEnabled, kept current by the state change listener.
     */
    static private boolean mIsTalkBackEnabled = false;

    private AccessibilityManager mAccessibilityManager = null;

    /**
     * True only when densityDpi equals DENSITY_XXXHIGH exactly; any other density leaves it false.
     */
    public static boolean sIsWQHD = false;

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
    {

        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            // String.valueOf turns a null message into the text "null" instead of failing.
            Log.e(TAG, String.valueOf(ex.getMessage()));

            // Stops the service when an instance exists, then kills this process; no other handler
            // is called afterwards.
            if (MagicShotService.getSingleInstance() != null)
            {
                MagicShotService.getSingleInstance().stopSelf();
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    private ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new ActivityLifecycleCallbacks()
    {

        @Override
        public void onActivityStopped(Activity activity)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            // Finished activities stay listed until this callback removes them.
            removeActivity(activity);
            Log.e(TAG, "MagicShotApplication--->onActivityDestroyed-->Name:" + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            mCurrent = activity;
            // Example: the first activity in task 12 records 12; a later activity in task 15
            // finishes the task-12 activities and records 15.
            if (mTaskId == 0)
            {
                mTaskId = mCurrent.getTaskId();
            }
            else if (mTaskId != mCurrent.getTaskId())
            {
                // a new task was started: finish the activities of the previous one
                closeActivities();
                mTaskId = mCurrent.getTaskId();
            }
            else
            {
                mTaskId = mCurrent.getTaskId();
            }
            // Added after closeActivities, so the newly created activity is not finished along
            // with the old task.
            addActivity(activity);

            Log.e(TAG, "MagicShotApplication--->onActivityCreated-->Name:" + activity.getClass().getSimpleName());
        }
    };

    @Override
    public void onCreate()
    {
        Log.e(TAG, "MagicShotApplication--->onCreate");
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);

        // 无障碍修改，判断talkback是否打开
        mAccessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The listener is registered only when the service is available; otherwise isTalkBackOn
        // stays false.
        if (mAccessibilityManager != null)
        {
            mIsTalkBackEnabled = mAccessibilityManager.isEnabled();
            mAccessibilityManager.addAccessibilityStateChangeListener(mAccessibilityStateChangeListener);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm.densityDpi == DisplayMetrics.DENSITY_XXXHIGH)
        {
            sIsWQHD = true;
        }
        super.onCreate();
    }

    private void addActivity(Activity activity)
    {
        mActivityList.add(activity);
        Log.e(TAG, "MagicShotApplication--->addActivity Name:" + activity.getClass().getName());
    }

    private void removeActivity(Activity activity)
    {
        // containsActivity matches by class name, and remove(Object) then removes the given
        // instance by equals, so a listed instance of the same class does not cause a different
        // one to be removed.
        if (containsActivity(activity))
        {
            mActivityList.remove(activity);
        }
    }

    /**
     * Compares fully qualified class names, so any listed instance of the same class counts as a
     * match.
     */
    private boolean containsActivity(Activity activity)
    {
        boolean contains = false;
        String activityName = activity.getClass().getName();
        if (!mActivityList.isEmpty())
        {
            for (Activity act : mActivityList)
            {
                String name = act.getClass().getName();
                if (name.equals(activityName))
                {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * True when any listed activity's fully qualified class name contains "Main", including a
     * package segment with that text.
     */
    public boolean containsMainActivity()
    {
        boolean contains = false;
        if (!mActivityList.isEmpty())
        {
            for (Activity activity : mActivityList)
            {
                if (activity.getClass().getName().contains("Main"))
                {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Only calls finish on each activity; removal from the list waits for onActivityDestroyed.
     */
    private void closeActivities()
    {
        for (Activity activity : mActivityList)
        {
            Log.e(TAG, "closeActivities (A)");
            activity.finish();
            Log.e(TAG, "closeActivities (B)");
        }
    }

    private AccessibilityManager.AccessibilityStateChangeListener mAccessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener()
    {

        @Override
        public void onAccessibilityStateChanged(boolean enabled)
        {
            mIsTalkBackEnabled = enabled;
        }
    };

    /**
     * Reads the cached flag, so it is false before onCreate has run.
     */
    public static boolean isTalkBackOn()
    {
        return mIsTalkBackEnabled;
    }
}
