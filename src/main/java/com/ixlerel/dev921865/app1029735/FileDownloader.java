/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage as a local
 * broadcast that carries the request's extras. A start intent goes through onHandleIntent into
 * downloadFile, which resolves the target file, holds a Wi-Fi lock and passes a
 * DownloadProgressListener to Downloader.download. Progress and outcome go out as DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED broadcasts. Cancel intents are handled on the caller's
 * thread in onStartCommand, which sets the cancelled flags on the service and on the current
 * listener while the worker is still downloading. The volatile fields carry this state between the
 * two threads.
 */
package com.ixlerel.dev921865.app1029735;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set by a matching cancel request or by onDestroy; onHandleIntent checks it once the download
	 * call returns.
	 */
	private volatile boolean cancelled;

	/**
	 * Timestamp and source URI of the request the worker is handling, so that onStartCommand can
	 * match a cancel against them.
	 */
	private volatile long timestamp;

	private volatile String fromUri;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Listener of the current transfer, replaced for each download so that a cancel reaches the
	 * running transfer.
	 */
	DownloadProgressListener progressListener;

	public FileDownloader() {

		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			// Cancels are checked here, ahead of the worker queue, because the queue handles one
			// intent at a time and would reach the cancel only after the download ended.
			if (action != null && ACTION_CANCEL.equals(action)) {

				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cmdTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero on either side disables the age check: with a current download stamped
				// 200, a cancel stamped 150 is stale, while one stamped 0 or 250 is accepted.
				boolean validTimestamp = true;

				// ignore cancel requests older than the current download
				if (cmdTimestamp != 0 && timestamp != 0 && cmdTimestamp < timestamp) {
					validTimestamp = false;
				}

				// A cancel without a URI stops whatever is running; a cancel with a URI must match
				// the current source exactly and must not be stale, and an empty URI never
				// matches.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && validTimestamp)) {
					// The download being cancelled reports CANCELLED once, from onHandleIntent.
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// Stopping the service also runs onDestroy, which sets the same flags.
					stopSelf();
				}
			}
		}

		// The cancel intent is still queued, and onHandleIntent discards it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// get a reference to the LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The listener is flagged too, so a transfer still running on the worker stops
		// broadcasting progress and signals cancel on its next report.
		cancelled = true;

		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A cancel request has done its work in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMime = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwriteExisted = intent.getBooleanExtra(EXTRA_OVERWRITE_EXISTING, true);

		// A missing source or destination produces an ERROR broadcast with a localized message,
		// and no download starts.
		if (fromUri == null || toPath == null) {
			String errMsg = getString(R.string.error_invalid_parameters);
			broadcastError(fromUri, errMsg, intent);
			return;
		}

		File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMime, overwriteExisted, intent);

		// Cancellation takes precedence over the result: a cancelled download sends only
		// CANCELLED, even when a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		// A null result means downloadFile has already broadcast an ERROR.
		if (resultFile != null) {
			broadcastDownloaded(fromUri, resultFile.getAbsolutePath(), intent);
		}
	}

	private void broadcastCancelled(String fromUri, Intent origIntent) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// carry over the extras of the original request
		if (origIntent != null) {
			localIntent.putExtras(origIntent.getExtras());
		}

		// Written after the copied extras, so it replaces any FROM_URI value they held.
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent origIntent) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// carry over the extras of the original request
		if (origIntent != null) {
			localIntent.putExtras(origIntent.getExtras());
		}

		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent origIntent) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// carry over the extras of the original request
		if (origIntent != null) {
			localIntent.putExtras(origIntent.getExtras());
		}

		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Returns the destination file on success or when an existing file is kept, and returns null
	 * after an IOException, which it reports as ERROR itself.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisted, Intent origIntent) {

		WifiManager.WifiLock wLock = null;

		try {

			if (fromUri == null || toPath == null) {
				return null;
			}

			File downloaderDestFile = new File(toPath);

			// A directory target gets a file name guessed from the URI; for example, a URI ending
			// in report.pdf saves to report.pdf inside that directory.
			if (downloaderDestFile.isDirectory()) {
				String validFilename = URLUtil.guessFileName(fromUri, null, null);
				if (validFilename != null) {
					downloaderDestFile = new File(downloaderDestFile, validFilename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// With overwrite off, an existing file is returned untouched, and the caller reports
			// it as DOWNLOADED without any DOWNLOADING or PROGRESS broadcast.
			if (!overwriteExisted && downloaderDestFile.exists()) {
				return downloaderDestFile;
			}

			WifiManager wMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			wLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			if (wLock != null) {
				// Without reference counting, the single release in finally frees the lock no
				// matter how often acquire was called.
				wLock.setReferenceCounted(false);
				try {
					wLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged, and the download goes ahead without the
					// lock.
					e.printStackTrace();
				}
			}

			String destPathStr = downloaderDestFile.getAbsolutePath();
			broadcastDownloading(fromUri, destPathStr, origIntent);
			// The listener gets a copy of the request intent, so that progress broadcasts carry
			// its extras.
			progressListener = new DownloadProgressListener(fromUri, new Intent(origIntent));

			Downloader.download(fromUri, downloaderDestFile, acceptHeader, unacceptableMimeTypes, progressListener);

			return downloaderDestFile;

		} catch( IOException e ) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), origIntent);
		} finally {
			// Runs on every exit path, including early returns and exceptions.
			if (wLock != null && wLock.isHeld()) {
				wLock.release();
			}
		}

		return null;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent origIntent) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADING);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// carry over the extras of the original request
		if (origIntent != null) {
			localIntent.putExtras(origIntent.getExtras());
		}

		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Turns Downloader callbacks into PROGRESS broadcasts and hands the cancel flag back to the
	 * downloader.
	 */
	final class DownloadProgressListener implements Downloader.ProgressCallback {

		private long totalBytes;
		private String fromUri;
		private Intent origIntent;

		/**
		 * Set from the main thread by a cancel or by onDestroy, and read on each progress report.
		 */
		boolean cancelled;

		DownloadProgressListener(String fromUri, Intent origIntent) {
			this.fromUri = fromUri;
			this.origIntent = origIntent;
		}

		@Override
		public final int getChunkSize() {
			final int minSize = 1024 * 1024 * 2; // 2 MB
			// The chunk size is 5% of the total with a 2 MB floor: a 100 MB file gives 5 MB, a 10
			// MB file gives 0.5 MB and so 2 MB, and an unset total of 0 gives 2 MB.
			return Math.max((int) (totalBytes * 0.05), minSize);
		}

		@Override
		public final boolean reportProgress(long progressBytes) {

			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, origIntent);
			}

			// The returned flag tells Downloader whether the transfer was cancelled; once it is
			// set, no progress is broadcast.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent origIntent) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PROGRESS);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// carry over the extras of the original request
		if (origIntent != null) {
			localIntent.putExtras(origIntent.getExtras());
		}

		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Action and extra keys a client uses to start or cancel a download.
	 */
	public static final String ACTION_CANCEL = "com.ixlerel.dev921865.app1029735.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.ixlerel.dev921865.app1029735.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev921865.app1029735.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.ixlerel.dev921865.app1029735.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev921865.app1029735.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev921865.app1029735.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE_EXISTING = "com.ixlerel.dev921865.app1029735.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev921865.app1029735.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev921865.app1029735.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev921865.app1029735.extra.ERROR_MESSAGE";

	/**
	 * Actions of the local broadcasts this service sends; each broadcast also carries the original
	 * request's extras.
	 */
	public static final String BROADCAST_CANCELLED = "com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev921865.app1029735.FileDownloader.broadcast.DOWNLOADED";

}
