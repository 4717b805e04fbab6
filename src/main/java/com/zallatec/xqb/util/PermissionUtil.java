/*
 * Maps small step numbers to single runtime permissions and uses the step itself as the request
 * code, so the result handler can report which step was granted. A caller checks with
 * checkPermission, asks with requestPermission, then forwards the activity's
 * onRequestPermissionsResult here. The callback fires only when every entry in the result array is
 * granted.
 */
package com.zallatec.xqb.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限工具。权限按“步骤号”编号，请求码就是步骤号：
 * 0 RECORD_AUDIO, 2 READ_PHONE_STATE, 4 CAMERA, 5 ACCESS_FINE_LOCATION, 8 WRITE_EXTERNAL_STORAGE.
 * A step without a permission (any other number) counts as granted and requests nothing.
 */
public class PermissionUtil {

    public interface PermissionCallback {
        /** Called with the step once its permission has been granted. */
        void onPermissionResult(int step);
    }

    /**
     * Returns null for steps without a permission, and both public methods treat null as nothing
     * to do.
     */
    private static String permissionOf(int step) {
        switch (step) {
            case 0:
                return Manifest.permission.RECORD_AUDIO;
            case 2:
                return Manifest.permission.READ_PHONE_STATE;
            case 4:
                return Manifest.permission.CAMERA;
            case 5:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case 8:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default:
                return null;
        }
    }

    /** @return PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED */
    public static int checkPermission(Activity activity, int step) {
        String permission = permissionOf(step);
        if (permission == null) {
            // A step with no permission reports granted, so callers go on without requesting
            // anything.
            return PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    public static void requestPermission(Activity activity, int step) {
        String permission = permissionOf(step);
        if (permission == null) {
            LogUtil2.warn("PermissionUtil", "no permission for step " + step);
            return;
        }
        // Passing step as the request code lets onRequestPermissionsResult hand it back as
        // requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, step);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults,
                                                  PermissionCallback callback) {
        // A null or empty result array returns without a callback and without logging a denial.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        // One denied entry stops processing; only grantResults is examined, never the permissions
        // array.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                LogUtil2.info("PermissionUtil", "step " + requestCode + " denied");
                return;
            }
        }
        // A null callback is allowed. requestCode is passed on unchanged, e.g. 4 after a granted
        // camera request.
        if (callback != null) {
            callback.onPermissionResult(requestCode);
        }
    }
}
