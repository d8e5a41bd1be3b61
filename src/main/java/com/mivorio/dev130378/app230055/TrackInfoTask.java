package com.mivorio.dev130378.app230055;

import android.os.AsyncTask;

/**
 * The track-info lookup a station screen keeps while its "getting track info" dialog is up, and
 * cancels (cancel(true)) when that dialog is cancelled or the screen stops. Its kinds are
 * ShoutcastInfoTask (a live stream's listener stats), AssetInfoTask (tags of an asset) and
 * StreamInfoTask (tags of a remote file). Results reach the callbacks in onPostExecute, on the
 * main thread, and never after a cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
