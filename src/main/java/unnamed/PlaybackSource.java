/*
 * Exposes a duration and a settable SourceInfo; skipping is off by default.
 */
package unnamed;

public interface PlaybackSource {
    long getDuration();

    SourceInfo getSource();

    void setSource(SourceInfo source);

    default boolean isSkippable() {
        return false;
    }
}
