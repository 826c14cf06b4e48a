/*
 * Requests runtime permissions and routes each outcome to a PermissionCallback stored by request
 * code; the activity must forward its permission results to dispatchResult for a callback to run.
 * Single requests use code 100 and a group uses 101 and 102. requestCount counts finished
 * requests, whether granted at once or answered later, and groupSize records the group's size so
 * callers can compare them.
 */
package com.calvoro.buyon.criss.util;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

public final class PermissionHelper {
    public static int groupSize = 0;
    public static int requestCount = 0;
    /**
     * Keyed by request code; a new request with the same code replaces the earlier callback.
     */
    private static SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    public interface PermissionCallback {
        void onDenied();

        void onGranted();
    }

    public static void dispatchResult(int requestCode, int[] grantResults) {
        try {
            // 0 is PERMISSION_GRANTED; an empty results array, as after a cancelled dialog, throws
            // an index exception that is caught, so neither callback runs.
            if (grantResults[0] == 0) {
                callbacks.get(requestCode).onGranted();
            } else {
                callbacks.get(requestCode).onDenied();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        int i = requestCount;
        requestCount = i + 1;
        PermissionCallback callback = callbacks.get(requestCode);
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback permissionCallback) {
        requestPermissionWithCode(activity, permission, permissionCallback, 100);
    }

    private static void requestPermissionWithCode(Activity activity, String permission, PermissionCallback permissionCallback, int requestCode) {
        // Stored before asking so dispatchResult finds it when the answer arrives.
        callbacks.put(requestCode, permissionCallback);
        StringBuilder sb = new StringBuilder();
        sb.append(permission);
        sb.append(" ");
        sb.append(requestCount);
        sb.append(" ");
        sb.append(groupSize);
        // -1 is PERMISSION_DENIED; a permission already held calls onGranted at once and counts as
        // finished with no dialog.
        if (ActivityCompat.checkSelfPermission(activity, permission) == -1) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            permissionCallback.onGranted();
            requestCount++;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(permission);
        sb2.append(" ");
        sb2.append(requestCount);
        sb2.append(" ");
        sb2.append(groupSize);
    }

    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback permissionCallback) {
        int i;
        // permissions must hold at least two entries or indexing throws; both requests share one
        // callback, so it can run twice.
        groupSize = 2;
        requestCount = 0;
        int requestCode = 100;
        // Only the first two permissions of the array are requested
        for (i = 0; i < 2; i++) {
            String permission = permissions[i];
            requestCode++;
            requestPermissionWithCode(activity, permission, permissionCallback, requestCode);
        }
    }
}
