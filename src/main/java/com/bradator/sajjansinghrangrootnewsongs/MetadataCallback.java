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
		// Only response codes -3 and -1 store the HTML on the activity. Other codes leave lastHtml
		// unchanged.
		switch ( responseCode )
		{
			case -3:
			case -1:
				audio.lastHtml = html;
				break;

			default:
				break;
		}
	}
}
