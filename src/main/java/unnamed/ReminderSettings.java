/*
 * The daily reminder's settings as read from the app JSON.
 */
package unnamed;

public final class ReminderSettings {
    public final boolean enabled;
    /**
     * Stored as given; neither hour nor minute is range-checked here.
     */
    public final int hour;
    public final int minute;
    public final String lang;
    public final boolean recordedToday;
    public final boolean appLockEnabled;

    /**
     * Copies each argument unchanged; lang may be null and nothing is validated.
     */
    public ReminderSettings(boolean enabled, int hour, int minute, String lang, boolean recordedToday, boolean appLockEnabled) {
        this.enabled = enabled;
        this.hour = hour;
        this.minute = minute;
        this.lang = lang;
        this.recordedToday = recordedToday;
        this.appLockEnabled = appLockEnabled;
    }
}
