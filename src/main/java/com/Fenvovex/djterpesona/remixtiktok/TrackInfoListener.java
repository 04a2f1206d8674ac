/*
 * Passes the result of a TrackInfoFetcher request for one AudioItem back to the activity's
 * onTrackInfoResult() with the item attached, and may store a status message in the activity's
 * infoMessage field.
 */
package com.Fenvovex.djterpesona.remixtiktok;

final class TrackInfoListener implements TrackInfoFetcher.Callback {
    final Audioplayer_1611021029_e4c4fea251 activity;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1611021029_e4c4fea251 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        activity.onTrackInfoResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the messages for the no-tags and unreadable codes are kept
        if (code == TrackInfoFetcher.STATUS_NO_TAGS || code == TrackInfoFetcher.STATUS_UNREADABLE) {
            // A later matching message overwrites an earlier one.
            activity.infoMessage = message;
        }
    }
}
