/*
 * Downloads one URL to a file for each queued intent and reports the outcome as local broadcasts.
 * onHandleIntent reads the request extras on the worker thread, calls downloadFile, then sends
 * DOWNLOADED or CANCELLED. downloadFile sends DOWNLOADING and ERROR, and its
 * DownloadProgressListener sends PROGRESS. onStartCommand runs on the main thread before queueing,
 * so a CANCEL intent can set the shared volatile flags while a download is still in progress.
 * fromUri and timestamp describe the current request so cancels can be matched against it.
 */
package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a URL to a file on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
	
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download and read from the main thread by onStartCommand and onDestroy to
	 * flag a cancel.
	 */
	DownloadProgressListener progressListener;
	/**
	 * These three are volatile because the worker thread writes them and onStartCommand reads or
	 * writes them on the main thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

	/**
	 * Returns the target file on success, or the existing file when overwrite is off. Returns null
	 * when either argument is null, or after an IOException has been broadcast as ERROR. Throws
	 * IllegalArgumentException when no file name can be guessed for a directory target.
	 */
	private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
		File downloadedFile = null;
		File toFile;
		if (fromUrl == null || toPath == null) {
			return null;
		}

		// A directory target takes a name guessed from the URL; for example, directory /sdcard/dl
		// with a URL ending in report.pdf gives /sdcard/dl/report.pdf.
		toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUrl, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}

		// Skips the network entirely and sends no DOWNLOADING broadcast.
		if (!overwriteExisting && toFile.exists()) {
			downloadedFile = toFile;
			return downloadedFile;
		}

		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		// A full Wi-Fi lock keeps the radio up during the transfer; because it is not reference
		// counted, the single release in finally frees it.
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"Mivorio-FileDownloader"); 
	    try {
	    	if (null != wifiLock) {
	    		wifiLock.setReferenceCounted(false);
	    		// A failed acquire is only logged, and the download goes on without the lock.
	    		try { wifiLock.acquire(); } catch (UnsupportedOperationException ex) { ex.printStackTrace(); } 
	    	}
			broadcastDownloading(fromUrl, toFile.getAbsolutePath(), originalIntent);
			// The listener gets its own copy of the intent and becomes the one that cancel
			// requests reach.
			progressListener = new DownloadProgressListener(fromUrl, new Intent(originalIntent));
			if (fromUrl == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = DownloadUtil.openConnection(fromUrl, acceptHeader, null, 30000, 60000);
			if (connection != null){
				// A null list accepts any content type. A match disconnects and throws
				// FileNotFoundException, an IOException, so the catch below turns it into an ERROR
				// broadcast carrying that message.
				if (unacceptableMimeTypes == null || !DownloadUtil.matchesContentType(connection, unacceptableMimeTypes)) {
					DownloadUtil.downloadToFile(connection, toFile, progressListener);
				}
				else {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
			}
			downloadedFile = toFile;
		} catch (IOException ex) {
			// The ERROR broadcast uses the exception message, which may be null.
			ex.printStackTrace();
			broadcastError(fromUrl, ex.getMessage(), originalIntent);
		} finally {
	    	// Runs on every exit path, including the IllegalArgumentException, and releases only a
	    	// lock that is actually held.
	    	if (null != wifiLock && wifiLock.isHeld()) {
	    		wifiLock.release();
	    	}
	    }
		return downloadedFile;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		// Each helper builds a fresh intent with a fixed action and the default category, copies
		// the request's extras, then adds its own keys, which override any extras with the same
		// names.
		Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Announces the start and carries the resolved absolute target path.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app230055.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries bytes received so far and the total, which stays 0 until setTotalBytes is called.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app230055.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev130378.app230055.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the final absolute path, which may be an existing file left untouched.
	 */
	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app230055.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE", errorMessage);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
     * DownloadUtil.ProgressCallback implementation that sends progress broadcasts upon download updates.
     */
    private final class DownloadProgressListener implements DownloadUtil.ProgressCallback{

    	/**
    	 * The source url of the file being downloaded.
    	 */
		private String fromUri;
		
		/**
		 * The extra parameters to be included with the progress broadcast.
		 */
		private Intent originalIntent;
		
		/**
		 * The total size of the file being downloaded
		 */
		private long totalBytes;
		
		/**
		 * Set if the download is to be stopped.
		 */
		boolean cancelled;
		
		/**
		 * Creates a new DownloadProgressListener
		 * @param fromUri See {@link #fromUri}.
		 * @param originalIntent See {@link #originalIntent}.
		 */
		DownloadProgressListener(String fromUri, Intent originalIntent){
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		/**
		 * The number of bytes between each progress update callback.
		 */
		@Override public final int getChunkSize(){
			// Example: a 100 MB total gives 5% = 5,242,880, above 2,097,152, so updates come every
			// 5 MB. A 10 MB total gives 524,288, so the 2 MB floor wins, as it also does while
			// totalBytes is 0.
			return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2); //i.e. every 5%, but no more often than every 2MB
		}

		/**
		 * Sends a progress broadcast for this object's {@link #fromUri}, the provided progressBytes, the totalBytes of this object and the {@link #originalIntent}.
		 */
		@Override public final boolean onProgress(long progressBytes) {
			// Returns the flag, so the caller learns of a cancel at the next chunk; once the flag
			// is set, no further PROGRESS broadcasts are sent.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
		
		/**
		 * Sets the total bytes of this DownloadListener's file.
		 */
		@Override public final void setTotalBytes(long totalBytes){
			this.totalBytes = totalBytes;
		}

    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags a running download so it stops at its next progress callback; onHandleIntent then
		// reports CANCELLED.
		this.cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is not a download.
        if ("com.mivorio.dev130378.app230055.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Clears a previous cancel so it does not affect this request, and publishes the URI and
        // timestamp that cancel requests are matched against.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev130378.app230055.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev130378.app230055.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.OVERWRITE", true);
        
        if (fromUri == null || toPath == null) {
        	broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
        	File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        	// Checked before success, so a download cancelled partway reports CANCELLED rather
        	// than DOWNLOADED.
        	if (cancelled) {
        		broadcastCancelled(fromUri, intent);
        		return;
        	}
        	// Null here means the ERROR broadcast has already been sent.
        	if (downloadedFile != null) {
        		broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        	}
        }
    }

	/**
	 * Handles cancel requests as soon as they arrive, before they are queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			 String action = intent.getAction();
		     if (action != null && action.equals("com.mivorio.dev130378.app230055.FileDownloader.action.CANCEL")) {
		 		String cancelUri = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
		 		long cancelTimestamp = intent.getLongExtra("com.mivorio.dev130378.app230055.extra.TIMESTAMP", 0L);
		 		
		 		boolean isTimestampOk = true;
		 		// A cancel older than the current request is ignored; for example, cancel
		 		// timestamp 100 against current 200 fails. A zero on either side skips the check.
		 		if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
		 			isTimestampOk = false;
		 		}
		 		
		 		// A null URI cancels whatever is running; an empty string never matches; otherwise
		 		// the cancel must name the current URI.
		 		if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isTimestampOk)){
		 			cancelled = true;
		 			if (progressListener != null) {
		 				progressListener.cancelled = true;
		 			}
		 			broadcastCancelled(fromUri, intent);
		 			if (cancelUri == null) {
		 				// stopSelf with no start id asks the whole service to stop, and onDestroy
		 				// then sets the flags again.
		 				stopSelf();
		 			}
		 		}
		     }
		}
		// The CANCEL intent is still queued and reaches the worker only after the current download
		// ends.
		return super.onStartCommand(intent, flags, startId);
	}
}
