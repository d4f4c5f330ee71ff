/*
 * Checks and texts shared by the reminder notifications.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Calendar;

public final class ReminderUtils {

    public static boolean isEmpty(String id) {
        return id == null || id.isEmpty();
    }

    public static boolean isInvalidId(String id) {
        return isBlank(id);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * False only when the user turned the channel off; a channel not created yet (it is created
     * when first posted to) counts as enabled.
     */
    public static boolean isChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The text itself, or with app lock on a neutral line that shows no names or amounts. */
    public static String notificationText(String lang, String text, boolean appLock) {
        if (!appLock) {
            return text;
        }
        return "en".equals(lang) ? "You have a new reminder" : "\u101e\u1010\u102d\u1015\u1031\u1038\u1001\u103b\u1000\u103a\u1021\u101e\u1005\u103a \u101b\u103e\u102d\u1015\u102b\u101e\u100a\u103a";
    }
}
