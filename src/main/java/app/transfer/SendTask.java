package app.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.transfer.info.ClientInfo;
import app.transfer.session.Transfer;

// sends the files of file:// Uris: make it, set credentials and option 1, run it on a worker thread
public class SendTask extends TransferTask {

    public interface ThumbnailListener {
        void onThumbnail(Bitmap thumbnail);
    }

    public List<SendFile> sendFiles = new ArrayList<>();
    public boolean watch;
    public int timeout;
    public int secure;
    public String link;
    public long createdTime;
    public ThumbnailListener thumbnailListener;

    public SendTask(Context context, List<Uri> uris) {
        super(context);
        for (Uri uri : uris) {
            sendFiles.add(new SendFile(uri));
        }
    }

    @Override
    public Transfer newTransfer(String key) {
        Transfer transfer = new Transfer(context, key, canceled);
        transfer.link = link;
        return transfer;
    }

    @Override
    public synchronized boolean sendUpdate(Transfer transfer, String state, ClientInfo info) throws IOException, JSONException {
        transfer.update(state, null, info);
        // Once the list exists, later calls from either transfer return false.
        if (files != null) {
            return false;
        }
        FileEntry[] entries = new FileEntry[sendFiles.size()];
        for (int i = 0; i < entries.length; i++) {
            SendFile file = sendFiles.get(i);
            entries[i] = new FileEntry(context, file.uri, file.name, 0, file.size, 0);
        }
        files = entries;
        return true;
    }

    public static class SendFile {
        public Uri uri;
        public String name;
        public long size;

        public SendFile(Uri uri) {
            this.uri = uri;
            this.name = uri.getLastPathSegment();
            // File.length gives 0 for a missing file, so the size is then 0 rather than an error.
            this.size = new File(uri.getPath()).length();
        }
    }
}
