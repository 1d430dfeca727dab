/*
 * Checks a set of runtime permissions for an activity and asks the system for all of them in one
 * request when any is missing.
 */
package com.example.txtreader.data;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class PermissionHelper {

    /**
     * True when every permission is granted already. Otherwise the rationale is shown where the
     * system asks for it, the permissions are requested with requestCode, and false is returned.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int rationale, int requestCode) {
        boolean granted = true;
        boolean explain = false;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // One permission that wants a rationale is enough for the toast to show, and it
                // shows once for the whole set.
                explain |= activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        if (!granted) {
            if (explain) {
                Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
            }
            // The whole array is requested, already granted ones included; the answer reaches the
            // activity's onRequestPermissionsResult under requestCode.
            activity.requestPermissions(permissions, requestCode);
        }
        return granted;
    }
}
