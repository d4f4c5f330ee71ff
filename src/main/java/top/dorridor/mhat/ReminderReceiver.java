/*
 * Handles every reminder alarm, switching on the intent action. Goal/debt, installment and
 * warranty actions are passed straight to their schedulers. Weekly-summary and reflection actions
 * build notification text from the stored app JSON and then reschedule the summary reminders, so
 * the chain continues. Any other action reschedules the daily reminder. The weekly summary adds up
 * income and expense for the last seven days and counts a streak of consecutive days that have at
 * least one record.
 */
package top.dorridor.mhat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.LanguageUtils;
import unnamed.ReminderScheduler;
import unnamed.ReminderUtils;
import unnamed.TextBuilder;
import unnamed.WarrantyReminders;

public final class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LanguageUtils.isEqual(intent.getAction(), "top.dorridor.mhat.GOAL_DEBT_REMINDER")) {
            ReminderScheduler.scheduleGoalDebtReminder(context);
            return;
        }
        if (LanguageUtils.isEqual(intent.getAction(), "top.dorridor.mhat.INSTALLMENT_REMINDER")) {
            ReminderScheduler.showInstallmentReminders(context);
            return;
        }
        if (LanguageUtils.isEqual(intent.getAction(), "top.dorridor.mhat.WARRANTY_REMINDER")) {
            WarrantyReminders.showDueNotifications(context);
            return;
        }
        if (LanguageUtils.isEqual(intent.getAction(), "top.dorridor.mhat.WEEKLY_SUMMARY")) {
            JSONObject appData = ReminderScheduler.loadAppDataJson(context);
            if (appData != null && appData.optBoolean("weeklySummaryEnabled", false)) {
                String lang = appData.optString("lang", "my");
                // Gives the same yyyy-MM-dd key as the first ten characters of a record date, so
                // the streak lookups match the entries in daysActive.
                DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Set<String> daysActive = new LinkedHashSet<>();
                double income = 0;
                double expense = 0;
                Calendar cal = Calendar.getInstance();
                // The window is today plus the six days before it, starting at midnight.
                cal.add(Calendar.DAY_OF_YEAR, -6);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long weekStart = cal.getTimeInMillis();

                JSONArray records = appData.optJSONArray("records");
                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject r = records.optJSONObject(i);
                        if (r == null) {
                            continue;
                        }
                        // Records without an id are skipped entirely; they count toward neither
                        // the totals nor the streak.
                        String id = r.optString("id");
                        if (ReminderUtils.isEmpty(id)) {
                            continue;
                        }
                        String date = r.optString("date");
                        // The day is added before the time filter below, so records older than the
                        // window still extend the streak.
                        if (date.length() >= 10) {
                            daysActive.add(date.substring(0, 10));
                        }
                        long t = 0;
                        try {
                            // A date that lacks the time part or fails to parse leaves t at 0.
                            // That is before weekStart, so the record is left out of the totals
                            // while still counting for the streak. DateFormat.parse(String)
                            // ignores trailing text such as fractional seconds.
                            SimpleDateFormat p = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            Date parsed = p.parse(date);
                            if (parsed != null) {
                                t = parsed.getTime();
                            }
                        } catch (Exception e) {
                            t = 0;
                        }
                        if (t < weekStart) {
                            continue;
                        }
                        // Types other than "income" and "expense" are ignored, and a missing
                        // amount adds 0.
                        String type = r.optString("type");
                        if (LanguageUtils.isEqual(type, "income")) {
                            income += r.optDouble("amount", 0.0);
                        } else if (LanguageUtils.isEqual(type, "expense")) {
                            expense += r.optDouble("amount", 0.0);
                        }
                    }
                }

                // Consecutive days with records, counted back from today (or yesterday if today has none).
                int streak = 0;
                Calendar s = Calendar.getInstance();
                // If today has no record yet, counting starts from yesterday, so a day still in
                // progress does not reset the streak. With records yesterday and the day before
                // but none today, streak is 2.
                if (!daysActive.contains(fmt.format(s.getTime()))) {
                    s.add(Calendar.DAY_OF_YEAR, -1);
                }
                while (daysActive.contains(fmt.format(s.getTime()))) {
                    streak++;
                    s.add(Calendar.DAY_OF_YEAR, -1);
                }
                // The totals are cast to long, which drops fractions: 1234.9 shows as 1234. Any
                // lang other than "en" gets the non-English text.
                String body = LanguageUtils.isEqual(lang, "en")
                        ? TextBuilder.start("This week: income ", (long) income, ", expense ")
                        .append((long) expense)
                        .append(" \u00b7 ")
                        .append(streak)
                        .append("-day streak")
                        .toString()
                        : TextBuilder.start("\u1012\u102e\u1021\u1015\u1010\u103a \u101d\u1004\u103a\u1004\u103d\u1031 ", (long) income, "\u104a \u1000\u102f\u1014\u103a\u1000\u103b\u1005\u101b\u102d\u1010\u103a ")
                        .append((long) expense)
                        .append(" \u00b7 \u1006\u1000\u103a\u1010\u102d\u102f\u1000\u103a ")
                        .append(streak)
                        .append(" \u101b\u1000\u103a")
                        .toString();
                // Weekly summary passes 1006 here and the reflection reminder passes 1007 to the
                // same method.
                ReminderScheduler.showWeeklySummaryNotification(context, body, 1006, lang,
                        appData.optBoolean("appLockEnabled", false));
            }
            // Rescheduled even when the summary is disabled or no data loaded, so the next alarm
            // still gets set.
            ReminderScheduler.scheduleSummaryReminders(context);
            return;
        }
        if (LanguageUtils.isEqual(intent.getAction(), "top.dorridor.mhat.REFLECTION_REMINDER")) {
            JSONObject appData = ReminderScheduler.loadAppDataJson(context);
            if (appData != null && appData.optBoolean("reflectionReminderEnabled", false)) {
                String lang = appData.optString("lang", "my");
                String body = LanguageUtils.isEqual(lang, "en")
                        ? "Month-end: write your monthly reflection in Report"
                        : "\u101c\u1000\u102f\u1014\u103a\u1015\u103c\u102e \u2014 Report \u1019\u103e\u102c \u101c\u1001\u103b\u102f\u1015\u103a \u1015\u103c\u1014\u103a\u101e\u102f\u1036\u1038\u101e\u1015\u103a\u1001\u103b\u1000\u103a \u101b\u1031\u1038\u1015\u102b";
                ReminderScheduler.showWeeklySummaryNotification(
                        context, body, 1007, lang, appData.optBoolean("appLockEnabled", false));
            }
            ReminderScheduler.scheduleSummaryReminders(context);
            return;
        }
        // Reached for any action not matched above, including a null action.
        ReminderScheduler.showDailyReminder(context);
    }
}
