/* Stand-in for androidx.core's ContextCompat: asks the framework for the permission's state. */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context c, String permission) {
        return c.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
