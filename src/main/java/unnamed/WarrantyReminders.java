/*
 * Builds warranty reminders from a JSON config in the FlutterSharedPreferences file. Each warranty
 * gets reminders 7, 1 and 0 days before expiry. Reminders that fall on today are posted as
 * notifications, and one exact alarm is kept pointed at the next pending reminder.
 * showDueNotifications and getNextReminderTime both read the config through parseWarranties and
 * share the string set under flutter.warrantyReminderNotified, whose id:days:expiry keys mark
 * reminders already shown: the first adds keys, the second skips them. Every path through
 * showDueNotifications ends by rearming or cancelling the alarm, so the chain continues after each
 * delivery.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import top.dorridor.mhat.MainActivity;
import top.dorridor.mhat.ReminderReceiver;

/**
 * All members are static and the class holds no instance state.
 */
public abstract class WarrantyReminders {

    // Days before expiry on which a reminder is due.
    public static final List reminderDays = ListUtils.listOf(new Integer[]{7, 1, 0});

    /**
     * Asks getNextReminderTime for the earliest pending reminder. It cancels the alarm when none
     * remains, or else arms a wake-up RTC alarm for that time. The broadcast intent uses the same
     * component, action and request code as cancelWarrantyAlarm, with FLAG_UPDATE_CURRENT, so each
     * call replaces the single existing alarm rather than adding another.
     */
    public static final void scheduleNextAlarm(final Context context) {
        final Long nextAt = getNextReminderTime(context);
        if (nextAt == null) {
            cancelWarrantyAlarm(context);
        } else {
            long triggerAtMillis = nextAt.longValue();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.setAction("top.dorridor.mhat.WARRANTY_REMINDER");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1004, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setAndAllowWhileIdle lets the alarm fire during Doze, though the system's idle rate
            // limits may still delay it.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * Cancelling only matches if the component, action and request code equal those used when
     * scheduling; changing one side alone would leave the old alarm armed.
     */
    public static final void cancelWarrantyAlarm(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("top.dorridor.mhat.WARRANTY_REMINDER");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1004, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Posts a notification for every reminder dated today that has no notified key yet, records
     * those keys, then rearms the alarm. A missing, unparsable or disabled config cancels the
     * alarm instead. A disabled channel posts and marks nothing and only reschedules, so those
     * reminders stay pending.
     */
    public static final void showDueNotifications(final Context context) {
        JSONObject object;
        try {
            // Any read or parse failure is swallowed and treated like a missing config.
            String string = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.mhat_v1", null);
            if (string != null) {
                object = new JSONObject(string);
            } else {
                object = null;
            }
        } catch (Exception e) {
            object = null;
        }
        if (object == null || !object.optBoolean("warrantyReminderEnabled", false)) {
            cancelWarrantyAlarm(context);
        } else if (!ReminderUtils.isChannelEnabled(context, "warranty_reminder")) {
            // With the channel off, getNextReminderTime also drops today's overdue reminders, so
            // this does not start a one-minute retry loop.
            scheduleNextAlarm(context);
        } else {
            // Any value other than "en" selects the non-English texts below; "my" is used only
            // when the key is absent.
            String lang = object.optString("lang", "my");
            // Captured once so every reminder in this run is compared against the same moment.
            final Calendar calendar = Calendar.getInstance();
            Set storedNotified = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getStringSet("flutter.warrantyReminderNotified", EmptySets.EMPTY);
            // The set is copied so the instance returned by SharedPreferences is never modified in
            // place.
            final LinkedHashSet notified = storedNotified != null ? new LinkedHashSet(storedNotified) : new LinkedHashSet();
            List dueReminders = new ArrayList();
            Iterator iterator = parseWarranties(object).iterator();
            while (iterator.hasNext()) {
                WarrantyEntry warranty = (WarrantyEntry) iterator.next();
                Iterator iterator2 = reminderDays.iterator();
                while (iterator2.hasNext()) {
                    int days = ((Number) iterator2.next()).intValue();
                    Calendar reminderDate = Calendar.getInstance();
                    String name = warranty.name;
                    // The expiry is cloned because Calendar.add mutates it; shifting
                    // warranty.expiry itself would move the later reminders and the key's expiry
                    // millis. Example: an expiry at 09:00 on day D with days=7 gives 09:00 on D-7.
                    Calendar clone = (Calendar) warranty.expiry.clone();
                    clone.add(Calendar.DAY_OF_YEAR, -days);
                    reminderDate.setTimeInMillis(clone.getTimeInMillis());
                    if (ReminderUtils.isSameDay(reminderDate, calendar)) {
                        String reminderMessage;
                        String warrantyId = warranty.id;
                        // Putting the expiry millis in the key means an edited expiry date
                        // produces new keys, so reminders for the new date fire again.
                        long expiryMillis = warranty.expiry.getTimeInMillis();
                        String reminderKey = Integer.toString(days);
                        // Key format: id:days:expiry, so each reminder is shown only once.
                        String notifiedKey = warrantyId + ":" + reminderKey + ":" + expiryMillis;
                        // Adding the key before posting also skips a second warranty entry with
                        // the same id and expiry within this run.
                        if (!notified.contains(notifiedKey)) {
                            notified.add(notifiedKey);
                            // Days 0 and 1 have their own wording, and any other count (7 here) is
                            // formatted with the number; each text is followed by the warranty
                            // name.
                            if (days == 0) {
                                if (LanguageUtils.isEqual(lang, "en")) {
                                    reminderMessage = "Warranty expires today: ";
                                } else {
                                    reminderMessage = "\u1012\u102e\u1014\u1031\u1037 Warranty \u1000\u102f\u1014\u103a\u1019\u100a\u103a: ";
                                }
                                reminderMessage = reminderMessage + name;
                            } else if (days == 1) {
                                if (LanguageUtils.isEqual(lang, "en")) {
                                    reminderMessage = "Warranty expires tomorrow: ";
                                } else {
                                    reminderMessage = "\u1019\u1014\u1000\u103a\u1016\u103c\u1014\u103a Warranty \u1000\u102f\u1014\u103a\u1019\u100a\u103a: ";
                                }
                                reminderMessage = reminderMessage + name;
                            } else {
                                if (LanguageUtils.isEqual(lang, "en")) {
                                    reminderMessage = "Warranty expires in " + days + " days: ";
                                } else {
                                    reminderMessage = "Warranty " + days + " \u101b\u1000\u103a\u1021\u1010\u103d\u1004\u103a\u1038 \u1000\u102f\u1014\u103a\u1019\u100a\u103a: ";
                                }
                                reminderMessage = reminderMessage + name;
                            }
                            dueReminders.add(new PendingReminder(warranty, reminderMessage));
                        }
                    }
                }
            }
            if (!dueReminders.isEmpty()) {
                SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                // Keys are committed synchronously before anything is posted, so a crash while
                // posting does not repeat these reminders on the next run.
                prefs.edit().putStringSet("flutter.warrantyReminderNotified", notified).commit();
                boolean appLockEnabled = object.optBoolean("appLockEnabled", false);
                Iterator iterator3 = dueReminders.iterator();
                while (iterator3.hasNext()) {
                    PendingReminder pendingReminder = (PendingReminder) iterator3.next();
                    WarrantyEntry warrantyEntry = (WarrantyEntry) pendingReminder.first;
                    String reminderMessage = (String) pendingReminder.second;
                    // One notification slot per warranty, derived from its id.
                    final int notificationId = 2000000 + (warrantyEntry.id.hashCode() & 0xfffff);
                    String notificationText = ReminderUtils.notificationText(lang, reminderMessage, appLockEnabled);

                    int sdkInt = Build.VERSION.SDK_INT;
                    // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; without it
                    // the notification for this reminder is skipped.
                    if (sdkInt >= 33) {
                        if (context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            continue;
                        }
                    }
                    final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (sdkInt >= 26) {
                        // Creating a channel that already exists does not reset its importance or
                        // the user's settings, so repeating it on each loop is fine.
                        nm.createNotificationChannel(new NotificationChannel("warranty_reminder", "Warranty reminder", NotificationManager.IMPORTANCE_DEFAULT));
                    }

                    Intent openIntent = new Intent(context, MainActivity.class);
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Tapping the notification opens MainActivity. All reminders share request
                    // code 1004, and FLAG_UPDATE_CURRENT makes them reuse one PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context,
                            1004,
                            openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= 26) {
                        builder = new Notification.Builder(context, "warranty_reminder");
                    } else {
                        builder = new Notification.Builder(context);
                    }
                    // With app lock on, VISIBILITY_SECRET keeps the notification off the lock
                    // screen.
                    if (appLockEnabled) {
                        builder.setVisibility(Notification.VISIBILITY_SECRET);
                    }

                    Notification notification = builder
                            .setSmallIcon(android.R.drawable.stat_notify_chat)
                            .setContentTitle("Mhat")
                            .setContentText(notificationText)
                            .setStyle(new Notification.BigTextStyle().bigText(notificationText))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();
                    nm.notify(notificationId, notification);
                }
            }
            // Rearming runs even when nothing was due, so the next future reminder, or a warranty
            // added since, still gets an alarm.
            scheduleNextAlarm(context);
        }
    }

    /**
     * Returns the earliest epoch millis at which a reminder should fire, or null when reminders
     * are off or none is pending. Keys already marked as notified are skipped. A future reminder
     * contributes its own 09:00 time. A reminder dated today whose time has passed contributes now
     * plus one minute, but only while the channel is enabled. Reminders from earlier days add
     * nothing.
     */
    public static final Long getNextReminderTime(final Context context) {
        JSONObject object;
        try {
            String string = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.mhat_v1", null);
            if (string != null) {
                object = new JSONObject(string);
            } else {
                object = null;
            }
        } catch (Exception e) {
            object = null;
        }
        if (object == null || !object.optBoolean("warrantyReminderEnabled", false)) {
            return null;
        }
        final long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        Set<String> notified = prefs.getStringSet("flutter.warrantyReminderNotified", EmptySets.EMPTY);
        if (notified == null) {
            notified = EmptySets.EMPTY;
        }
        final boolean channelEnabled = ReminderUtils.isChannelEnabled(context, "warranty_reminder");
        final List items = parseWarranties(object);
        Long next = null;
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            WarrantyEntry item = (WarrantyEntry) iterator.next();
            for (Number number : (List<Number>) reminderDays) {
                int reminderDay = number.intValue();
                Calendar clone = (Calendar) item.expiry.clone();
                clone.add(Calendar.DAY_OF_YEAR, -reminderDay);
                String notifiedKey = item.id + ":" + reminderDay + ":" + item.expiry.getTimeInMillis();
                if (!notified.contains(notifiedKey)) {
                    long time = clone.getTimeInMillis();
                    final Calendar alarmDate = Calendar.getInstance();
                    alarmDate.setTimeInMillis(time);
                    Calendar today = Calendar.getInstance();
                    // Example: with now at 10:30 and a reminder at 09:00 today, the reminder is
                    // overdue today and gives now+60000 if the channel is on. With now at 08:00,
                    // the same reminder is future and gives its 09:00 time. A reminder from
                    // yesterday reaches neither branch.
                    if (!(ReminderUtils.isSameDay(alarmDate, today) && time <= now)) {
                        if (time > now) {
                            if (next == null || time < next) {
                                next = time;
                            }
                        }
                    } else if (channelEnabled) {
                        // Reminder for today is still pending: fire it in a minute.
                        time = now + 60_000L;
                        if (time > now) {
                            if (next == null || time < next) {
                                next = time;
                            }
                        }
                    }
                }
            }
        }
        return next;
    }

    /**
     * Turns the warranties array into WarrantyEntry items in input order. It silently skips
     * non-object elements, blank ids, and expiryDate values that do not split into three integer
     * parts. An absent array yields an empty list, never null.
     */
    public static final ArrayList parseWarranties(JSONObject root) {
        JSONArray warranties = root.optJSONArray("warranties");
        ArrayList result = new ArrayList();
        if (warranties != null) {
            for (int i = 0, size = warranties.length(); i < size; i++) {
                JSONObject entry = warranties.optJSONObject(i);
                if (entry != null) {
                    String id = entry.optString("id");
                    if (!ReminderUtils.isBlank(id)) {
                        String expiryDate = entry.optString("expiryDate");
                        // Expected as year-month-day.
                        List parts = StringUtils.split(expiryDate, new String[]{"-"});
                        if (parts.size() == 3) {
                            Integer yearPart = StringUtils.toIntOrNull((String) parts.get(0));
                            if (yearPart != null) {
                                int year = yearPart;
                                Integer monthPart = StringUtils.toIntOrNull((String) parts.get(1));
                                if (monthPart != null) {
                                    // Calendar months are zero-based, so a month part of 3 becomes
                                    // 2.
                                    int month = monthPart - 1;
                                    Integer dayPart = StringUtils.toIntOrNull((String) parts.get(2));
                                    if (dayPart != null) {
                                        int day = dayPart;
                                        // The default lenient Calendar rolls out-of-range parts
                                        // over, so a day part of 32 lands in the next month
                                        // instead of being rejected.
                                        Calendar calendar = Calendar.getInstance();
                                        // clear() zeroes milliseconds and other leftovers from
                                        // getInstance, so the same date always gives the same
                                        // millis and the notified keys stay stable between runs.
                                        calendar.clear();
                                        // Reminders are anchored at 09:00 on the given day.
                                        calendar.set(year, month, day, 9, 0, 0);
                                        // A missing name becomes an empty string through
                                        // optString; the id is known to be non-blank from the
                                        // check above.
                                        result.add(new WarrantyEntry(Objects.requireNonNull(entry.optString("id")), Objects.requireNonNull(entry.optString("name")), calendar));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

}
