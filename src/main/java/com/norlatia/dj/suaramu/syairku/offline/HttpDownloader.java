package com.norlatia.dj.suaramu.syairku.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL's body to a file with an HTTP GET, telling a callback its progress.
 */
final class HttpDownloader {
    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** How many bytes come between two progress reports. */
        int getChunkSize();

        /** @return true to stop the download */
        boolean onProgress(long downloadedBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A failed status, a MIME type among the unacceptable ones, or a body that breaks off or ends
     * short of its Content-Length is an IOException. A download that does not complete leaves no
     * file.
     */
    static void download(String fromUri, File saveTo, String httpAccept, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (httpAccept != null) {
                connection.setRequestProperty("Accept", httpAccept);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            callback.setTotalBytes(totalBytes);
            long chunkSize = callback.getChunkSize();
            boolean stopped = false;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(saveTo)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (downloaded - reported >= chunkSize) {
                        reported = downloaded;
                        stopped = callback.onProgress(downloaded);
                    }
                }
                if (!stopped && downloaded < totalBytes) {
                    throw new IOException("Body ended after " + downloaded + " of " + totalBytes + " bytes: " + fromUri);
                }
                if (!stopped && reported < downloaded) {
                    stopped = callback.onProgress(downloaded);
                }
                complete = !stopped;
            } finally {
                if (!complete) {
                    saveTo.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
