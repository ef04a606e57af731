// Stand-in for androidx.core's ActivityCompat: the one permission helper the app calls.
package androidx.core.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    protected ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }
}
