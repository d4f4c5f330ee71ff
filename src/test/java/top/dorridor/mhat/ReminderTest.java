/*
 * The reminder jobs: app JSON stored as the app stores it, the receivers sent their real intents,
 * and the posted notifications and armed alarms read back.
 */
package top.dorridor.mhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.ReminderScheduler;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Prefix shared by every intent action; a job name such as "DAILY_REMINDER" is appended to it
     * both to build the intent sent to the receiver and to find that job's armed alarm again.
     */
    private static final String ACTION = "top.dorridor.mhat.";
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted up front so posting can succeed;
        // appLockDisabledChannelAndMissingPermission denies it again to check the no-permission
        // path.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Mode 0 is MODE_PRIVATE. Keys read from these prefs in the tests carry the "flutter."
        // prefix.
        prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Uses commit rather than apply so the write is finished before the receiver reads it. Only
     * the "flutter.mhat_v1" key is replaced; other keys such as the goal-debt timestamps stay from
     * earlier steps, and armed alarms are left untouched.
     */
    private void store(String json) {
        prefs.edit().putString("flutter.mhat_v1", json).commit();
        // Posted notifications are cleared so each step's checks see only what the next receive
        // posts.
        clearPosted();
    }

    private void clearPosted() {
        app.getSystemService(NotificationManager.class).cancelAll();
    }

    private void receive(String action) {
        // onReceive is called directly on a new receiver with an explicit intent, on the test
        // thread, so its posts, alarms and pref writes are visible as soon as it returns.
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class).setAction(ACTION + action));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent saved intent carries ACTION + action,
     * or null when none is armed; tests use null to check that a job cancelled its alarm.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ((ACTION + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static String text(Notification notification) {
        // Throws NullPointerException when the notification is null or has no text, so a missing
        // post fails the test with an exception rather than an assertion.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications.getAllNotifications()) {
            texts.add(text(notification));
        }
        return texts;
    }

    /** yyyy-MM-dd of today plus days. */
    public static String day(int days) {
        // Uses the default time zone; adding to DAY_OF_YEAR rolls over month and year ends, so
        // day(1) taken on the last day of December gives the first of January of the next year.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    private static Calendar at(long millis) {
        // Wraps epoch millis in a default-zone Calendar so the hour, minute and day fields of an
        // alarm time can be read.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private static int daysFromToday(long millis) {
        // Divides the gap between the two start-of-day instants by 86,400,000 and rounds, so a
        // 23-hour daylight-saving day still counts as one: 23/24 is about 0.958, which rounds to
        // 1.
        return (int) Math.round((ReminderScheduler.startOfDay(millis).getTimeInMillis()
                - ReminderScheduler.startOfDay(System.currentTimeMillis()).getTimeInMillis()) / 86_400_000.0);
    }

    @Test
    public void dailyReminderPostsAndRearms() {
        store("{\"reminderEnabled\":true,\"reminderHour\":23,\"reminderMinute\":59,\"lang\":\"en\"}");
        receive("DAILY_REMINDER");
        assertEquals("Don't forget to record today's expenses", text(notifications.getNotification(1001)));
        Calendar next = at(alarm("DAILY_REMINDER").triggerAtTime);
        assertEquals(23, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, next.get(Calendar.MINUTE));
        // At most one day because 23:59 may still be ahead today or may already have passed.
        assertTrue(daysFromToday(next.getTimeInMillis()) <= 1);

        // A record dated today is expected to stop the post and push the next alarm to exactly
        // tomorrow.
        store("{\"reminderEnabled\":true,\"reminderHour\":23,\"reminderMinute\":59,\"records\":[{\"id\":\"r\",\"date\":\"" + day(0) + "T08:00:00\"}]}");
        receive("DAILY_REMINDER");
        assertNull(notifications.getNotification(1001));
        assertEquals(1, daysFromToday(alarm("DAILY_REMINDER").triggerAtTime));

        store("{\"reminderEnabled\":false}");
        receive("DAILY_REMINDER");
        assertNull(alarm("DAILY_REMINDER"));
    }

    @Test
    public void goalDebtPostsOnceEveryThreeDays() {
        // d1 is a payable loan with 5000 - 1000 = 4000 left, which the expected text shows with a
        // grouping comma and the "Ks" currency; d3 is fully repaid, 100 - 100 = 0.
        String debts = "\"debts\":[{\"id\":\"d1\",\"kind\":\"loan\",\"direction\":\"payable\",\"person\":\"Aye\",\"amount\":5000,\"repaid\":1000},"
                + "{\"id\":\"d2\",\"kind\":\"installment\",\"person\":\"Bo\",\"amount\":900,\"repaid\":0},"
                + "{\"id\":\"d3\",\"kind\":\"loan\",\"person\":\"Cho\",\"amount\":100,\"repaid\":100}]";
        store("{\"goalDebtReminderEnabled\":true,\"lang\":\"en\",\"currency\":\"Ks\"," + debts + "}");
        receive("GOAL_DEBT_REMINDER");
        assertEquals("Payable: Aye \u2014 4,000 Ks left", text(notifications.getNotification(1002)));
        // The last-notified time must have been written within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("flutter.goalDebtReminderLastNotifiedAt", 0) < 60_000);
        long scheduled = prefs.getLong("flutter.goalDebtReminderScheduledAt", 0);
        assertEquals(scheduled, alarm("GOAL_DEBT_REMINDER").triggerAtTime);
        assertEquals(3, daysFromToday(scheduled));

        // The JSON is replaced but the last-notified time from the first step stays in prefs, so
        // this receive falls inside the three days: nothing posts and the alarm stays three days
        // out.
        store("{\"goalDebtReminderEnabled\":true,\"lang\":\"en\"," + debts + "}");
        receive("GOAL_DEBT_REMINDER");
        assertNull("inside the three days nothing is posted", notifications.getNotification(1002));
        assertEquals(3, daysFromToday(alarm("GOAL_DEBT_REMINDER").triggerAtTime));

        // With no debts and the only goal saved up to its target, the alarm is expected to be
        // cancelled and the saved schedule time removed.
        store("{\"goalDebtReminderEnabled\":true,\"debts\":[],\"savingGoals\":[{\"id\":\"g\",\"target\":10,\"saved\":10}]}");
        receive("GOAL_DEBT_REMINDER");
        assertNull(alarm("GOAL_DEBT_REMINDER"));
        assertFalse(prefs.contains("flutter.goalDebtReminderScheduledAt"));
    }

    @Test
    public void installmentDueTodayPostsOncePerMonth() {
        // Today's day of month is used as dueDay so the installment is due when the test runs.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        store("{\"installmentReminderEnabled\":true,\"lang\":\"en\",\"currency\":\"Ks\",\"debts\":[{\"id\":\"i1\",\"kind\":\"installment\","
                + "\"person\":\"Mg Mg\",\"amount\":100000,\"repaid\":70000,\"monthlyAmount\":50000,\"dueDay\":" + today + "}]}");
        receive("INSTALLMENT_REMINDER");
        // The expected text shows what is left, 100000 - 70000 = 30,000, not the 50000
        // monthlyAmount. The id is 100000 plus the low 20 bits of the debt id's hash, which falls
        // within 100000..1148575.
        assertEquals("Installment due today: Mg Mg \u2014 30,000 Ks", text(notifications.getNotification(100000 + ("i1".hashCode() & 0xFFFFF))));
        Calendar now = Calendar.getInstance();
        // The month mark is "id:year-month" with a 1-based month, since Calendar.MONTH starts at
        // 0.
        assertTrue(prefs.getStringSet("flutter.installmentReminderNotified", null)
                .contains("i1:" + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1)));
        Calendar next = at(alarm("INSTALLMENT_REMINDER").triggerAtTime);
        // Next month modulo 12, so December (11) wraps to January (0); the day is clamped to that
        // month's length, so dueDay 31 gives the 30th in a 30-day month.
        assertEquals((now.get(Calendar.MONTH) + 1) % 12, next.get(Calendar.MONTH));
        assertEquals(Math.min(today, next.getActualMaximum(Calendar.DAY_OF_MONTH)), next.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));

        // Only the notifications are cleared, so the month mark written above is still in prefs
        // for this second run.
        clearPosted();
        receive("INSTALLMENT_REMINDER");
        assertTrue("the month's mark stops a repeat", notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void warrantiesRemindAtSevenOneAndZeroDays() {
        // Entries lie 7, 1 and 0 days ahead; the blank id, the unreadable date and the bare number
        // 5 are expected to produce nothing, giving exactly three posts and three marks.
        store("{\"warrantyReminderEnabled\":true,\"lang\":\"en\",\"warranties\":["
                + "{\"id\":\"w7\",\"name\":\"Fridge\",\"expiryDate\":\"" + day(7) + "\"},"
                + "{\"id\":\"w1\",\"name\":\"TV\",\"expiryDate\":\"" + day(1) + "\"},"
                + "{\"id\":\"w0\",\"name\":\"Fan\",\"expiryDate\":\"" + day(0) + "\"},"
                + "{\"id\":\" \",\"name\":\"Blank\",\"expiryDate\":\"" + day(0) + "\"},"
                + "{\"id\":\"bad\",\"name\":\"Bad\",\"expiryDate\":\"2024-1x-01\"}, 5]}");
        receive("WARRANTY_REMINDER");
        List<String> posted = texts();
        assertEquals(3, posted.size());
        assertTrue(posted.contains("Warranty expires in 7 days: Fridge"));
        assertTrue(posted.contains("Warranty expires tomorrow: TV"));
        assertTrue(posted.contains("Warranty expires today: Fan"));
        assertEquals(3, prefs.getStringSet("flutter.warrantyReminderNotified", null).size());
        Calendar next = at(alarm("WARRANTY_REMINDER").triggerAtTime);
        assertEquals(1, daysFromToday(next.getTimeInMillis()));
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));

        // The three marks persist, so a second run the same day must post nothing.
        clearPosted();
        receive("WARRANTY_REMINDER");
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void weeklySummaryCountsTheWeekAndStreak() {
        // Expected income 1007 is 1000 + 7; the id-less 5 is not counted, and neither is the
        // record eight days back. The 250.5 expense is shown as 250. The streak is 2 (today and
        // yesterday) because the id-less record two days back does not extend it.
        store("{\"weeklySummaryEnabled\":true,\"lang\":\"en\",\"records\":["
                + "{\"id\":\"a\",\"type\":\"income\",\"amount\":1000,\"date\":\"" + day(0) + "T00:00:30\"},"
                + "{\"id\":\"b\",\"type\":\"expense\",\"amount\":250.5,\"date\":\"" + day(-1) + "T12:00:00\"},"
                + "{\"id\":\"d\",\"type\":\"income\",\"amount\":7,\"date\":\"" + day(-6) + "T00:00:00\"},"
                + "{\"id\":\"c\",\"type\":\"expense\",\"amount\":99,\"date\":\"" + day(-8) + "T12:00:00\"},"
                + "{\"type\":\"income\",\"amount\":5,\"date\":\"" + day(-2) + "T12:00:00\"}]}");
        receive("WEEKLY_SUMMARY");
        assertEquals("This week: income 1007, expense 250 \u00b7 2-day streak", text(notifications.getNotification(1006)));
        Calendar next = at(alarm("WEEKLY_SUMMARY").triggerAtTime);
        assertEquals(Calendar.SUNDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(19, next.get(Calendar.HOUR_OF_DAY));
        // The next summary must be a future Sunday at 19:00 no more than seven days away.
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis() && daysFromToday(next.getTimeInMillis()) <= 7);

        store("{\"weeklySummaryEnabled\":false}");
        receive("WEEKLY_SUMMARY");
        assertNull(notifications.getNotification(1006));
        assertNull(alarm("WEEKLY_SUMMARY"));
    }

    @Test
    public void reflectionPostsAndRearmsAtMonthEnd() {
        store("{\"reflectionReminderEnabled\":true,\"lang\":\"en\"}");
        receive("REFLECTION_REMINDER");
        assertEquals("Month-end: write your monthly reflection in Report", text(notifications.getNotification(1007)));
        Calendar next = at(alarm("REFLECTION_REMINDER").triggerAtTime);
        // The alarm must land on the last day of whatever month it falls in, at 19:00.
        assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
        assertEquals(19, next.get(Calendar.HOUR_OF_DAY));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void bootRestoresEnabledAlarms() {
        // A saved goal-debt time five days ahead is written outside the JSON key, so store keeps
        // it.
        long saved = System.currentTimeMillis() + 5 * 86_400_000L;
        prefs.edit().putLong("flutter.goalDebtReminderScheduledAt", saved).commit();
        store("{\"reminderEnabled\":true,\"goalDebtReminderEnabled\":true,\"installmentReminderEnabled\":true,"
                + "\"warrantyReminderEnabled\":true,\"weeklySummaryEnabled\":true,\"reflectionReminderEnabled\":true,"
                + "\"debts\":[{\"id\":\"d\",\"kind\":\"loan\",\"amount\":10,\"repaid\":0},"
                + "{\"id\":\"i\",\"kind\":\"installment\",\"amount\":10,\"repaid\":0,\"dueDay\":1}],"
                + "\"warranties\":[{\"id\":\"w\",\"name\":\"TV\",\"expiryDate\":\"" + day(30) + "\"}]}");
        new ReminderBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (String action : new String[]{"DAILY_REMINDER", "INSTALLMENT_REMINDER", "WARRANTY_REMINDER", "WEEKLY_SUMMARY", "REFLECTION_REMINDER"}) {
            assertNotNull(action, alarm(action));
        }
        // Five jobs just need an alarm, while the goal-debt one must reuse the saved future time
        // exactly.
        assertEquals("a saved future time is reused", saved, alarm("GOAL_DEBT_REMINDER").triggerAtTime);

        // With every flag absent, booting again must leave no alarm, including those armed just
        // above.
        store("{}");
        new ReminderBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void appLockDisabledChannelAndMissingPermission() {
        store("{\"reminderEnabled\":true,\"reminderHour\":23,\"reminderMinute\":59,\"lang\":\"en\",\"appLockEnabled\":true}");
        receive("DAILY_REMINDER");
        Notification secret = notifications.getNotification(1001);
        // With app lock on, the notification is secret and shows only a generic line.
        assertEquals(Notification.VISIBILITY_SECRET, secret.visibility);
        assertEquals("You have a new reminder", text(secret));

        // A channel of importance NONE under the goal-debt channel id is expected to stop the post
        // and the last-notified write, while the alarm is still armed.
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("goal_debt_reminder", "Goal", NotificationManager.IMPORTANCE_NONE));
        store("{\"goalDebtReminderEnabled\":true,\"debts\":[{\"id\":\"d\",\"kind\":\"loan\",\"amount\":10,\"repaid\":0}]}");
        receive("GOAL_DEBT_REMINDER");
        assertNull(notifications.getNotification(1002));
        assertFalse(prefs.contains("flutter.goalDebtReminderLastNotifiedAt"));
        assertNotNull(alarm("GOAL_DEBT_REMINDER"));

        // Without the notification permission nothing posts, yet the daily alarm is still rearmed.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        store("{\"reminderEnabled\":true,\"reminderHour\":23,\"reminderMinute\":59}");
        receive("DAILY_REMINDER");
        assertNull(notifications.getNotification(1001));
        assertNotNull(alarm("DAILY_REMINDER"));
    }

    @Test
    public void moveFileReplacesTargetAndRefusesMissingSource() throws Exception {
        File source = new File(app.getCacheDir(), "a");
        File target = new File(app.getCacheDir(), "b");
        Files.write(source.toPath(), "new".getBytes());
        Files.write(target.toPath(), "old".getBytes());
        // The move must succeed over an existing target and leave the source's bytes there.
        assertTrue(ReminderScheduler.moveFile(source, target));
        assertEquals("new", new String(Files.readAllBytes(target.toPath())));
        // The source was moved away by the call above, so a second move is expected to report
        // false.
        assertFalse(ReminderScheduler.moveFile(source, target));
    }
}
