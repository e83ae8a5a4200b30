/*
 * Stand-in for the support library's context helper under the short name the app's code uses:
 * a(Context, String) checks one permission through the framework.
 */
package android.support.a.b;

import android.content.Context;
import android.os.Process;

public class b {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
