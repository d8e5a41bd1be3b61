/*
 * Shows the track-info dialog for an item using only the item's own title and description. It
 * clears any pending spinner first, sets artist, album, year and shoutcast to empty strings, and
 * refreshes the views before opening the dialog.
 */
package com.mivorio.dev130378.app230055;

final class Radio31533_ShowDialogRunnable implements Runnable {

    Radio31533_ShowDialogRunnable(Radio31533 activity, AudioItem selectedItem) {
        this.activity = activity;
        this.selectedItem = selectedItem;
    }

    Radio31533 activity;
    AudioItem selectedItem;

    @Override
    final public void run() {
        // Dialog 3 is the spinner, dialog 2 the track info
        activity.removeDialog(3);
        // The fields are filled in after this reset, so the reset does not wipe them.
        activity.resetTrackInfo();
        activity.dismissTrackInfoSpinner();

        activity.trackTitle = selectedItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = selectedItem.description;

        // The views are refreshed before showDialog, so the dialog opens with the new values.
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
