package app.transfer.session;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.Credentials;
import app.transfer.HttpClient;
import app.transfer.NetworkTask;
import app.transfer.connection.Connection;
import app.transfer.info.ClientInfo;

// one sending session of a key with the server; a task runs a wifi one and a mobile one
public class Transfer {

    public Context context;
    public String key;
    public Connection connection;
    public long startTime;
    public long duration;
    // channel type: 1 active, 2 passive, 3 server
    public int channelType;
    public long[] fileProgress;
    public Channel[] channels;
    public Set<String> failedHosts = Collections.synchronizedSet(new HashSet<String>());
    public boolean limitSpeed;
    public int limitLevel = 4;
    public volatile long quality;
    public volatile String state;
    public volatile boolean canceled;
    // the task's own: the app cancels all its transfers
    public AtomicBoolean taskCanceled;
    public boolean wifi;
    public boolean peerError;
    public boolean noRetry;
    public String link;
    public NetworkTask.Callback callback;
    public Credentials credentials;
    public URL serverUrl;

    public Transfer(Context context, String key, AtomicBoolean taskCanceled) {
        this.context = context;
        this.key = key;
        this.taskCanceled = taskCanceled;
    }

    // tells the server this side's state and takes its answer: its state and the channels to send on
    public void update(String state, String error, ClientInfo info) throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("state", state);
        request.put("error", error);
        request.put("wifi", wifi);
        request.put("network", info.networkType);
        request.put("failed_hosts", new JSONArray(failedHosts));

        HttpClient httpClient = new HttpClient();
        httpClient.credentials = credentials;
        JSONObject answer;
        try {
            answer = httpClient.postJson(new URL(serverUrl, "transfer/" + key), request);
        } catch (IOException e) {
            // the server refused the transfer itself: asking again cannot help
            noRetry = httpClient.responseCode >= 400 && httpClient.responseCode < 500;
            throw e;
        }
        Log.d(this.getClass().getName(), "update " + state + " => " + answer);

        peerError = answer.optBoolean("peer_error");
        channelType = answer.optInt("channel_type", channelType);
        JSONArray list = answer.optJSONArray("channels");
        if (list != null) {
            Channel[] channels = new Channel[list.length()];
            for (int i = 0; i < channels.length; i++) {
                JSONObject json = list.getJSONObject(i);
                channels[i] = new Channel(json.getString("url"), json.getLong("offset"), json.getLong("progress"));
            }
            if (fileProgress == null || fileProgress.length != channels.length) {
                // nothing reported by this transfer yet, even where the other one finished the file
                fileProgress = new long[channels.length];
                Arrays.fill(fileProgress, -1);
            }
            this.channels = channels;
            if (connection == null) {
                connection = new Connection(context, this);
                startTime = System.currentTimeMillis();
            }
        }
        if (connection != null) {
            duration = System.currentTimeMillis() - startTime;
        }
        this.state = answer.getString("state");
    }

    // stops the upload at its next block, as a cancel of the task does
    public void cancel() {
        canceled = true;
    }

    // bytes a second, 0 lifts the cap
    public void setQuality(long quality) {
        this.quality = quality;
    }

    public static class Channel {
        public String url;
        public long offset;
        public long progress;

        public Channel(String url, long offset, long progress) {
            this.url = url;
            this.offset = offset;
            this.progress = progress;
        }
    }
}
