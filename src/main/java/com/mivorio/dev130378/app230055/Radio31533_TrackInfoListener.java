/*
 * Handles the result of a track-info lookup for a selected item. It fills the activity's track
 * fields from the result when one arrives, or with empty strings when the result is null, keeps
 * the item's title and description, refreshes the views, and then swaps the spinner for the
 * track-info dialog.
 */
package com.mivorio.dev130378.app230055;

final class Radio31533_TrackInfoListener implements TrackInfoCallback {

    Radio31533_TrackInfoListener(Radio31533 activity, AudioItem selectedItem) {
        this.activity = activity;
        this.selectedItem = selectedItem;
    }

    Radio31533 activity;
    AudioItem selectedItem;

    @Override
    final public void onTrackInfo(TrackInfo result) {
        // Dialog 3 is the spinner, dialog 2 the track info
        activity.removeDialog(3);
        activity.resetTrackInfo();

        activity.trackTitle = selectedItem.title;
        // A null result still opens the dialog, showing only the title and description.
        if (result != null) {
            activity.trackArtist = result.artist;
            activity.trackAlbum = result.album;
            activity.trackYear = result.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = selectedItem.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        // The spinner is dismissed after the views are refreshed and just before the dialog is
        // shown.
        activity.dismissTrackInfoSpinner();
        activity.showDialog(2);
    }
}
