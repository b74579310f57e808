/* Stand-in for androidx.core's PackageInfoCompat: the framework's long version code. */
package androidx.core.content.pm;

import android.content.pm.PackageInfo;

public class PackageInfoCompat {
    public static long getLongVersionCode(PackageInfo info) { return info.getLongVersionCode(); }
}
