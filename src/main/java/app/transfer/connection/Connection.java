/*
 * Uploads byte ranges of content Uris with HTTP PUT in two phases. sendFile opens the stream and a
 * fixed-length PUT and queues an Upload. waitComplete then streams each queued upload in order and
 * always closes and clears the queue. The listener must be set before waitComplete runs.
 */
package app.transfer.connection;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.transfer.session.Transfer;

public class Connection extends BaseConnection {

    public Context context;
    public Transfer transfer;
    public final List<Upload> uploads = new ArrayList<>();

    public Connection(Context context, Transfer transfer) {
        this.context = context;
        this.transfer = transfer;
    }

    // opens the file and the channel; the bytes go in waitComplete
    public void sendFile(Uri uri, long offset, long size, long resumeOffset, URL url) throws IOException {
        // Starts from the later of the range offset and the resume point; for example, offset 0
        // and resumeOffset 4096 start at byte 4096.
        long start = Math.max(offset, resumeOffset);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            in.skipNBytes(start);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("PUT");
            http.setRequestProperty("Upload-Offset", Long.toString(start));
            // The body is size minus start bytes, so size is the range's end position rather than
            // a length.
            http.setFixedLengthStreamingMode(size - start);
            http.connect();
            uploads.add(new Upload(uri, url, http, in, start, size));
        } catch (IOException e) {
            // On failure the stream is closed here, because no Upload owns it yet.
            in.close();
            throw e;
        }
    }

    // level 1 sends at full speed; a higher level caps it at 1 MB/s divided by the level
    public void waitComplete(int level) throws IOException {
        try {
            for (Upload upload : uploads) {
                // For example, level 4 gives 1048576 / 4 = 262144 bytes a second, and level 1 or
                // less gives 0, meaning no cap.
                send(upload, level > 1 ? (1 << 20) / level : 0);
            }
        } finally {
            for (Upload upload : uploads) {
                upload.in.close();
                upload.http.disconnect();
            }
            uploads.clear();
        }
    }

    public void send(Upload upload, long rate) throws IOException {
        listener.onFileProgress(upload.url, upload.uri, upload.start, upload.size, 1);
        long progress = upload.start;
        byte[] buffer = new byte[8192];
        try (OutputStream out = upload.http.getOutputStream()) {
            int n;
            while (progress < upload.size
                    && (n = upload.in.read(buffer, 0, (int) Math.min(buffer.length, upload.size - progress))) > 0) {
                if (transfer.canceled || transfer.taskCanceled.get()) {
                    throw new IOException("Transfer canceled");
                }
                out.write(buffer, 0, n);
                progress += n;
                listener.onFileProgress(upload.url, upload.uri, progress, upload.size, 2);

                long quality = transfer.quality;
                // Takes the smaller nonzero cap: quality 100000 with rate 262144 gives 100000, and
                // 0 for both means no sleep.
                long limit = (quality > 0 && (rate == 0 || quality < rate)) ? quality : rate;
                if (limit > 0) {
                    try {
                        // Sleeps for the time this block takes at the limit: 8192 bytes at 262144
                        // bytes a second is 31 ms.
                        Thread.sleep(n * 1000L / limit);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
        }
        // The status is read only after the body stream closes, and a status of 400 or more fails
        // the upload before the finished event.
        int code = upload.http.getResponseCode();
        if (code >= 400) {
            throw new IOException("HTTP " + code + " from " + upload.url);
        }
        listener.onFileProgress(upload.url, upload.uri, progress, upload.size, 3);
    }

    public static class Upload {
        public Uri uri;
        public URL url;
        public HttpURLConnection http;
        public InputStream in;
        public long start;
        public long size;

        public Upload(Uri uri, URL url, HttpURLConnection http, InputStream in, long start, long size) {
            this.uri = uri;
            this.url = url;
            this.http = http;
            this.in = in;
            this.start = start;
            this.size = size;
        }
    }
}
