/*
 * Links one metadata fetch to the screen. Results go to audio.showMetadata together with the item
 * this callback was made for. Failure codes store the string they report on audio.lastHtml.
 */
package com.bradator.sajjansinghrangrootnewsongs;

final class MetadataCallback implements ItemMetadataFetcher.Callback
{
	final Audio284638 audio;
	final AudioItem item;

	MetadataCallback( Audio284638 inAudio, AudioItem inItem )
	{
		audio = inAudio;
		item = inItem;
	}

	@Override
	public final void onMetadata( final StreamMetadata result )
	{
		audio.showMetadata( item, result );
	}

	@Override
	public final void onStatus( final String html, final int responseCode )
	{
		// Only NOT_A_STATUS_PAGE and NO_ANSWER store the HTML on the activity. Other codes leave
		// lastHtml unchanged.
		switch ( responseCode )
		{
			case ItemMetadataFetcher.NOT_A_STATUS_PAGE:
			case ItemMetadataFetcher.NO_ANSWER:
				audio.lastHtml = html;
				break;

			default:
				break;
		}
	}
}
