package app.media;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renvatro.android.AlertaDelta2.R;

/**
 * Notifications of the app's foreground services, on one channel. The button services share a
 * status text ("label - label"): each adds its label while it runs and takes it out when it stops.
 */
public class AlarmNotificationBuilder {

    private static final String CHANNEL_ID = "alarm_services";
    private static final String SEPARATOR = " - ";

    private static String statusText = "";

    private final Context context;

    public AlarmNotificationBuilder(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.alarm_services_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public NotificationCompat.Builder createBuilder(String title, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
    }

    public NotificationCompat.Builder setContent(String title, String text) {
        return createBuilder(title, text);
    }

    /**
     * A notification whose text becomes the shared status text.
     */
    public NotificationCompat.Builder buildNotification(String title, String text) {
        statusText = text;
        return createBuilder(title, text);
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Takes label out of the status text and puts what is left on builder.
     */
    public void cancelNotification(NotificationCompat.Builder builder, String label) {
        StringBuilder rest = new StringBuilder();
        for (String part : statusText.split(SEPARATOR)) {
            if (!part.isEmpty() && !part.equals(label)) {
                if (rest.length() > 0) {
                    rest.append(SEPARATOR);
                }
                rest.append(part);
            }
        }
        statusText = rest.toString();
        builder.setContentText(statusText);
    }
}
