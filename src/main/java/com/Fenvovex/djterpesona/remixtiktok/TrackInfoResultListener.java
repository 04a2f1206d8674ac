/*
 * Fills the activity's info fields for one AudioItem from fetched track details, then shows dialog
 * 2 after removing dialog 3 and closing any open info dialog.
 */
package com.Fenvovex.djterpesona.remixtiktok;

final class TrackInfoResultListener implements TrackDetailsListener {
    final Audioplayer_1611021029_e4c4fea251 activity;
    final AudioItem item;

    TrackInfoResultListener(Audioplayer_1611021029_e4c4fea251 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        activity.removeDialog(3);
        activity.dismissInfoDialog();
        activity.infoTitle = item.title;
        // Null details blank artist, album and year rather than keeping earlier values, because
        // these fields live on the activity and are reused for each track.
        if (details != null) {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoYear = details.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.buildInfoText();
        activity.infoChanged = true;
        activity.showInfoMessage();
        activity.showDialog(2);
    }
}
