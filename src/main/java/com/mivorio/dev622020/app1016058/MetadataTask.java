package com.mivorio.dev622020.app1016058;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page (/7.html) of the server of a live stream: execute(streamUri).
 * Always ends with exactly one ResultListener.onResult on the UI thread. On failure
 * onError(streamUri, code) comes first and the result is ShoutcastInfo.empty().
 */
public class MetadataTask extends TrackInfoTask<ShoutcastInfo> {

    /** A page came back, but it is not a 7.html status page. */
    public static final int ERROR_BAD_HTML = -1;
    /** Connection failed or timed out; worth trying again later. */
    public static final int ERROR_IO = -2;
    /** The server has no 7.html page (HTTP status other than 200). */
    public static final int ERROR_NO_STATUS_PAGE = -3;

    private static final int TIMEOUT = 15000;
    /** A 7.html page is a single short line. */
    private static final int MAX_PAGE_LENGTH = 8192;

    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String text, int code);
    }

    private final ResultListener listener;
    private String uri;
    private int error;

    public MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(Object... params) {
        uri = (String) params[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // Shoutcast v1 serves 7.html only to browsers
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection));
                if (info == null) {
                    error = ERROR_BAD_HTML;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while (page.length() < MAX_PAGE_LENGTH && (n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(uri, error);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }
}
