package com.mivorio.dev842139.app993026;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page /7.html of a live stream's server (the host and port of the
 * stream's uri, passed to execute) into a LoadResult for its LoadCallback. Every failure ends in
 * LoadResult.empty(), after onError has told which one it was.
 */
final class AsyncLoader extends AsyncTask<String, Void, LoadResult> implements LoadTask {

    /** The stream's uri has no host, so there is no server to ask. */
    static final int ERROR_NO_HOST = -1;
    /** The server could not be reached or did not send the page; a later try may work. */
    static final int ERROR_UNREACHABLE = -2;
    /** The server answered with something that is not a status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    /**
     * Shoutcast servers send the audio stream instead of the page to clients that don't look like
     * a browser.
     */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    private static final int TIMEOUT_MS = 15000;

    private final LoadCallback callback;
    private String uri;
    private int errorCode;

    AsyncLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        String host = stream.getHost();
        if (host == null) {
            errorCode = ERROR_NO_HOST;
            return LoadResult.empty();
        }
        int port = stream.getPort();
        String page;
        try {
            page = readPage(new URL("http", host, port != -1 ? port : 80, "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return LoadResult.empty();
        }
        LoadResult result = LoadResult.parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_A_STATUS_PAGE;
            return LoadResult.empty();
        }
        return result;
    }

    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (errorCode != 0) {
            callback.onError(uri, errorCode);
        }
        callback.onResult(result);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
