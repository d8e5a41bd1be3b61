/*
 * Removes the spinner dialog and shows a long toast, using the activity as context, saying that
 * the track info could not be fetched.
 */
package com.mivorio.dev130378.app230055;

import android.widget.Toast;

final class Radio31533_UnableToGetInfoRunnable implements Runnable {

    Radio31533_UnableToGetInfoRunnable(Radio31533 activity) {
        this.activity = activity;
    }

    Radio31533 activity;

    @Override
    final public void run() {
        // Dialog 3 is the spinner
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
