/*
 * Restores the app's reminder alarms whenever this receiver fires, which the class comment ties to
 * a reboot. The daily reminder is rescheduled first. The goal/debt alarm comes next and depends on
 * the app JSON kept in Flutter's shared preferences. Installment, warranty and summary alarms are
 * set last. The goal/debt alarm is set only when that JSON enables it and
 * ReminderScheduler.buildGoalDebtLines returns at least one line; in every other case it is
 * cancelled.
 */
package top.dorridor.mhat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

import unnamed.ReminderScheduler;
import unnamed.WarrantyReminders;

/**
 * Re-installs the reminder alarms after a reboot.
 */
public final class ReminderBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderScheduler.rescheduleDailyReminder(context);
        // json stays null if the preference is missing or fails to parse, and the else branch
        // below then cancels the goal/debt reminder.
        JSONObject json = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences",
                    Context.MODE_PRIVATE);
            String raw = prefs.getString("flutter.mhat_v1", null);
            if (raw != null) {
                json = new JSONObject(raw);
            }
        } catch (Exception ignored) {
        }
        if (json != null && json.optBoolean("goalDebtReminderEnabled", false)) {
            String lang = json.optString("lang", "my");
            if (!ReminderScheduler.buildGoalDebtLines(json, lang).isEmpty()) {
                // A value of 0 means no trigger time was stored; it is never in the future, so a
                // fresh time is computed instead.
                long saved = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .getLong("flutter.goalDebtReminderScheduledAt", 0L);
                // Reuse the saved trigger time only if it is still ahead and not before the next check day.
                if (saved > System.currentTimeMillis()
                        && !ReminderScheduler.startOfDay(saved).before(
                        ReminderScheduler.nextGoalDebtCheckDay(context))) {
                    ReminderScheduler.scheduleGoalDebtAlarm(context, saved);
                } else {
                    long triggerAt = ReminderScheduler.nextGoalDebtReminderMillis(context);
                    ReminderScheduler.scheduleGoalDebtAlarm(context, triggerAt);
                }
            } else {
                ReminderScheduler.cancelGoalDebtReminder(context);
            }
        } else {
            ReminderScheduler.cancelGoalDebtReminder(context);
        }
        // These three run whatever the goal/debt outcome was.
        ReminderScheduler.scheduleInstallmentAlarm(context);
        WarrantyReminders.scheduleNextAlarm(context);
        ReminderScheduler.scheduleSummaryReminders(context);
    }
}
