/*
 * Passes an ItemMetadataFetcher result for one AudioItem to its Audio284649 activity. onMetadata
 * sends the metadata and the stored item to the activity's static showTrackInfoFor. onStatus may
 * record the returned html as the activity's lastBadHtml.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Metadata callback tied to one AudioItem of the activity.
 */
final class Audio284649MetadataCallback implements ItemMetadataFetcher.Callback
{
  final Audio284649 activity;
  final AudioItem item;

  Audio284649MetadataCallback(Audio284649 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    Audio284649.showTrackInfoFor(this.activity, this.item, metadata);
  }

  @Override
  public final void onStatus(String html, int statusCode) {
    // Only NOT_A_STATUS_PAGE and NO_ANSWER replace the activity's lastBadHtml. Any other code
    // leaves it unchanged.
    if ((statusCode == ItemMetadataFetcher.NOT_A_STATUS_PAGE) || (statusCode == ItemMetadataFetcher.NO_ANSWER))
      this.activity.lastBadHtml = html;
  }
}
