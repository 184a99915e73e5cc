/*
 * Callback for one AudioItem: fetched metadata goes to Audio284657.showTrackInfoFor together with
 * that item, and the HTML from pages the fetcher reports as not a status page, or as giving no
 * answer, is kept in the activity's lastBadHtml field.
 */
package com.bradator.sajjansinghrangrootnewsongs;

final class Audio284657MetadataCallback implements ItemMetadataFetcher.Callback {

	Audio284657MetadataCallback(Audio284657 audio,
		AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Audio284657.showTrackInfoFor(outer, item, metadata);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Only NOT_A_STATUS_PAGE and NO_ANSWER store the URI in lastBadHtml. Every other status is
		// ignored.
		switch (status) {
			case ItemMetadataFetcher.NOT_A_STATUS_PAGE:
			case ItemMetadataFetcher.NO_ANSWER: {
				outer.lastBadHtml = html;
				break;
			}
		}
	}

	private final Audio284657 outer;
	private final AudioItem item;

}
