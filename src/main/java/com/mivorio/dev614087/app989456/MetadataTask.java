/*
 * Base for background tasks that fetch track information: subclasses work in doInBackground,
 * connect through open() and record errors with fail(), and the base delivers the result on the
 * main thread. The error is kept in two fields that the worker writes and onPostExecute reads; an
 * error code of 0 means none was recorded.
 */
package com.mivorio.dev614087.app989456;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base of the track-info tasks. The listener hears on the main thread: first onError when the
 * task failed, then onMetadataLoaded with the result (null when there is none). A cancelled task
 * reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        /** result: StreamMetadata from StreamMetadataTask, TrackInfo from the tag tasks, or null. */
        void onMetadataLoaded(Object result);

        /**
         * code: the HTTP status of a failed request, or -1 (bad URL), -2 (read failed) or -3 (the
         * reply is not what was asked for, e.g. an HTML page); message: the URL (null for an asset).
         */
        default void onError(String message, int code) {
        }
    }

    private final Listener listener;
    private String errorMessage;
    private int errorCode;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Keeps the error for the listener; returns the null result of a failed task. */
    Object fail(String message, int code) {
        // Returning null lets a subclass end doInBackground with return fail(...).
        errorMessage = message;
        errorCode = code;
        return null;
    }

    /** Connects to url; a reply other than 200 OK fails (message source) and gives null. */
    URLConnection open(URL url, String source) throws IOException {
        URLConnection connection = url.openConnection();
        // Both timeouts are 15 seconds, so a silent server ends the task with an IOException
        // rather than leaving it blocked.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // SHOUTcast servers give their status page to browsers only
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Connections that are not HTTP, such as file URLs, get no status check.
        if (connection instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                fail(source, status);
                return null;
            }
        }
        return connection;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            if (errorCode != 0) {
                listener.onError(errorMessage, errorCode);
            }
            listener.onMetadataLoaded(result);
        }
    }
}
