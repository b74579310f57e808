/* Stand-in for androidx.core's NotificationManagerCompat: posts through the framework NotificationManager. */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager nm;
    private NotificationManagerCompat(Context c) { nm = c.getSystemService(NotificationManager.class); }
    public static NotificationManagerCompat from(Context c) { return new NotificationManagerCompat(c); }
    public void notify(int id, Notification n) { nm.notify(id, n); }
}
