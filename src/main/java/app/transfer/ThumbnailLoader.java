/*
 * Performs a blocking network read: url is resolved against the task's baseUrl, so either a
 * relative path or a full URL works.
 */
package app.transfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// loads the key's picture and hands it to the app's thumbnailListener on the main thread
public class ThumbnailLoader implements Runnable {

    public SendTask task;
    public String url;

    public ThumbnailLoader(SendTask task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void run() {
        try (InputStream in = new URL(task.baseUrl, url).openStream()) {
            final Bitmap thumbnail = BitmapFactory.decodeStream(in);
            // Data that cannot be decoded gives null and is dropped without notice, as is any
            // IOException, so the listener hears nothing when loading fails.
            if (thumbnail != null) {
                task.handler.post(() -> task.thumbnailListener.onThumbnail(thumbnail));
            }
        } catch (IOException e) {
            Log.d(this.getClass().getName(), "thumbnail " + url + ": " + e.getMessage());
        }
    }
}
