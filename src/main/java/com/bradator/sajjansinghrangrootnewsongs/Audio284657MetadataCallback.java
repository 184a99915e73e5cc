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
	public final void onStatus(String fileNotFound, int error) {
		// Only error codes -3 and -1 store the file in failedTrack. Every other code is ignored.
		switch (error) {
			case -3:
			case -1: {
				final String notFound = fileNotFound;
				outer.failedTrack = notFound;
				break;
			}
		}
	}

	private final Audio284657 outer;
	private final AudioItem item;

}
