package com.mivorio.dev130378.app230055;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * What the partly present station screens (Radio153685, Radio19117, Radio19120, Radio38709,
 * Radio72641, Radio72643) hold, as far as their track info helpers reach: the track info fields,
 * the steps the helpers take and the two track info dialogs.
 */
public abstract class TrackInfoActivity extends MivorioActivity
{
    /**
     * The trackInfo fields feed the track info dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The stream whose stats page gave no stats (errors -1 and -3), stored so a retry on the same
     * stream is skipped.
     */
    String lastBadHtml;

    boolean showingTrackInfo;

    /**
     * Managed dialog ids, used with showDialog and removeDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private View trackInfoView;

    /**
     * Replaces the progress dialog with the track info dialog for a live stream: its title, the
     * song on the air and the stream's listener stats. ListenerStats.empty() (compared by
     * reference) shows the item alone.
     */
    void showTrackInfo(AudioItem item, ListenerStats stats)
    {
        removeDialog(DIALOG_GETTING_TRACK_INFO);

        if (stats != null && stats != ListenerStats.empty()) {
            String newline = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

        prepareTrackInfoDialog();
        showingTrackInfo = true;
        showDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * Empties the track info fields, so nothing of the previous track remains.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Fills the track info dialog's views from the fields, once the dialog exists. Each section's
     * heading, line and text are shown only when its text is non-empty.
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView == null)
            return;

        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
        int[][] ids = {
                { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
                { R.id.album_heading, R.id.album_line, R.id.album_text },
                { R.id.year_heading, R.id.year_line, R.id.year_text },
                { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
                { R.id.description_heading, R.id.description_line, R.id.description_text } };

        for (int i = 0; i < texts.length; i++) {
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int id : ids[i])
                trackInfoView.findViewById(id).setVisibility(visibility);
            ((TextView) trackInfoView.findViewById(ids[i][2])).setText(texts[i]);
        }
    }

    /**
     * Brings the track info dialog back to its top for the next track.
     */
    void prepareTrackInfoDialog()
    {
        if (trackInfoView != null)
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                return pd;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO && showingTrackInfo)
            updateTrackInfoViews();
    }
}
