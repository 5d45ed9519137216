/*
 * Requests arrive in onStartCommand, where enqueue wraps each one in a Job, adds it to the shared
 * static jobs list and hands it to the single worker thread that runs download. download checks
 * the request, calls open to connect and follow redirects, then streams the body into the part
 * file with throttled progress broadcasts before renaming it. The main thread cancels a job only
 * through the Job's volatile cancelled flag and stored connection, and the worker polls that flag.
 * When a job ends, the worker removes it from jobs and posts a decrement of ownJobs to the main
 * thread, where stopIfIdle may stop the service.
 */
package com.dm.alanwalkermp3fulloffline;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on a worker thread. Each request
 * (action null) is answered with DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each carrying the request's extras. The data goes to TO_PATH + ".part" first
 * and is renamed to TO_PATH when complete; a failed or cancelled download leaves no file.
 * ACTION_CANCEL (FROM_URI, TIMESTAMP) cancels the running or queued downloads of that uri
 * requested at or before TIMESTAMP. A plain Service rather than an IntentService, so the cancel
 * reaches a running download. Stops itself when idle.
 */
public class FileDownloader extends Service {
    public static final String ACTION_CANCEL = "com.dm.alanwalkermp3fulloffline.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dm.alanwalkermp3fulloffline.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.dm.alanwalkermp3fulloffline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.dm.alanwalkermp3fulloffline.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.dm.alanwalkermp3fulloffline.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dm.alanwalkermp3fulloffline.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.dm.alanwalkermp3fulloffline.extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = "com.dm.alanwalkermp3fulloffline.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.dm.alanwalkermp3fulloffline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.dm.alanwalkermp3fulloffline.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.dm.alanwalkermp3fulloffline.extra.ERROR_MESSAGE";
    private static final String PART_SUFFIX = ".part";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int MAX_REDIRECTS = 5;
    /**
     * 100,000,000 ns is 0.1 s. Together with PROGRESS_STEP_BYTES (65,536 bytes), a PROGRESS
     * broadcast goes out once 64 KiB have been read or 0.1 s has passed since the last one,
     * whichever comes first.
     */
    private static final long PROGRESS_INTERVAL_NS = 100000000L;
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * Every download not finished yet, of any instance, so that a cancel always finds it.
     */
    private static final List<Job> jobs = new CopyOnWriteArrayList<>();

    /**
     * A single-thread executor, so the downloads of one instance run one after the other in the
     * order they were requested.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Downloads of this instance not finished yet, and the last start id (main thread only).
     */
    private int ownJobs;
    /**
     * Passed to stopSelf(int), which stops the service only if no newer start command has arrived
     * since, so a request that comes in late keeps it alive.
     */
    private int lastStartId;

    /**
     * One download request.
     */
    private static final class Job {
        final Intent request;
        final String uri;
        final long timestamp;
        /**
         * Both fields are volatile because the main thread writes them in cancel while the worker
         * reads them in download and open.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Job(Intent request, String uri, long timestamp) {
            this.request = request;
            this.uri = uri;
            this.timestamp = timestamp;
        }

        /**
         * Marks the job cancelled and breaks off a blocked read by disconnecting (on another
         * thread, as that may touch the network).
         */
        void cancel() {
            cancelled = true;
            final HttpURLConnection c = connection;
            if (c != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            c.disconnect();
                        } catch (RuntimeException e) {
                            // already closed
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Thrown inside a download when it was cancelled.
     */
    private static final class CancelledException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before any branch, so every stopIfIdle call below uses this command's id.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        // A request is an intent with no action. A null intent or an unknown action only checks
        // whether the service is idle.
        if (intent != null && action == null) {
            enqueue(intent);
        } else if (ACTION_CANCEL.equals(action)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A missing TIMESTAMP becomes Long.MAX_VALUE, so the cancel hits every pending job of
            // the uri. A job stamped 1000 is cancelled by a cancel stamped 1000 or 2000, but not
            // by one stamped 999.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
            if (uri != null) {
                for (Job job : jobs) {
                    // jobs is a CopyOnWriteArrayList, so this loop needs no lock while workers
                    // remove entries. The uri must match as an exact string, and jobs of any
                    // instance are reached.
                    if (uri.equals(job.uri) && job.timestamp <= timestamp) job.cancel();
                }
            }
            stopIfIdle();
        } else {
            stopIfIdle();
        }
        // Not restarted after being killed; the cache asks again.
        return START_NOT_STICKY;
    }

    private void enqueue(Intent intent) {
        // A missing or non-positive TIMESTAMP is replaced by the current time, so a cancel sent
        // later with a newer timestamp still matches it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (timestamp <= 0) timestamp = System.currentTimeMillis();
        // The Job keeps its own copy of the intent, whose extras every answer broadcast repeats.
        final Job job = new Job(new Intent(intent), intent.getStringExtra(EXTRA_FROM_URI), timestamp);
        jobs.add(job);
        // ownJobs is raised here and lowered only through mainHandler, so it is touched only on
        // the main thread. While a job of this instance is queued or running, stopIfIdle won't
        // stop the service.
        ownJobs++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(job);
                } finally {
                    // Done in finally, so a job that finishes, fails, is cancelled or throws still
                    // leaves jobs and still lowers the count.
                    jobs.remove(job);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ownJobs--;
                            stopIfIdle();
                        }
                    });
                }
            }
        });
    }

    private void stopIfIdle() {
        if (ownJobs <= 0) stopSelf(lastStartId);
    }

    /**
     * A broadcast with the request's extras; AudioCacheUpdater answers its requests the same way.
     */
    static Intent answer(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can match the answer to its request
        // by FROM_URI or TO_PATH.
        Bundle extras = request.getExtras();
        if (extras != null) broadcast.putExtras(extras);
        return broadcast;
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent broadcast = answer(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the worker thread.
     */
    private void download(Job job) {
        Intent request = job.request;
        // A job cancelled while it waited in the queue gets CANCELLED alone, with no DOWNLOADING
        // and no connection.
        if (job.cancelled) {
            broadcastManager.sendBroadcast(answer(BROADCAST_CANCELLED, request));
            return;
        }
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        if (job.uri == null || job.uri.length() == 0 || toPath == null || toPath.length() == 0) {
            Intent error = answer(BROADCAST_ERROR, request);
            error.putExtra(EXTRA_ERROR_MESSAGE, "Nothing to download");
            broadcastManager.sendBroadcast(error);
            return;
        }
        broadcastManager.sendBroadcast(answer(BROADCAST_DOWNLOADING, request));
        File target = new File(toPath);
        // OVERWRITE defaults to false. An existing target is then answered with DOWNLOADED right
        // after DOWNLOADING, with no PROGRESS in between.
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // Already there and not to be overwritten.
            broadcastManager.sendBroadcast(answer(BROADCAST_DOWNLOADED, request));
            return;
        }
        File part = new File(toPath + PART_SUFFIX);
        String errorMessage = null;
        boolean cancelled = false;
        URLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File dir = target.getParentFile();
            // mkdirs can fail because the folder appeared in the meantime, so a second isDirectory
            // check counts that case as success.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Cannot create " + dir);
            }
            connection = open(job, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // An unknown length stays -1 and is sent as such in the first PROGRESS.
            long total = contentLength(connection);
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            sendProgress(request, 0, total);
            byte[] buffer = new byte[16 * 1024];
            long bytes = 0;
            long lastBytes = 0;
            long lastTime = System.nanoTime();
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked after each read returns. A read blocked on the network is broken off by
                // the disconnect in Job.cancel, and the exception it throws is counted as a cancel
                // below.
                if (job.cancelled) throw new CancelledException();
                out.write(buffer, 0, n);
                bytes += n;
                long now = System.nanoTime();
                if (bytes - lastBytes >= PROGRESS_STEP_BYTES || now - lastTime >= PROGRESS_INTERVAL_NS) {
                    sendProgress(request, bytes, total);
                    lastBytes = bytes;
                    lastTime = now;
                }
            }
            // Only a known length is checked. With a Content-Length of 1,000,000 and a stream that
            // ends at 900,000 bytes, this is an error; extra bytes beyond total are accepted.
            if (total >= 0 && bytes < total) throw new IOException("Download incomplete: " + bytes + " of " + total + " bytes");
            out.flush();
            // Forces the written bytes to storage before the rename, so the file under the target
            // name holds everything that was written.
            out.getFD().sync();
            out.close();
            out = null;
            if (job.cancelled) throw new CancelledException();
            // When the total was unknown, the last PROGRESS reports bytes of bytes, so a receiver
            // sees the download as complete.
            sendProgress(request, bytes, total >= 0 ? total : bytes);
            // This is reached for an existing target only with OVERWRITE set. It deletes the
            // target first because File.renameTo onto an existing file is platform dependent.
            if (target.exists() && !target.delete()) throw new IOException("Cannot replace " + toPath);
            if (!part.renameTo(target)) throw new IOException("Cannot rename " + part + " to " + toPath);
        } catch (IOException | RuntimeException e) {
            // After a cancel, any exception counts as the cancel, including the one from a
            // disconnected read. Otherwise a null message falls back to the class name, so a bare
            // NullPointerException reports "NullPointerException".
            if (job.cancelled) {
                cancelled = true;
            } else {
                errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // Cleared before the disconnect so that a late cancel won't disconnect it a second
            // time. A connection that isn't HTTP is never stored here and is closed only through
            // its stream.
            HttpURLConnection http = job.connection;
            job.connection = null;
            if (http != null) http.disconnect();
        }
        if (cancelled || errorMessage != null) {
            // The part file is dropped on both error and cancel. On success renameTo has already
            // moved it, and so has the early return for an existing target.
            part.delete();
            if (cancelled) {
                broadcastManager.sendBroadcast(answer(BROADCAST_CANCELLED, request));
            } else {
                Intent error = answer(BROADCAST_ERROR, request);
                error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                broadcastManager.sendBroadcast(error);
            }
        } else {
            broadcastManager.sendBroadcast(answer(BROADCAST_DOWNLOADED, request));
        }
    }

    /**
     * Connects to the job's uri with the Accept header and timeouts, following up to
     * MAX_REDIRECTS redirects (also between http and https). An HTTP status other than 2xx is an
     * IOException.
     */
    private static URLConnection open(Job job, String accept) throws IOException {
        URL url = new URL(job.uri);
        // The first request runs with redirects 0. Hops 1 to 5 are followed, and a redirect answer
        // to the sixth request throws "Too many redirects".
        for (int redirects = 0; ; redirects++) {
            if (job.cancelled) throw new CancelledException();
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
            if (!(connection instanceof HttpURLConnection)) {
                connection.connect();
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            // Automatic following is off so that each hop is counted, checked for cancel and
            // allowed to switch between http and https, which HttpURLConnection's own following
            // does not do.
            http.setInstanceFollowRedirects(false);
            // Stored before getResponseCode, so a cancel can disconnect a request that is still
            // connecting or waiting for its status.
            job.connection = http;
            if (job.cancelled) throw new CancelledException();
            int code = http.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = http.getHeaderField("Location");
                http.disconnect();
                if (location == null) throw new IOException("HTTP " + code + " without Location");
                if (redirects >= MAX_REDIRECTS) throw new IOException("Too many redirects");
                // Resolved against the current url, so a relative Location such as "/track.mp3"
                // keeps the host of the hop that sent it.
                url = new URL(url, location);
                String protocol = url.getProtocol();
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    throw new IOException("Redirect to unsupported " + protocol);
                }
                continue;
            }
            // Any other status lands here, including 3xx codes not listed above such as 300 or
            // 304. A 404 with message "Not Found" gives "HTTP 404 Not Found".
            if (code < 200 || code >= 300) {
                String message = http.getResponseMessage();
                http.disconnect();
                throw new IOException("HTTP " + code + (message != null && message.length() > 0 ? " " + message : ""));
            }
            return http;
        }
    }

    /**
     * The Content-Length, -1 when unknown.
     */
    private static long contentLength(URLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value == null) return -1;
        try {
            // A negative header value passes through unchanged and counts as unknown, since the
            // checks in download only use total >= 0.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The mime type without parameters, in lower case.
     */
    private static String mimeType(String contentType) {
        int semicolon = contentType.indexOf(';');
        // For "Text/HTML; charset=UTF-8" this yields "text/html".
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    /**
     * True when contentType (parameters ignored) is one of unacceptable; "type/*" matches the
     * whole type.
     */
    static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null) return false;
        String type = mimeType(contentType);
        for (String entry : unacceptable) {
            if (entry == null) continue;
            String refused = mimeType(entry);
            if (refused.length() == 0) continue;
            if (refused.equals(type)) return true;
            if (refused.endsWith("/*") && type.startsWith(refused.substring(0, refused.length() - 1))) return true;
        }
        return false;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException | RuntimeException e) {
            // nothing left to do
        }
    }

    @Override
    public void onDestroy() {
        // Queued downloads still run to their end.
        if (executor != null) executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; start intents alone drive the service.
        return null;
    }
}
