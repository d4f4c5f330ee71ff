/*
 * One entry of a media item's metadata.
 */
package unnamed;

public interface MetadataEntry {
}
