/*
 * Holds the listener that a connection reports each file's upload progress to.
 */
package app.transfer.connection;

import android.net.Uri;

import java.net.URL;

public abstract class BaseConnection {

    public interface Listener {
        // events: 1 file started, 2 progressing, 3 file finished
        void onFileProgress(URL channel, Uri fileUri, long progress, long size, int event);
    }

    public Listener listener;
}
