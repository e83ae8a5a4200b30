/*
 * Stand-in for the support library's activity helper under the short name the app's code uses:
 * a(Activity, String[], int) asks for permissions through the framework.
 */
package android.support.a.a;

import android.app.Activity;

public class a {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
