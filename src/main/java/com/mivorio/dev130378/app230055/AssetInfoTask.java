/*
 * Reads the tags of one asset track: doInBackground points a MediaMetadataRetriever at the
 * descriptor's bytes and builds a TrackInfo from it, and onPostExecute hands that result, or null,
 * to the callback.
 */
package com.mivorio.dev130378.app230055;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the screen opened (getAssets().openFd),
 * and closes it.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick this asset's bytes out of the file the descriptor opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreadable data gives the callback null rather than throwing.
            return null;
        } finally {
            // Runs on success and failure alike, so the descriptor is always closed here.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
