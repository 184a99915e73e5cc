package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Metadata callback tied to one AudioItem of the activity.
 */
final class Audio284649MetadataCallback implements ItemMetadataFetcher.Callback
{
  final Audio284649 activity;
  final AudioItem item;

  Audio284649MetadataCallback(Audio284649 audio284649, AudioItem paramAudioItem)
  {
    this.activity = audio284649;this.item = paramAudioItem; }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    Audio284649.showTrackInfoFor(this.activity, this.item, metadata);
  }

  @Override
  public final void onStatus(String defaultPlaneURL, int statusCode) {
    // Only status codes -3 and -1 replace the activity's defaultPlaneURL. Any other code leaves it
    // unchanged.
    if ((statusCode == -3) || (statusCode == -1))
      this.activity.defaultPlaneURL = defaultPlaneURL;
  }
}
