// Stand-in for AndroidX's notification builder (shrunk name p_2): hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class p_2 {
    private final Notification.Builder builder;

    public p_2(Context context, String channelId) {
        // Notification.Builder(Context, String) needs API 26, unlike NotificationCompat.Builder,
        // which also serves older APIs.
        builder = new Notification.Builder(context, channelId);
    }

    public p_2 g(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public p_2 f(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public p_2 j(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public p_2 d(int color) {
        builder.setColor(color);
        return this;
    }

    public p_2 e(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public p_2 i(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    public p_2 k(long when) {
        builder.setWhen(when);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
