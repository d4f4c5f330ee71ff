/*
 * Schedules and shows local reminder notifications (daily expense reminder, goal/debt reminder,
 * installment reminders, weekly summary and end-of-month reflection) from the app's JSON data
 * stored under "flutter.mhat_v1" in the FlutterSharedPreferences file. Alarms are set through
 * AlarmManager with broadcast PendingIntents to ReminderReceiver, each kind identified by its own
 * action and request code (1001 daily, 1002 goal/debt, 1003 installment, 1006 weekly, 1007
 * reflection). The "show" methods post a notification and then call the matching scheduler to arm
 * the next alarm, so each alarm re-arms the next one. Bookkeeping keys in the same preferences
 * file carry state between runs: the last goal/debt notification time and the set of installment
 * month marks already notified.
 */
package unnamed;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import top.dorridor.mhat.MainActivity;
import top.dorridor.mhat.ReminderReceiver;

/**
 * All members are static. Every method takes its state from the Context passed in, through shared
 * preferences, AlarmManager and NotificationManager, so calls can come from a receiver or an
 * activity alike.
 */
public abstract class ReminderScheduler {
    /**
     * One-line static wrappers that pass a fixed value to a Notification.Builder setter, so
     * callers can make each call in one place.
     */
    public static void clearSettingsText(Notification.Builder builder) { builder.setSettingsText(null); }
    public static void clearShortcutId(Notification.Builder builder) { builder.setShortcutId(null); }
    public static void clearTimeoutAfter(Notification.Builder builder) { builder.setTimeoutAfter(0L); }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Icon createAdaptiveIcon(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    /**
     * Returns null when the JSON key is absent or when anything throws while parsing, because the
     * catch covers any Exception. Callers treat null the same as "reminder disabled".
     */
    public static ReminderSettings loadReminderSettings(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String raw = prefs.getString("flutter.mhat_v1", null);
            if (raw == null) return null;
            JSONObject json = new JSONObject(raw);
            // Uses Locale.US so the date text always uses ASCII digits and can be compared by
            // prefix with the stored record dates.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            boolean alreadyRecorded = false;
            JSONArray records = json.optJSONArray("records");
            if (records != null) {
                // A valid record counts as "recorded today" when its date string starts with
                // today's yyyy-MM-dd text, so a stored value carrying a time suffix after the date
                // still matches. The scan stops at the first match.
                for (int i = 0, length = records.length(); i < length; i++) {
                    JSONObject record = records.optJSONObject(i);
                    if (record != null) {
                        String id = record.optString("id", "");
                        // Records whose id ReminderUtils.isInvalidId rejects are ignored, as are
                        // non-object entries, so they never mark the day as recorded.
                        if (!ReminderUtils.isInvalidId(id)) {
                            String date = record.optString("date", "");
                            if (date.startsWith(today)) {
                                alreadyRecorded = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Defaults apply when a field is missing: disabled, 20:00, language "my", no app lock.
            // Hour and minute pass through MathUtils.clamp with bounds 0–23 and 0–59 before they
            // are used to set a Calendar.
            return new ReminderSettings(
                    json.optBoolean("reminderEnabled", false),
                    MathUtils.clamp(json.optInt("reminderHour", 20), 0, 23),
                    MathUtils.clamp(json.optInt("reminderMinute", 0), 0, 59),
                    json.optString("lang", "my"),
                    alreadyRecorded,
                    json.optBoolean("appLockEnabled", false)
            );
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Returns a new Calendar at local midnight of the day containing millis. Callers compare these
     * with before/after to work in whole days.
     */
    public static Calendar startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // Picks a time between 09:00 and 19:59 that stays the same for a given day.
    public static long seededReminderMillis(Calendar day) {
        // The seed depends only on the calendar date: year*10000 + month*100 + day, with the month
        // made 1-based. The same day therefore always yields the same reminder time, however often
        // it is recomputed.
        int seed = day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
        // seedHigh is the sign extension of seed, 0 for a positive seed. It fills the second state
        // word together with the bitwise complement in state4.
        int seedHigh = seed >> 31;
        int inverted = ~seed;
        SeededRandom random = new SeededRandom();
        random.state0 = seed;
        random.state1 = seedHigh;
        random.state2 = 0;
        random.state3 = 0;
        random.state4 = inverted;
        random.increment = seed << 10 ^ seedHigh >>> 4;
        if ((seed | seedHigh | inverted) != 0) {
            // The generator is advanced 64 steps before the single draw that picks the time. The
            // result comes from the mixed state rather than from the raw seed words.
            for (int i = 0; i < 64; i++) {
                random.nextInt();
            }
            // 540 is 09:00 in minutes, and the draw below 660 adds up to 10h59m. For example, a
            // draw of 125 gives 665, which becomes hour 11 (665/60) and minute 5 (665%60).
            int minuteOfDay = random.nextIntBelow(660) + 540;
            // Clones the day so the caller's Calendar is left unchanged, and keeps its date while
            // replacing only the time fields.
            Calendar result = (Calendar) day.clone();
            result.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
            result.set(Calendar.MINUTE, minuteOfDay % 60);
            result.set(Calendar.SECOND, 0);
            result.set(Calendar.MILLISECOND, 0);
            return result.getTimeInMillis();
        }
        ErrorUtils.fail("Initial state must have at least one non-zero element.");
        return 0L;
    }

    // Due date of an installment in the month at the given offset, clamped to the month's last day.
    public static long installmentDueMillis(InstallmentItem item, int monthOffset) {
        // Starts from the current moment and moves monthOffset months, then pins the time to
        // 09:00:00.000 on that month's dueDay.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, monthOffset);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The last day is read after the month is fixed, so a dueDay of 31 becomes 30 in a 30-day
        // month and 28 in a 28-day February.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(item.dueDay, lastDay));
        return calendar.getTimeInMillis();
    }

    // Goal/debt reminders are shown at most once every three days.
    public static Calendar nextGoalDebtCheckDay(Context context) {
        // A stored value of 0 (the default) means no goal/debt reminder has been shown yet, so
        // today is returned.
        long lastNotifiedAt = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getLong("flutter.goalDebtReminderLastNotifiedAt", 0L);
        Calendar today = startOfDay(System.currentTimeMillis());
        if (lastNotifiedAt > 0L) {
            // The earliest allowed day is three calendar days after the last notification's day,
            // regardless of its hour. Notified any time on day D, the next check day is D+3. If
            // today is already D+3 or later, today is returned.
            Calendar earliest = startOfDay(lastNotifiedAt);
            earliest.add(Calendar.DAY_OF_YEAR, 3);
            if (earliest.after(today)) {
                return earliest;
            }
        }
        return today;
    }

    public static JSONObject loadAppDataJson(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String raw = prefs.getString("flutter.mhat_v1", null);
            if (raw == null) return null;
            return new JSONObject(raw);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Replaces any existing target. It reports failure only for IOException; other exceptions
     * propagate to the caller.
     */
    public static boolean moveFile(File source, File target) {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException unused) {
            return false;
        }
    }

    /**
     * Takes the fixed daily time for the next allowed check day. If that moment has already passed
     * (for example, today's time is 10:05 and it is now 14:00), it uses the following day's fixed
     * time, which always lies in the future.
     */
    public static long nextGoalDebtReminderMillis(Context context) {
        Calendar checkDay = nextGoalDebtCheckDay(context);
        long timeMillis = seededReminderMillis(checkDay);
        if (timeMillis > System.currentTimeMillis()) {
            return timeMillis;
        }
        Calendar nextDay = (Calendar) checkDay.clone();
        nextDay.add(Calendar.DAY_OF_YEAR, 1);
        return seededReminderMillis(nextDay);
    }

    public static Long nextInstallmentReminderMillis(Context context) {
        JSONObject data = loadAppDataJson(context);
        // Returns null when there is no data or installment reminders are off;
        // scheduleInstallmentAlarm then cancels the alarm.
        if (data == null || !data.optBoolean("installmentReminderEnabled", false)) return null;
        long now = System.currentTimeMillis();

        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

        // Mark keys that were already notified, written by showInstallmentReminders. A missing set
        // is treated as empty.
        Set<String> notified = prefs.getStringSet("flutter.installmentReminderNotified", EmptySets.EMPTY);

        if (notified == null) notified = EmptySets.EMPTY;

        // Read once before the loop. It decides whether a due time that falls today but has
        // already passed should still fire soon.
        boolean pastDueEnabled = ReminderUtils.isChannelEnabled(context, "installment_reminder");

        Long next = null;

        for (InstallmentItem item : parseInstallments(data)) {
            // Checks the previous, current and next month's due dates for each item and keeps the
            // earliest one still in the future.
            for (int monthOffset = -1; monthOffset <= 1; monthOffset++) {
                long due = installmentDueMillis(item, monthOffset);
                Calendar dueCal = Calendar.getInstance();
                dueCal.setTimeInMillis(due);
                boolean isToday = ReminderUtils.isSameDay(dueCal, Calendar.getInstance());

                // The key is the item id plus the due date's year and 1-based month without
                // padding, in the form id:year-month, the same format showInstallmentReminders
                // stores. A month already notified is skipped.
                String markKey = item.id + ":" + dueCal.get(Calendar.YEAR) + "-" + (dueCal.get(Calendar.MONTH) + 1);
                if (notified.contains(markKey)) continue;

                // A due time today that has passed is moved to one minute from now, so the alarm
                // still fires today when the channel is enabled. If the channel is disabled it is
                // skipped entirely, leaving the next month's date as the candidate.
                if (isToday && due <= now) {
                    if (!pastDueEnabled) continue;
                    due = now + 60000L;
                }

                // Past due times from earlier days fail the due > now test and are dropped. Only
                // the minimum future time survives.
                if (due > now && (next == null || due < next)) {
                    next = due;
                }
            }
        }

        return next;
    }

    /**
     * Keeps only debts of kind "installment" with a valid id and an amount minus repaid above
     * zero. The remaining balance is computed here so callers need not recompute it.
     */
    public static ArrayList<InstallmentItem> parseInstallments(JSONObject data) {
        ArrayList<InstallmentItem> items = new ArrayList<>();
        JSONArray debts = data.optJSONArray("debts");

        if (debts != null) {
            for (int i = 0, length = debts.length(); i < length; i++) {
                JSONObject debt = debts.optJSONObject(i);
                if (debt == null) continue;

                String id = debt.optString("id");
                if (ReminderUtils.isInvalidId(id) || !debt.optString("kind").equals("installment")) continue;

                double remaining = debt.optDouble("amount") - debt.optDouble("repaid");
                if (remaining <= 0.0) continue;

                // dueDay defaults to 1 and passes through MathUtils.clamp with bounds 1–31;
                // installmentDueMillis then lowers it further to the month's real length.
                items.add(new InstallmentItem(
                        debt.optString("id"),
                        debt.optString("person"),
                        debt.optDouble("monthlyAmount"),
                        remaining,
                        MathUtils.clamp(debt.optInt("dueDay", 1), 1, 31)
                ));
            }
        }

        return items;
    }

    /**
     * Builds one text line per open non-installment debt and per unfinished saving goal;
     * scheduleGoalDebtReminder shows one of them at random. An empty list tells the caller there
     * is nothing to remind about.
     */
    public static ArrayList<String> buildGoalDebtLines(JSONObject data, String lang) {
        String currency = data.optString("currency", "ကျပ်");
        ArrayList<String> lines = new ArrayList<>();
        JSONArray debts = data.optJSONArray("debts");

        if (debts != null) {
            for (int i = 0, length = debts.length(); i < length; i++) {
                JSONObject debt = debts.optJSONObject(i);
                if (debt == null) continue;

                String id = debt.optString("id", "");
                if (ReminderUtils.isInvalidId(id)) continue;

                double remaining = debt.optDouble("amount") - debt.optDouble("repaid");
                if (remaining <= 0) continue;

                String kind = debt.optString("kind", "");
                // Installments are left out here because they have their own due-date reminders in
                // showInstallmentReminders.
                if (kind.equals("installment")) continue;

                String person = debt.optString("person", "");
                // Rounds to a whole number with grouping separators from the default locale, so
                // 1234567.8 becomes "1,234,568" in an English locale.
                String amount = String.format("%,.0f", remaining);

                // Only the exact direction "payable" is shown as payable. Any other value,
                // including a missing one, is shown as receivable.
                if (debt.optString("direction").equals("payable")) {
                    if (lang.equals("en")) {
                        lines.add("Payable: " + person + " — " + amount + " " + currency + " left");
                    } else {
                        lines.add("ပေးစရာ: " + person + " — " + amount + " " + currency + " ကျန်သည်");
                    }
                } else {
                    if (lang.equals("en")) {
                        lines.add("Receivable: " + person + " — " + amount + " " + currency + " left");
                    } else {
                        lines.add("ရစရာ: " + person + " — " + amount + " " + currency + " ကျန်သည်");
                    }
                }
            }
        }

        JSONArray goals = data.optJSONArray("savingGoals");
        if (goals != null) {
            for (int i = 0, length = goals.length(); i < length; i++) {
                JSONObject goal = goals.optJSONObject(i);
                if (goal == null) continue;

                String id = goal.optString("id", "");
                if (ReminderUtils.isInvalidId(id)) continue;

                double remaining = goal.optDouble("target") - goal.optDouble("saved");
                if (remaining <= 0) continue;

                String amount = String.format("%,.0f", remaining);
                if (lang.equals("en")) {
                    lines.add("Saving Goal: " + goal.optString("name", "") + " — " + amount + " " + currency + " to go");
                } else {
                    lines.add("Saving Goal: " + goal.optString("name", "") + " — " + amount + " " + currency + " လိုသေးသည်");
                }
            }
        }

        return lines;
    }

    /**
     * Clears the stored scheduled time as well as the alarm, so no stale schedule remains after
     * the reminder is turned off or has nothing to say.
     */
    public static void cancelGoalDebtReminder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        prefs.edit().remove("flutter.goalDebtReminderScheduledAt").apply();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The Intent's component and action plus request code 1002 must match those used in
        // scheduleGoalDebtAlarm, or cancel would not find the armed alarm.
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("top.dorridor.mhat.GOAL_DEBT_REMINDER");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1002,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        alarmManager.cancel(pendingIntent);
    }

    public static void cancelInstallmentReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Must match scheduleInstallmentAlarm's action and request code 1003 for the cancel to hit
        // the same PendingIntent.
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("top.dorridor.mhat.INSTALLMENT_REMINDER");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1003,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Only the daily reminder tries an exact alarm. Every other reminder here is armed with the
     * inexact setAndAllowWhileIdle.
     */
    public static void scheduleDailyAlarm(Context context, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("top.dorridor.mhat.DAILY_REMINDER");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1001,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        boolean canUseExact = true;

        // From API 31 exact alarms need the user's permission. Without it the exact call is not
        // attempted, and the inexact alarm below is set instead.
        if (Build.VERSION.SDK_INT >= 31) {
            canUseExact = alarmManager.canScheduleExactAlarms();
        }

        if (canUseExact) {
            try {
                // A SecurityException here, for example when the permission is revoked between the
                // check and the call, falls through to the inexact alarm instead of leaving no
                // alarm set.
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                );
                return;
            } catch (SecurityException ignored) {
                // Fall back below.
            }
        }

        alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
        );
    }

    public static void scheduleGoalDebtAlarm(Context context, long triggerAtMillis) {
        // A requested time on a day before the next allowed check day would break the three-day
        // spacing, so it is replaced by the fixed time on the allowed day. Times on or after that
        // day are kept as passed.
        Calendar scheduledCheckDay = startOfDay(triggerAtMillis);
        Calendar nextCheckDay = nextGoalDebtCheckDay(context);

        if (scheduledCheckDay.before(nextCheckDay)) {
            triggerAtMillis = nextGoalDebtReminderMillis(context);
        }

        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // The final trigger time is stored under flutter.goalDebtReminderScheduledAt;
        // cancelGoalDebtReminder removes it again.
        prefs.edit().putLong("flutter.goalDebtReminderScheduledAt", triggerAtMillis).apply();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("top.dorridor.mhat.GOAL_DEBT_REMINDER");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1002,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Setting a PendingIntent with the same request code and action replaces any goal/debt
        // alarm already armed, so repeated calls never stack alarms.
        alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
        );
    }

    /**
     * With the reminder disabled or the settings unreadable, the alarm is cancelled rather than
     * left armed.
     */
    public static void rescheduleDailyReminder(Context context) {
        ReminderSettings settings = loadReminderSettings(context);

        if (settings == null || !settings.enabled) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.setAction("top.dorridor.mhat.DAILY_REMINDER");

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1001,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            alarmManager.cancel(pendingIntent);
            return;
        }

        Calendar now = Calendar.getInstance();
        Calendar alarmTime = Calendar.getInstance();

        alarmTime.set(Calendar.HOUR_OF_DAY, settings.hour);
        alarmTime.set(Calendar.MINUTE, settings.minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        // Moves to tomorrow when today's entry is already recorded or the chosen time is not
        // strictly after now. Set to 20:00, a call at 21:15 arms tomorrow 20:00, and so does a
        // call at 18:00 once today is recorded.
        if (settings.recordedToday || !alarmTime.after(now)) {
            alarmTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        scheduleDailyAlarm(context, alarmTime.getTimeInMillis());
    }

    /**
     * Called when the daily alarm fires. It posts only if enabled and nothing is recorded today,
     * and always re-arms the next day's alarm while enabled. When disabled or unreadable it
     * cancels the alarm instead.
     */
    public static void showDailyReminder(Context context) {
        ReminderSettings settings = loadReminderSettings(context);

        if (settings != null && settings.enabled) {
            if (!settings.recordedToday) {
                String lang = settings.lang;
                boolean lockscreenHide = settings.appLockEnabled;
                int sdk = Build.VERSION.SDK_INT;

                // Below API 33 no runtime notification permission exists. From API 33 the
                // notification is silently skipped without POST_NOTIFICATIONS, but the alarm is
                // still rescheduled below.
                if (sdk < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (sdk >= 26) {
                        ChannelSupport.prepare();
                        // Channels exist only from API 26. Creating one with an existing id does
                        // not reset settings the user changed on it.
                        manager.createNotificationChannel(
                                new NotificationChannel(
                                        "daily_reminder",
                                        "Daily reminder",
                                        NotificationManager.IMPORTANCE_DEFAULT
                                )
                        );
                    }

                    Intent openApp = new Intent(context, MainActivity.class);
                    openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Request code 1001 here is an activity PendingIntent, so it does not collide
                    // with the broadcast alarm of the same code.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            context,
                            1001,
                            openApp,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

                    String text = ReminderUtils.notificationText(lang,
                            lang.equals("en") ? "Don't forget to record today's expenses"
                                    : "\u1012\u102e\u1014\u1031\u1037 \u1021\u101e\u102f\u1036\u1038\u1005\u101b\u102d\u1010\u103a \u1019\u103e\u1010\u103a\u1016\u102d\u102f\u1037 \u1019\u1019\u1031\u1037\u1014\u1032\u1037\u1014\u1031\u102c\u103a",
                            lockscreenHide);

                    Notification.Builder builder = sdk >= 26
                            ? new Notification.Builder(context, "daily_reminder")
                            : new Notification.Builder(context);

                    // With app lock on, the notification is hidden on the lock screen. The same
                    // flag is also passed into ReminderUtils.notificationText.
                    if (lockscreenHide) {
                        builder.setVisibility(Notification.VISIBILITY_SECRET);
                    }

                    Notification builtNotification = builder
                            .setSmallIcon(android.R.drawable.stat_notify_chat)
                            .setContentTitle("Mhat")
                            .setContentText(text)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build();
                    // A fixed id 1001 means a new daily reminder replaces an earlier one still
                    // showing instead of adding another.
                    manager.notify(1001, builtNotification);
                }
            }
            // Runs after posting. loadReminderSettings is read again inside, so the next alarm
            // goes to tomorrow when now is past the set time.
            rescheduleDailyReminder(context);
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("top.dorridor.mhat.DAILY_REMINDER");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1001,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Called to (re)arm and, when allowed, fire the goal/debt reminder. It posts at most once per
     * three-day window, and only when the feature is on and at least one debt or goal is still
     * open; otherwise it cancels.
     */
    public static void scheduleGoalDebtReminder(Context context) {
        JSONObject data = loadAppDataJson(context);

        if (data == null || !data.optBoolean("goalDebtReminderEnabled", false)) {
            cancelGoalDebtReminder(context);
            return;
        }

        String lang = data.optString("lang", "my");
        ArrayList<String> lines = buildGoalDebtLines(data, lang);

        if (lines.isEmpty()) {
            cancelGoalDebtReminder(context);
            return;
        }

        // Inside the three-day window nothing is posted; only the alarm is armed for the next
        // allowed day.
        if (startOfDay(System.currentTimeMillis()).before(nextGoalDebtCheckDay(context))) {
            scheduleGoalDebtAlarm(context, nextGoalDebtReminderMillis(context));
            return;
        }

        // With the channel disabled nothing is posted and the last-notified time is left
        // unchanged, so the next allowed day does not move.
        if (!ReminderUtils.isChannelEnabled(context, "goal_debt_reminder")) {
            scheduleGoalDebtAlarm(context, nextGoalDebtReminderMillis(context));
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Written with commit before posting. It is recorded even when the permission check below
        // skips the notification, so the three-day gap starts from this run either way.
        prefs.edit().putLong("flutter.goalDebtReminderLastNotifiedAt", System.currentTimeMillis()).commit();

        RandomSource random = Randoms.DEFAULT;
        if (lines.isEmpty()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        // Shows a single line chosen by index from random.nextInt(lines.size()) rather than all
        // open items.
        String text = lines.get(random.nextInt(lines.size()));
        boolean lockscreenHide = data.optBoolean("appLockEnabled", false);
        text = ReminderUtils.notificationText(lang, text, lockscreenHide);

        int sdk = Build.VERSION.SDK_INT;

        if (sdk < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (sdk >= 26) {
                ChannelSupport.prepare();
                manager.createNotificationChannel(
                        new NotificationChannel(
                                "goal_debt_reminder",
                                "Debt / Saving Goal reminder",
                                NotificationManager.IMPORTANCE_DEFAULT
                        )
                );
            }

            Intent openApp = new Intent(context, MainActivity.class);
            openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    1002,
                    openApp,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder builder = sdk >= 26
                    ? new Notification.Builder(context, "goal_debt_reminder")
                    : new Notification.Builder(context);

            if (lockscreenHide) {
                builder.setVisibility(Notification.VISIBILITY_SECRET);
            }

            Notification builtNotification = builder
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle("Mhat")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            manager.notify(1002, builtNotification);
        }

        // Runs after the last-notified time was written, so nextGoalDebtCheckDay now returns today
        // plus three days. The alarm lands on that day's fixed time.
        scheduleGoalDebtAlarm(context, nextGoalDebtReminderMillis(context));
    }

    /**
     * Posts one notification per installment due today that was not yet marked, records the marks,
     * then arms the next installment alarm. Turned off, it cancels instead; with the channel
     * disabled, it only re-arms.
     */
    public static void showInstallmentReminders(Context context) {
        JSONObject data = loadAppDataJson(context);
        if (data == null || !data.optBoolean("installmentReminderEnabled", false)) {
            cancelInstallmentReminder(context);
            return;
        }

        if (!ReminderUtils.isChannelEnabled(context, "installment_reminder")) {
            scheduleInstallmentAlarm(context);
            return;
        }

        String lang = data.optString("lang", "my");
        String currency = data.optString("currency", "ကျပ်");
        Calendar today = Calendar.getInstance();

        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        Set<String> storedNotified = prefs.getStringSet("flutter.installmentReminderNotified", EmptySets.EMPTY);
        // Works on a copy because the set returned by getStringSet must not be modified in place.
        // The copy is what gets stored back.
        Set<String> notifiedMarks = storedNotified == null ? new LinkedHashSet<>() : new LinkedHashSet<>(storedNotified);

        ArrayList<PendingReminder> pendingReminders = new ArrayList<>();
        for (InstallmentItem item : parseInstallments(data)) {
            // Only last month's and this month's due dates are checked; the first one falling today wins.
            Calendar dueCal = null;
            for (int monthOffset = -1; monthOffset < 1; monthOffset++) {
                Calendar candidate = Calendar.getInstance();
                candidate.setTimeInMillis(installmentDueMillis(item, monthOffset));
                if (ReminderUtils.isSameDay(candidate, today)) {
                    dueCal = candidate;
                    break;
                }
            }

            if (dueCal != null) {
                String markKey = item.id + ":" + dueCal.get(Calendar.YEAR) + "-" + (dueCal.get(Calendar.MONTH) + 1);
                if (!notifiedMarks.contains(markKey)) {
                    notifiedMarks.add(markKey);

                    double chunk = item.monthlyAmount;
                    // The amount shown is the monthly amount capped by what is still owed, or the
                    // whole remainder when no positive monthly amount is set. With monthly 50,000
                    // and 30,000 left, it shows 30,000.
                    double monthlyAmount = chunk > 0 ? Math.min(chunk, item.remaining) : item.remaining;
                    String amount = String.format("%,.0f", monthlyAmount);

                    String text = lang.equals("en")
                            ? "Installment due today: " + item.person + " — " + amount + " " + currency
                            : "ဒီနေ့ အရစ်ကျ ပေးရမယ်: " + item.person + " — " + amount + " " + currency;
                    pendingReminders.add(new PendingReminder(item, text));
                }
            }
        }

        if (!pendingReminders.isEmpty()) {
            // Marks are committed before any notification is posted and even when the permission
            // check later skips it, so the same month is not reported twice.
            // scheduleInstallmentAlarm below then also skips it.
            prefs.edit().putStringSet("flutter.installmentReminderNotified", notifiedMarks).commit();

            boolean lockscreenHide = data.optBoolean("appLockEnabled", false);

            for (PendingReminder reminder : pendingReminders) {
                InstallmentItem item = (InstallmentItem) reminder.first;
                String text = (String) reminder.second;
                // Ids fall in 100000 to 1148575 (0xFFFFF is 1048575), apart from the fixed ids
                // 1001–1007. Each item keeps its own notification, and an item's later
                // notification replaces its earlier one.
                int notificationId = 100000 + (item.id.hashCode() & 0xFFFFF);

                text = ReminderUtils.notificationText(lang, text, lockscreenHide);
                int sdk = Build.VERSION.SDK_INT;

                if (sdk >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (sdk >= 26) {
                    ChannelSupport.prepare();
                    manager.createNotificationChannel(
                            new NotificationChannel(
                                    "installment_reminder",
                                    "Installment reminder",
                                    NotificationManager.IMPORTANCE_DEFAULT
                            )
                    );
                }

                Intent openApp = new Intent(context, MainActivity.class);
                openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // All installment notifications share content request code 1003. Their Intents are
                // identical, so they resolve to one PendingIntent that opens the main activity.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context,
                        1003,
                        openApp,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                Notification.Builder builder = sdk >= 26
                        ? new Notification.Builder(context, "installment_reminder")
                        : new Notification.Builder(context);

                if (lockscreenHide) {
                    builder.setVisibility(Notification.VISIBILITY_SECRET);
                }

                Notification builtNotification = builder
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle("Mhat")
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();
                manager.notify(notificationId, builtNotification);
            }
        }

        // Runs after the marks are stored, so nextInstallmentReminderMillis no longer sees the
        // items just notified and arms the next future due date.
        scheduleInstallmentAlarm(context);
    }

    public static void scheduleInstallmentAlarm(Context context) {
        // null means reminders are off or no unmarked future due date exists in the three months
        // checked, so any armed alarm is cancelled.
        Long triggerAtMillis = nextInstallmentReminderMillis(context);
        if (triggerAtMillis == null) {
            cancelInstallmentReminder(context);
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("top.dorridor.mhat.INSTALLMENT_REMINDER");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1003,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    /**
     * Builds the same broadcast shape used for the other alarms. The action and request code
     * together identify which alarm is set or cancelled.
     */
    public static PendingIntent broadcastPendingIntent(int requestCode, Context context, String action) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(action);

        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Registers with no permission, the default handler and flags 0.
     */
    public static Intent registerReceiverWithoutFlags(WebViewActivity activity, WebViewBroadcastReceiver receiver, IntentFilter filter) {
        return activity.registerReceiver(receiver, filter, null, null, 0);
    }

    /**
     * Same as above but passes Context.RECEIVER_EXPORTED, so broadcasts from other apps can reach
     * the receiver.
     */
    public static Intent registerExportedReceiver(WebViewActivity activity, WebViewBroadcastReceiver receiver, IntentFilter filter) {
        return activity.registerReceiver(receiver, filter, null, null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Arms or cancels the weekly summary and monthly reflection alarms independently, each by its
     * own flag. Missing data cancels both.
     */
    public static void scheduleSummaryReminders(Context context) {
        JSONObject data = loadAppDataJson(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (data != null && data.optBoolean("weeklySummaryEnabled", false)) {
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, 19);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);

            // Next Sunday at 19:00 that is still in the future.
            while (next.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY || !next.after(Calendar.getInstance())) {
                next.add(Calendar.DAY_OF_YEAR, 1);
            }

            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    next.getTimeInMillis(),
                    broadcastPendingIntent(
                            1006,
                            context,
                            "top.dorridor.mhat.WEEKLY_SUMMARY"
                    )
            );
        } else {
            alarmManager.cancel(
                    broadcastPendingIntent(
                            1006,
                            context,
                            "top.dorridor.mhat.WEEKLY_SUMMARY"
                    )
            );
        }

        if (data != null && data.optBoolean("reflectionReminderEnabled", false)) {
            Calendar next = Calendar.getInstance();
            // Targets 19:00 on the last day of the current month.
            next.set(Calendar.DAY_OF_MONTH, next.getActualMaximum(Calendar.DAY_OF_MONTH));
            next.set(Calendar.HOUR_OF_DAY, 19);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);

            // Adding a month can land short of the new month's end, for example the 30th of a
            // 30-day month moves to the 30th of a following 31-day month. The day is therefore
            // reset to that month's actual last day.
            if (!next.after(Calendar.getInstance())) {
                next.add(Calendar.MONTH, 1);
                next.set(Calendar.DAY_OF_MONTH, next.getActualMaximum(Calendar.DAY_OF_MONTH));
            }

            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    next.getTimeInMillis(),
                    broadcastPendingIntent(
                            1007,
                            context,
                            "top.dorridor.mhat.REFLECTION_REMINDER"
                    )
            );
        } else {
            alarmManager.cancel(
                    broadcastPendingIntent(
                            1007,
                            context,
                            "top.dorridor.mhat.REFLECTION_REMINDER"
                    )
            );
        }
    }

    /**
     * Posts one notification with the given title on the weekly_summary channel. id serves as both
     * the notification id and the content request code, so calls with different ids coexist and a
     * repeated id replaces the earlier one.
     */
    public static void showWeeklySummaryNotification(
            Context context, String title, int id, String lang, boolean lockscreenHide
    ) {
        String text = ReminderUtils.notificationText(lang, title, lockscreenHide);
        int sdk = Build.VERSION.SDK_INT;

        // Returns without posting when the notification permission is missing on API 33 or later.
        if (sdk >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (sdk >= 26) {
            ChannelSupport.prepare();
            manager.createNotificationChannel(
                    new NotificationChannel(
                            "weekly_summary",
                            "Weekly summary",
                            NotificationManager.IMPORTANCE_DEFAULT
                    )
            );
        }

        Intent openApp = new Intent(context, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                id,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = sdk >= 26
                ? new Notification.Builder(context, "weekly_summary")
                : new Notification.Builder(context);

        if (lockscreenHide) {
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }

        Notification builtNotification = builder
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Mhat")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(id, builtNotification);
    }

    public static void clearBadgeIconType(Notification.Builder builder) { builder.setBadgeIconType(Notification.BADGE_ICON_NONE); }
    public static void clearGroupAlertBehavior(Notification.Builder builder) { builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL); }
}
