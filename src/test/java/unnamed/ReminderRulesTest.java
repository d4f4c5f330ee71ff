/*
 * The rules the reminder jobs rest on: the seeded daily time, due dates, what parsing skips,
 * goal/debt wording, settings defaults and the weekly streak.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.dorridor.mhat.ReminderTest.day;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kotlin.random.RandomKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.dorridor.mhat.ReminderReceiver;

@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

    /**
     * Stores app data the way Flutter's shared_preferences plugin does, under the
     * flutter.-prefixed key. commit() writes synchronously, so the next load sees the data.
     */
    private static void storeApp(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.mhat_v1", json).commit();
    }

    @Test
    public void seededTimeIsFixedPerDayAndWithinDaytime() {
        // The loop covers 400 consecutive days from 1 Jan 2000, crossing a leap February and a
        // year end. Each day's seed is yyyymmdd, for example 20000101.
        Calendar day = Calendar.getInstance();
        day.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        for (int i = 0; i < 400; i++) {
            long millis = ReminderScheduler.seededReminderMillis(day);
            // A clone of the same day must give the same millis, so the time depends only on the
            // date.
            assertEquals(millis, ReminderScheduler.seededReminderMillis((Calendar) day.clone()));
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(millis);
            int seed = day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
            // The expected minute of day is 540 plus a value in 0..659, so the time falls between
            // 09:00 and 19:59 on that same day.
            assertEquals(540 + RandomKt.Random(seed).nextInt(660), time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
            assertEquals(day.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Test
    public void installmentDueDayClampsToMonthEnd() {
        // With a due day of 31, every one of twelve month offsets lands on the month's last day,
        // for example 30 in April and 28 or 29 in February, at 09:00.
        InstallmentItem item = new InstallmentItem("i", "p", 1, 1, 31);
        for (int offset = 0; offset < 12; offset++) {
            Calendar due = Calendar.getInstance();
            due.setTimeInMillis(ReminderScheduler.installmentDueMillis(item, offset));
            assertEquals(due.getActualMaximum(Calendar.DAY_OF_MONTH), due.get(Calendar.DAY_OF_MONTH));
            assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        }
    }

    @Test
    public void parsingSkipsInvalidEntries() throws Exception {
        // Item a keeps 10 - 4 = 6 remaining, and its due day 40 clamps to 31. Item b's due day 0
        // rises to 1. The loan, the blank id, the fully repaid d and the bare number 3 are all
        // skipped.
        List<InstallmentItem> items = ReminderScheduler.parseInstallments(new JSONObject("{\"debts\":["
                + "{\"id\":\"a\",\"kind\":\"installment\",\"amount\":10,\"repaid\":4,\"dueDay\":40},"
                + "{\"id\":\"b\",\"kind\":\"installment\",\"amount\":10,\"repaid\":0,\"dueDay\":0},"
                + "{\"id\":\"c\",\"kind\":\"loan\",\"amount\":10},"
                + "{\"id\":\" \",\"kind\":\"installment\",\"amount\":10},"
                + "{\"id\":\"d\",\"kind\":\"installment\",\"amount\":10,\"repaid\":10}, 3]}"));
        assertEquals(2, items.size());
        assertEquals(6.0, items.get(0).remaining, 0);
        assertEquals(31, items.get(0).dueDay);
        assertEquals(1, items.get(1).dueDay);

        // Skipped entries include an empty id, the incomplete dates "2025-03" and "2025-03-", the
        // month "0a" and the bare string. "+2026-1-2" is kept, and a missing name becomes "". An
        // object without warranties gives an empty list.
        List warranties = WarrantyReminders.parseWarranties(new JSONObject("{\"warranties\":["
                + "{\"id\":\"w\",\"name\":\"TV\",\"expiryDate\":\"2025-03-07\"},"
                + "{\"id\":\"\",\"expiryDate\":\"2025-03-07\"},"
                + "{\"id\":\"x\",\"expiryDate\":\"2025-03\"},"
                + "{\"id\":\"y\",\"expiryDate\":\"2025-03-\"},"
                + "{\"id\":\"z\",\"expiryDate\":\"2025-0a-07\"}, \"w\", {\"id\":\"v\",\"expiryDate\":\"+2026-1-2\"}]}"));
        assertEquals(2, warranties.size());
        WarrantyEntry tv = (WarrantyEntry) warranties.get(0);
        assertEquals("TV", tv.name);
        assertEquals(Calendar.MARCH, tv.expiry.get(Calendar.MONTH));
        assertEquals(9, tv.expiry.get(Calendar.HOUR_OF_DAY));
        assertEquals("", ((WarrantyEntry) warranties.get(1)).name);
        assertEquals(Arrays.asList(), WarrantyReminders.parseWarranties(new JSONObject("{}")));
    }

    @Test
    public void goalDebtLinesByDirectionAndLanguage() throws Exception {
        JSONObject data = new JSONObject("{\"currency\":\"Ks\",\"debts\":["
                + "{\"id\":\"a\",\"direction\":\"payable\",\"person\":\"A\",\"amount\":1500,\"repaid\":0},"
                + "{\"id\":\"b\",\"person\":\"B\",\"amount\":20,\"repaid\":0}],"
                + "\"savingGoals\":[{\"id\":\"g\",\"name\":\"Bike\",\"target\":100,\"saved\":40},{\"id\":\"h\",\"target\":1,\"saved\":2}]}");
        // Amounts carry comma grouping (1500 becomes "1,500"), and a debt with no direction is
        // read as receivable. Goal Bike shows 100 - 40 = 60 to go, while h, saved past its target,
        // gives no line.
        assertEquals(Arrays.asList("Payable: A \u2014 1,500 Ks left", "Receivable: B \u2014 20 Ks left", "Saving Goal: Bike \u2014 60 Ks to go"),
                ReminderScheduler.buildGoalDebtLines(data, "en"));
        List<String> burmese = ReminderScheduler.buildGoalDebtLines(data, "my");
        assertTrue(burmese.get(0).startsWith("ပေးစရာ: A"));
        assertTrue(burmese.get(1).startsWith("ရစရာ: B"));
    }

    @Test
    public void settingsDefaultsClampsAndRecordedToday() {
        Application app = RuntimeEnvironment.getApplication();
        // With nothing stored the result is null. "{}" yields the defaults: disabled, 20:00 and
        // "my".
        assertNull(ReminderScheduler.loadReminderSettings(app));
        storeApp("{}");
        ReminderSettings defaults = ReminderScheduler.loadReminderSettings(app);
        assertFalse(defaults.enabled || defaults.recordedToday || defaults.appLockEnabled);
        assertEquals(20, defaults.hour);
        assertEquals(0, defaults.minute);
        assertEquals("my", defaults.lang);

        // Hour 30 clamps to 23 and minute -5 clamps to 0.
        storeApp("{\"reminderHour\":30,\"reminderMinute\":-5,\"records\":[{\"id\":\"\",\"date\":\"" + day(0) + "\"}]}");
        ReminderSettings clamped = ReminderScheduler.loadReminderSettings(app);
        assertEquals(23, clamped.hour);
        assertEquals(0, clamped.minute);
        assertFalse("a record without id does not count", clamped.recordedToday);
        // A record whose date has a time part still counts for today, and text that is not JSON
        // gives null again.
        storeApp("{\"records\":[{\"id\":\"r\",\"date\":\"" + day(0) + "T21:00:00.000\"}]}");
        assertTrue(ReminderScheduler.loadReminderSettings(app).recordedToday);
        storeApp("not json");
        assertNull(ReminderScheduler.loadReminderSettings(app));
    }

    @Test
    public void streakCountsFromYesterdayWhenTodayIsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        // The notification permission is granted so the receiver can post on API levels that
        // require it.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Income 7.9 shows as 7, so the fraction is cut, not rounded. The type "other" counts as
        // neither income nor expense. The expense at offset -9 is left out, so expense shows 0.
        // Records at -1 and -2 make the 2-day streak.
        storeApp("{\"weeklySummaryEnabled\":true,\"lang\":\"en\",\"records\":["
                + "{\"id\":\"a\",\"type\":\"income\",\"amount\":7.9,\"date\":\"" + day(-1) + "T10:00:00\"},"
                + "{\"id\":\"b\",\"type\":\"other\",\"amount\":50,\"date\":\"" + day(-2) + "\"},"
                + "{\"id\":\"c\",\"type\":\"expense\",\"amount\":3,\"date\":\"" + day(-9) + "T10:00:00\"}]}");
        new ReminderReceiver().onReceive(app, new Intent("top.dorridor.mhat.WEEKLY_SUMMARY"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1006);
        assertEquals("This week: income 7, expense 0 \u00b7 2-day streak", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
