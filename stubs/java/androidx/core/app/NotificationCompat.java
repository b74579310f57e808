/* Stand-in for androidx.core's NotificationCompat: hands each call on to android.app.Notification.Builder. */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final int PRIORITY_HIGH = 1;

    public abstract static class Style { abstract Notification.Style framework(); }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();
        public BigTextStyle bigText(CharSequence text) { style.bigText(text); return this; }
        Notification.Style framework() { return style; }
    }

    public static class Builder {
        private final Notification.Builder b;
        public Builder(Context context, String channelId) { b = new Notification.Builder(context, channelId); }
        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        /**
         * A null style throws here because framework() is called on it; the real
         * NotificationCompat.Builder accepts null.
         */
        public Builder setStyle(Style style) { b.setStyle(style.framework()); return this; }
        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) { b.setPriority(priority); return this; }
        public Builder setAutoCancel(boolean auto) { b.setAutoCancel(auto); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Notification build() { return b.build(); }
    }
}
