/*
 * Runs file downloads in the background as an IntentService: each request intent carries a source
 * URL, a target path and options, and is handled one at a time on a worker thread by
 * onHandleIntent, which calls downloadFile. Progress and outcome go out as local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), each carrying the request's extras so
 * receivers can match them. Cancel intents are acted on at once in onStartCommand on the main
 * thread, which sets flags shared with the worker thread and with the current ProgressListener.
 */
package com.dalvitix.americangospelmusic;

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

public class FileDownloader extends IntentService {
    /**
     * Source URL and timestamp of the request now being handled; written on the worker thread and
     * read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a cancel request or by onDestroy; cancelSent records that onStartCommand already
     * broadcast CANCELLED, so onHandleIntent does not send it a second time.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelSent;
    /**
     * Listener of the running download, kept in a field so a cancel or onDestroy can flag it while
     * the worker thread is inside the transfer.
     */
    ProgressListener listener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so the worker stops sending progress
        // and does not report success.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.dalvitix.americangospelmusic.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.dalvitix.americangospelmusic.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.dalvitix.americangospelmusic.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean tsCheck = true;
                if (timestamp != 0 && this.timestamp != 0)
                    tsCheck = timestamp >= this.timestamp;
                // A cancel without a URI stops whatever is running; otherwise the URI must match
                // the current source and pass the timestamp check, e.g. a cancel stamped 900
                // against a download stamped 1000 is ignored, while 1000 or later cancels it.
                if (uri == null || (uri.length() > 0 && uri.equals(sourceUri) && tsCheck)) {
                    this.cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    cancelSent = true;
                    sendCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, startFlags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops once the
        // queue is empty, and must not replace the current source.
        if ("com.dalvitix.americangospelmusic.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        sourceUri = intent.getStringExtra("com.dalvitix.americangospelmusic.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dalvitix.americangospelmusic.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.dalvitix.americangospelmusic.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.dalvitix.americangospelmusic.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalvitix.americangospelmusic.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file at the target is replaced unless the
        // request says otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.dalvitix.americangospelmusic.extra.OVERWRITE", true);
        // Without both a URL and a target path no download starts and an ERROR broadcast goes out
        // instead, with a FROM_URI that may be null.
        if (sourceUri != null && toPath != null) {
            File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled download never reports success even if
            // a file was returned. A cancel request has already been broadcast by onStartCommand.
            if (cancelled) {
                if (!cancelSent)
                    sendCancelled(sourceUri, intent);
            }
            else if (file != null) {
                String fromUri = sourceUri;
                String absolutePath = file.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.americangospelmusic.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                // Request extras are copied first, so the FROM_URI and TO_PATH put here override
                // them; TO_PATH becomes the actual file, which differs from the request when the
                // target was a directory.
                broadcast.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.dalvitix.americangospelmusic.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the target file, downloads src into it while holding a Wi-Fi lock, and returns that
     * file; returns null after an IOException, which is reported as an ERROR broadcast. When
     * overwrite is false and the file exists, it is returned at once with no network access, and
     * the caller then reports it as downloaded.
     */
    private File downloadFile(String src, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (src != null && path != null) {
            File f = new File(path);
            // A directory target gets a file name guessed from the URL, so a URL ending in
            // song.mp3 yields song.mp3 inside that directory.
            if (f.isDirectory()) {
                String newFileName = URLUtil.guessFileName(src, null, null);
                if (newFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                f = new File(f, newFileName);
            }
            if (!overwrite && f.exists()) {
                return f;
            }
            // The lock keeps Wi-Fi on for the length of the transfer; the finally block releases
            // it on every exit, exceptions included.
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // only this one lock is used, so reference counting is turned off
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // DOWNLOADING is sent before the connection is opened, so receivers learn the
                // final path even if the transfer later fails.
                String absolutePath = f.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.americangospelmusic.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                broadcast.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", src);
                broadcast.putExtra("com.dalvitix.americangospelmusic.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(broadcast);

                // The listener gets its own copy of the request intent and is published in the
                // field before the transfer starts, so a cancel arriving mid-download can reach
                // it.
                listener = new ProgressListener(src, new Intent(intent));
                ProgressListener progressListener = listener;
                if (src == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(src, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A response whose content type is in the rejected list is closed and turned
                    // into a FileNotFoundException, which the catch below reports as an ERROR with
                    // that message.
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, f, progressListener);
                }
                return f;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(src, e.getMessage(), intent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Turns transfer callbacks into PROGRESS broadcasts for one download and holds the cancel flag
     * that the service sets from the main thread.
     */
    private final class ProgressListener implements HttpUtils.DownloadListener {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never under 2 MiB: a 100 MiB file gives 5
            // MiB, a 10 MiB file gives 2 MiB, and a total still at 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out; the returned flag tells the
            // caller whether the download was cancelled.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.dalvitix.americangospelmusic.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    broadcast.putExtras(requestIntent.getExtras());
                broadcast.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.dalvitix.americangospelmusic.extra.PROGRESS_BYTES", currentBytes);
                broadcast.putExtra("com.dalvitix.americangospelmusic.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }

    /**
     * Both report helpers copy the request's extras before setting FROM_URI, so receivers can tie
     * the result to the original request.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.americangospelmusic.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvitix.americangospelmusic.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dalvitix.americangospelmusic.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
