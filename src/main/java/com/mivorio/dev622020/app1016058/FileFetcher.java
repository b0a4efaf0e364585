package com.mivorio.dev622020.app1016058;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP(S). The body goes to "<file>.part", which is renamed to the
 * file only when the whole body arrived, so a cancelled or failed fetch never leaves a file that
 * looks downloaded.
 */
public final class FileFetcher {

    public interface ProgressCallback {
        /** Number of bytes between two onProgress calls; asked after setTotalBytes. */
        int getBufferSize();

        /** The expected size, 0 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the fetch. */
        boolean onProgress(long transferred);
    }

    private static final int MAX_REDIRECTS = 5;

    private FileFetcher() {
    }

    /**
     * Returns normally when the file was saved or the callback cancelled the fetch. Throws on a
     * non-2xx response, an unacceptable content type or a transfer error.
     */
    public static void fetch(String fromUri, File saveFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        File partFile = new File(saveFile.getPath() + ".part");
        boolean saved = false;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            cb.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long step = cb.getBufferSize();
            long transferred = 0;
            long nextReport = step;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (transferred >= nextReport) {
                        nextReport += step;
                        if (cb.onProgress(transferred)) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cb.onProgress(transferred)) {
                return;
            }
            if (!partFile.renameTo(saveFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + saveFile);
            }
            saved = true;
        } finally {
            connection.disconnect();
            if (!saved) {
                partFile.delete();
            }
        }
    }

    /**
     * Follows redirects itself, because HttpURLConnection does not follow them between http and
     * https.
     */
    private static HttpURLConnection open(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code < 300 || code > 399 || location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }
}
