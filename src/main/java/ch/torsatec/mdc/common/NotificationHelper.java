/*
 * Posts and cancels error notifications under an id the caller chooses. Passing the same id to
 * clear removes what notifiy posted.
 */
package ch.torsatec.mdc.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {
    static final String CHANNEL = "mdc";

    public static void notifiy(Context context, int id, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O every notification needs a channel. Creating the "mdc" channel on each
        // call does not add a second channel, because the id is the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "MDC", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            // Older releases have no channels, so the builder without a channel id is used.
            builder = new Notification.Builder(context);
        }
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        nm.notify(id, builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title).setContentText(text).build());
    }

    public static void clear(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
