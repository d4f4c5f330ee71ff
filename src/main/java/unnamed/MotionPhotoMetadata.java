/*
 * Immutable value of five longs: a start position and size for a photo and for a video, plus the
 * photo's presentation timestamp in microseconds. equals, hashCode and toString all use exactly
 * these five fields, so equal objects always hash alike.
 */
package unnamed;

public final class MotionPhotoMetadata implements MetadataEntry {
   public final long photoStartPosition;
   public final long photoSize;
   public final long photoPresentationTimestampUs;
   public final long videoStartPosition;
   public final long videoSize;

   public MotionPhotoMetadata(long photoStartPosition, long photoSize, long photoPresentationTimestampUs, long videoStartPosition, long videoSize) {
      this.photoStartPosition = photoStartPosition;
      this.photoSize = photoSize;
      this.photoPresentationTimestampUs = photoPresentationTimestampUs;
      this.videoStartPosition = videoStartPosition;
      this.videoSize = videoSize;
   }

   /**
    * Requires exactly this class, not merely an instance of it, and compares all five fields; null
    * is never equal.
    */
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other == null || MotionPhotoMetadata.class != other.getClass()) {
         return false;
      } else {
         MotionPhotoMetadata that = (MotionPhotoMetadata)other;
         return this.photoStartPosition == that.photoStartPosition && this.photoSize == that.photoSize && this.photoPresentationTimestampUs == that.photoPresentationTimestampUs && this.videoStartPosition == that.videoStartPosition && this.videoSize == that.videoSize;
      }
   }

   /**
    * Uses the usual 17/31 fold: the running result is multiplied by 31 before each field's hash is
    * added, so field order matters and swapping the photoSize and videoSize values generally
    * changes the hash.
    */
   public int hashCode() {
      int result = 17;
      result = result * 31 + MathUtils.hashLong(this.photoStartPosition);
      result = result * 31 + MathUtils.hashLong(this.photoSize);
      result = result * 31 + MathUtils.hashLong(this.photoPresentationTimestampUs);
      result = result * 31 + MathUtils.hashLong(this.videoStartPosition);
      result = result * 31 + MathUtils.hashLong(this.videoSize);
      return result;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder(208);
      builder.append("Motion photo metadata: photoStartPosition=");
      builder.append(this.photoStartPosition);
      builder.append(", photoSize=");
      builder.append(this.photoSize);
      builder.append(", photoPresentationTimestampUs=");
      builder.append(this.photoPresentationTimestampUs);
      builder.append(", videoStartPosition=");
      builder.append(this.videoStartPosition);
      builder.append(", videoSize=");
      builder.append(this.videoSize);
      return builder.toString();
   }

}
