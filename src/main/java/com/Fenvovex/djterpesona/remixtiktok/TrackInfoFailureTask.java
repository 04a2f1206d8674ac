package com.Fenvovex.djterpesona.remixtiktok;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audioplayer_1611021029_e4c4fea251 activity;

    TrackInfoFailureTask(Audioplayer_1611021029_e4c4fea251 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
