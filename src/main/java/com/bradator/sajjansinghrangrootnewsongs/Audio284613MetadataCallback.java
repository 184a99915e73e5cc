/*
 * Receives the outcome of a stream metadata fetch for one playlist item on behalf of an
 * Audio284613 screen. onMetadata() hands the data to the owner's static showTrackInfoFor().
 * onStatus() stores the returned page text on the owner for two statuses.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * Passes fetched stream metadata for one item to the owner's track info display.
 */
final class Audio284613MetadataCallback implements ItemMetadataFetcher.Callback {
    /**
     * Both references are fixed at construction, so a late result still reports to the screen and
     * item that started the fetch.
     */
    final Audio284613 owner;
    final AudioItem item;

    Audio284613MetadataCallback(Audio284613 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata info) {
        Audio284613.showTrackInfoFor(owner, item, info);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only NOT_A_STATUS_PAGE and NO_ANSWER keep the html on the owner. Every other status is
        // ignored.
        switch (status) {
            case ItemMetadataFetcher.NOT_A_STATUS_PAGE:
            case ItemMetadataFetcher.NO_ANSWER:
                owner.lastBadHtml = html;
                break;
        }
    }
}
