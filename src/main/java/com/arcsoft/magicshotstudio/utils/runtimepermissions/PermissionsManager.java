/*
 * A lazily created singleton that checks runtime permissions and runs the action at once when all
 * of them are held. Otherwise it queues the action and asks the system for the missing ones under
 * request code 1. Only notifyPermissionsChange releases queued actions, so whatever receives the
 * request result has to pass it there. Both public methods synchronize on the one instance, so
 * queueing and releasing never interleave.
 */
package com.arcsoft.magicshotstudio.utils.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests runtime permissions and calls back the pending actions when the results arrive.
 */
public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static PermissionsManager sInstance = null;
    /**
     * Actions still waiting for a result; several requests may be queued before any answer
     * arrives.
     */
    private final List<PermissionsResultAction> mPendingActions = new ArrayList<PermissionsResultAction>();

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsManager();
        }
        return sInstance;
    }

    /**
     * Calls action.onGranted() at once when every permission is held; otherwise asks for the
     * missing ones and keeps the action until notifyPermissionsChange.
     */
    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                    PermissionsResultAction action) {
        List<String> missing = new ArrayList<String>();
        // Only permissions not yet granted are requested, and an empty permissions array gives
        // onGranted at once.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
        } else {
            mPendingActions.add(action);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
    }

    /**
     * Hands the results to every pending action, which is then dropped.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        // The queue is copied and cleared before any callback runs. An action that requests again
        // from its callback is therefore kept for the next result instead of being cleared, and
        // since the lock is reentrant that call does not block.
        List<PermissionsResultAction> actions = new ArrayList<PermissionsResultAction>(mPendingActions);
        mPendingActions.clear();
        // Every queued action gets the same verdict, even one that was queued for other
        // permissions.
        for (PermissionsResultAction action : actions) {
            String denied = null;
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                // The first refused permission in array order is the one reported, so results
                // {GRANTED, DENIED, DENIED} report permissions[1].
                if (getResult(grantResults[i]) == Permissions.DENIED) {
                    denied = permissions[i];
                    break;
                }
            }
            if (denied != null) {
                action.onDenied(denied);
            } else {
                action.onGranted();
            }
        }
    }

    private static Permissions getResult(int grantResult) {
        // Any code other than PERMISSION_GRANTED counts as denied.
        return grantResult == PackageManager.PERMISSION_GRANTED ? Permissions.GRANTED : Permissions.DENIED;
    }
}
