/*
 * Describes where a playback source comes from.
 */
package unnamed;

public interface SourceInfo {
}
