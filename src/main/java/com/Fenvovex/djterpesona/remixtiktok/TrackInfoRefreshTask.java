/*
 * Shows the info dialog for one AudioItem with only its title and path filled in, and clears
 * artist, album, year and comment. Before showing dialog 2, it removes dialog 3, closes any open
 * info dialog, rebuilds the text and marks it changed.
 */
package com.Fenvovex.djterpesona.remixtiktok;

final class TrackInfoRefreshTask implements Runnable {
    final Audioplayer_1611021029_e4c4fea251 activity;
    final AudioItem item;

    TrackInfoRefreshTask(Audioplayer_1611021029_e4c4fea251 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissInfoDialog();
        activity.showInfoMessage();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.buildInfoText();
        activity.infoChanged = true;
        activity.showDialog(2);
    }
}
