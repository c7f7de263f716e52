package com.mivorio.dev842139.app993026;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temp file beside TO_PATH and moves it to TO_PATH when it is
 * complete, one download at a time. Every broadcast carries the request's extras, so the receiver
 * gets its AUDIO_CACHE_FILENAME and AUTOPLAY_INTENT back; PROGRESS adds PROGRESS_BYTES and
 * TOTAL_BYTES, ERROR adds ERROR_MESSAGE. The CANCEL action drops a queued download or stops a
 * running one.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.mivorio.dev842139.app993026.extra.";
    private static final String BROADCAST = "com.mivorio.dev842139.app993026.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.mivorio.dev842139.app993026.FileDownloader.action.CANCEL";

    /** The progress notification is updated at most this often. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * The newest CANCEL TIMESTAMP per URI. A request whose TIMESTAMP is not later is cancelled, so
     * a stale cancel does not hit a download requested again afterwards.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    static String getTempPath(String toPath) {
        return toPath + ".part";
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded at once on the main thread, so a download already running sees it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs on the executor's thread. Whatever goes wrong ends in one ERROR broadcast and no file
     * left behind.
     */
    private void download(Intent request) {
        if (isCancelled(request)) {
            send(result(request, "CANCELLED"));
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File temp = new File(getTempPath(toPath));
        send(result(request, "DOWNLOADING"));

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.download_error_http, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(getString(R.string.download_error_type, type));
            }
            long total = connection.getContentLength();

            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // The first block is reported at once.
                long lastProgress = SystemClock.uptimeMillis() - PROGRESS_INTERVAL_MS;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            if (cancelled) {
                temp.delete();
                send(result(request, "CANCELLED"));
            } else if (temp.renameTo(new File(toPath))) {
                send(result(request, "DOWNLOADED"));
            } else {
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            }
        } catch (IOException e) {
            temp.delete();
            Intent error = result(request, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
