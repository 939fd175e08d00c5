/*
 * Drives one file-sending job against a key service: it waits for connectivity, registers or
 * updates a key with the file list, then runs one or two Transfer objects and turns their outcome
 * into task events and analytics. run calls prepareTransfer, which requests the key and builds a
 * wifi and a mobile Transfer from it. Then it either retries the mobile transfer alone or races
 * both in parallel in HYBRID mode, and ends with reportResult. Each attempt, in executeTransfer,
 * sends a state update and, while the state is "transfer", streams every FileEntry through the
 * Transfer's connection. ProgressListener maps connection callbacks back to files through the
 * shared urlIndexes map and throttles progress events.
 */
package app.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.connection.BaseConnection;
import app.transfer.connection.Connection;
import app.transfer.info.ClientInfo;
import app.transfer.info.EmptyClientInfo;
import app.transfer.session.Transfer;

/**
 * Base for send tasks; requestKey and the hybrid branch of run cast this to SendTask, so a
 * concrete subclass used with them must be a SendTask.
 */
public abstract class TransferTask extends NetworkTask {

    public Transfer mobileTransfer;
    public Transfer wifiTransfer;
    /**
     * Set by waitForNetwork from the system's active network and read there to end the wait.
     */
    public AtomicBoolean networkAvailable = new AtomicBoolean(true);
    public String server;
    public String key;
    public long expiresTime;
    /**
     * Null until a file list is known; many steps, including allFilesDone, uploadFiles and
     * reportState's statistics, treat null as not ready.
     */
    public FileEntry[] files;
    /**
     * Maps each channel URL to the index of the file being sent on it; written by uploadFiles and
     * read by ProgressListener on the connection's callback thread, so every access locks the map.
     */
    public final Map<URL, Integer> urlIndexes = new HashMap<>();
    public boolean limitSpeed;
    public String networkType;
    public TransferMode mode = TransferMode.DIRECT;


    @Override
    public void reportState(int type, int code) {
        // DIRECT sends are tracked as "send"; UPLOAD and HYBRID are both tracked as "upload".
        String command = (mode == TransferMode.DIRECT) ? "send" : "upload";
        HashMap<String,String> params = new HashMap<String, String>();

        // Type 2 is an error event; type 1 is a final result carrying code 257, 258 or 259.
        if (type == 2) {
            trackState(command, "task_error", describeCode(code).toLowerCase(), 0);
            params.put("error", describeCode(code).toLowerCase());
            trackClickEvent(command, params);

        } else if (type == 1) {
            String state;
            switch (code) {
                case 257:
                    state = "transfer_success";
                    params.put("result", "success");
                    break;
                case 259:
                    state = "transfer_fail";
                    params.put("result", "fail");
                    break;
                case 258:
                    state = "transfer_cancel";
                    params.put("result", "cancel");
                    break;
                // An unknown result code is tracked as a success but adds no "result" parameter.
                default:
                    state = "transfer_success";
            }

            // Statistics come from the wifi transfer when it got a connection, otherwise from the
            // mobile one; with neither, no click event is sent at the end.
            Transfer transfer = null;
            if (wifiTransfer != null && wifiTransfer.connection != null) {
                transfer = wifiTransfer;
            } else if (mobileTransfer != null && mobileTransfer.connection != null) {
                transfer = mobileTransfer;
            }

            if (files != null) {
                trackState(command, state, "transfer_file_number", files.length);
                params.put("number", Integer.toString(files.length));

                long size = 0;
                Map<String, Integer> typeCounter = new HashMap<String, Integer>();
                for (FileEntry file : files) {
                    size += file.size;
                    String fileType = "";
                    // An extension is counted only when the dot is not the first character, so
                    // "notes" and ".profile" both count under the empty type.
                    int i = file.name.lastIndexOf('.');
                    if (i > 0) {
                        fileType = file.name.substring(i + 1).toLowerCase(Locale.getDefault());
                    }
                    typeCounter.put(fileType, typeCounter.containsKey(fileType) ? typeCounter.get(fileType) + 1 : 1);
                }
                trackState(command, state, "transfer_file_size", size);
                params.put("size", Long.toString(size));
                params.put("size_readable", formatSize(size));
                params.put("size_round", roundSize(size));

                String types = "";
                for (Map.Entry<String, Integer> typeEntry : typeCounter.entrySet()) {
                    trackState(command, state, "transfer_file_type_" + typeEntry.getKey(), typeEntry.getValue());
                    // Builds a comma list such as "jpg:2,pdf:1"; the order follows HashMap
                    // iteration and is not fixed.
                    types += (!types.isEmpty() ? "," : "") + typeEntry.getKey() + ":" + typeEntry.getValue();
                }
                params.put("type", types);

                if (transfer != null && transfer.duration > 0) {
                    long transferred = 0;
                    for (FileEntry file : files) {
                        transferred += file.getTransferred();
                    }
                    // Speed is transferred bytes scaled by 1000 over the duration and labelled per
                    // second; for example 5,000,000 bytes over a duration of 2000 gives 2,500,000,
                    // shown as "2 MB/s" and rounded to "3000000".
                    long speed = 1000 * transferred / transfer.duration;
                    trackState(command, state, "transfer_file_speed", speed);
                    params.put("speed", Long.toString(speed));
                    params.put("speed_readable", formatSize(speed) + "/s");
                    params.put("speed_round", roundSize(speed));
                }
            }
            if (transfer != null) {
                // channel type: 1 active, 2 passive, 3 server
                switch (transfer.channelType) {
                    case 1:
                        trackState(command, state, "transfer_mode_active", 0);
                        params.put("mode", "active");
                        break;
                    case 2:
                        trackState(command, state, "transfer_mode_passive", 0);
                        params.put("mode", "passive");
                        break;
                    case 3:
                        trackState(command, state, "transfer_mode_server", 0);
                        params.put("mode", "server");
                        break;
                }
            }

            if (networkType != null) {
                trackState(command, state, "transfer_network_" + networkType, 0);
                params.put("network", networkType);
            }

            if (transfer != null) {
                trackClickEvent(command, params);
            }
        }
    }

    @Override
    public void requestKey() throws IOException, JSONException {
        SendTask task = (SendTask) this;
        // Rename files in duplicate
        if (files == null) {
            for (int i = 0; i < task.sendFiles.size(); i++) {
                SendTask.SendFile file = task.sendFiles.get(i);
                String original = file.name;
                int idx = original.lastIndexOf('.');
                String name;
                String type;
                // A dot at index 0 is not treated as an extension, so ".env" becomes ".env-1"
                // rather than "-1.env".
                if (idx > 0) {
                    name = original.substring(0, idx);
                    type = original.substring(idx);
                } else {
                    name = original;
                    type = "";
                }
                for (int j = 0; j < 100; j++) {
                    String newName = (j == 0) ? original : String.format("%s-%d%s", name, j, type);
                    boolean duplicated = false;
                    for (int k = 0; k < i; k++) {
                        if (newName.equals(task.sendFiles.get(k).name)) {
                            duplicated = true;
                            break;
                        }
                    }
                    if (!duplicated) {
                        if (j > 0) {
                            // Locks the entry while renaming because other threads may read the
                            // name.
                            synchronized (file) {
                                file.name = newName;
                            }
                        }
                        break;
                    }
                }
            }
        }

        JSONObject requestJson = new JSONObject();
        if (key != null) {
            requestJson.put("key", key);
        }
        requestJson.put("region", task.region);
        if (task.launcherPackageName != null) {
            requestJson.put("launcher_package_name", task.launcherPackageName);
        }
        if (task.launcherLinkUrl != null) {
            requestJson.put("launcher_link_url", task.launcherLinkUrl);
        }
        requestJson.put("watch", task.watch);

        String modeString = null;
        switch (mode) {
            case DIRECT:
                modeString = "direct";
                break;
            case UPLOAD:
                modeString = "upload";
                break;
            case HYBRID:
                modeString = "hybrid";
                break;
        }
        requestJson.put("mode", modeString);

        // A timeout is sent only for UPLOAD mode and only when positive.
        if (task.timeout > 0 && mode == TransferMode.UPLOAD) {
            requestJson.put("timeout", task.timeout);
        }

        if (task.secure > 0) {
            requestJson.put("secure", task.secure);
        }

        // This local array shadows the files field for the rest of the method and holds the name
        // and size of every file to send.
        JSONArray files = new JSONArray();
        for (SendTask.SendFile file : task.sendFiles) {
            JSONObject jsonFile = new JSONObject();
            jsonFile.put("name", file.name);
            jsonFile.put("size", file.size);
            files.put(jsonFile);
        }

        requestJson.put("file", files);
        URL url;
        // An existing key is updated, URL-encoded into the path; otherwise a new key is created.
        if (key != null) {
            url = new URL(baseUrl, String.format("key/update/%s", URLEncoder.encode(key, "UTF-8")));
        } else {
            url = new URL(baseUrl, "key/create");
        }

        JSONObject jsonResponse = httpClient.postJson(url, requestJson);

        // optString and optLong leave null or 0 for absent fields, so region, link, server and the
        // times are overwritten even when the response omits them.
        key = jsonResponse.optString("key", null);
        task.region = jsonResponse.optString("region", null);
        task.link = jsonResponse.optString("link", null);
        server = jsonResponse.optString("server", null);
        expiresTime = jsonResponse.optLong("expires_time");
        task.createdTime = jsonResponse.optLong("created_time");

        // A response without a key is treated as a protocol error (514), but only after the other
        // fields have already been stored.
        if (key == null) {
            throw new TaskException(514);
        }

        String thumbnailUrl = jsonResponse.optString("thumbnail_url", null);
        if (thumbnailUrl != null && task.thumbnailListener != null) {
            // The thumbnail is fetched on a separate thread so the key request returns without
            // waiting for it.
            new Thread(new ThumbnailLoader(task, thumbnailUrl)).start();
        }
    }

    public void waitForNetwork() {
        // Polls once a second for up to 1800 seconds but asks the system for the active network
        // only on every tenth pass, starting at the first. It stops early on cancel, on
        // availability or on interruption.
        for (int i = 0; i < 1800; i++) {
            if (i % 10 == 0) {
                NetworkInfo activeNetwork = null;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    activeNetwork = connectivityManager.getActiveNetworkInfo();
                }
                if (activeNetwork != null) {
                    networkAvailable.set(true);
                } else {
                    networkAvailable.set(false);
                    Log.d(this.getClass().getName(), "Set network unavailable");
                }
            }

            if (canceled.get()) {
                break;
            }

            if (networkAvailable.get()) {
                break;
            }

            // The waiting event is sent once, on the first pass, and only when the network was not
            // already available.
            if (i == 0) {
                // preparing: waiting for network
                dispatchEvent(10, 2575, null);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public abstract Transfer newTransfer(String key);

    public abstract boolean sendUpdate(Transfer transfer, String state, ClientInfo info) throws IOException, JSONException;

    public void executeTransfer(Transfer transfer) {
        waitForNetwork();

        try {
            dispatchEvent(10, 2572, null);
            ClientInfo info = ClientInfo.get(context);
            networkType = info.networkType;
            // Send current update
            String state = canceled.get() || transfer.canceled ? "cancel" : (allFilesDone() ? "complete" : "transfer");
            boolean updated = sendUpdate(transfer, state, info);
            dispatchEvent(10, 2573, null);

            if (updated) {
                // Event 2574 carries the files array and is sent only when sendUpdate reports a
                // change.
                super.dispatchEvent(10, 2574, files);
            }

        } catch (IOException e) {
            throw new TaskException(515, e.getMessage());
        } catch (JSONException e) {
            throw new TaskException(514, e.getMessage());
        } catch (TaskException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // unknown error
            throw new TaskException(0, e.getMessage());
        }

        // Files are uploaded only when the transfer's state after the update is "transfer".
        // "complete" and any other state end the attempt without sending.
        if (!"complete".equals(transfer.state)) {
            if ("transfer".equals(transfer.state)) {
                if (files != null) {
                    // While the wifi transfer uploads, the mobile transfer's quality is set to 50
                    // * 1024; the finally block resets it to 0 whatever the upload's outcome.
                    if (transfer.wifi) {
                        mobileTransfer.setQuality(50 * 1024L);
                        Log.d(this.getClass().getName(), "Set mobile quality SD");
                    }
                    try {
                        uploadFiles(transfer);

                    } catch (MalformedURLException e) {
                        // A malformed channel URL becomes 523. Any other I/O failure, including
                        // ConnectException rethrown by uploadFiles, becomes 522 after its cause is
                        // logged.
                        throw new TaskException(523, e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(this.getClass().getName(), "transfer " + e.getClass().getSimpleName() + ": " + e.getMessage());
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            Log.d(this.getClass().getName(), "cause " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
                        }

                        throw new TaskException(522, e.getMessage());
                    } catch (TaskException e) {
                        throw e;
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new TaskException(0, e.getMessage());
                    } finally {
                        if (transfer.wifi) {
                            mobileTransfer.setQuality(0);
                            Log.d(this.getClass().getName(), "Reset mobile quality");
                        }
                    }
                } else {
                    // Reaching the transfer state without a file list is reported as a protocol
                    // error.
                    throw new TaskException(514);
                }
            }
        }
    }

    public void uploadFiles(Transfer transfer) throws IOException {
        Connection connection = transfer.connection;
        // Routes this connection's progress callbacks to a listener bound to this transfer.
        connection.listener = new ProgressListener(transfer);
        URL url = null;
        for (int i = 0; i < files.length; i ++) {
            if (canceled.get()) {
                break;
            }

            FileEntry file = files[i];

            // A file is skipped only when it is already finished and its last recorded progress
            // equals the channel's reported progress, which lets a repeated attempt resume after
            // finished files.
            boolean noUpdate = transfer.fileProgress != null && i < transfer.fileProgress.length
                    && transfer.channels != null && i < transfer.channels.length
                    && transfer.fileProgress[i] == transfer.channels[i].progress;
            if (noUpdate && file.finished) {
                Log.d(this.getClass().getName(), "Skip file: " + file.uri.toString());
                continue;
            }

            long offset;
            try {
                Transfer.Channel channel = transfer.channels != null ? transfer.channels[i] : null;
                url = new URL(channel.url);
                // Registers the URL before sending so callbacks for this channel resolve to file
                // index i.
                synchronized (urlIndexes) {
                    urlIndexes.put(url, i);
                }

                // Negative channel offsets are clamped to 0 before being passed as the start
                // position.
                offset = Math.max(channel.offset, 0);
                Log.d(this.getClass().getName(), file.uri.getPath() + " => " + url.toString());
                connection.sendFile(file.uri, offset, file.size, file.resumeOffset, url);

            } catch (ConnectException e) {
                // remember unreachable hosts of the active channel
                if (transfer.channelType == 1) {
                    // A URL without an explicit port reports -1, so the scheme default is used; an
                    // http URL to host h is recorded as "h:80".
                    int port = url.getPort();
                    if (port < 0) {
                        port = url.getDefaultPort();
                    }
                    transfer.failedHosts.add(url.getHost() + ":" + port);
                }
                throw e;
            }
        }

        // Waits for all sends to finish, using the transfer's limit level when speed limiting is
        // on and 1 otherwise.
        connection.waitComplete(transfer.limitSpeed ? transfer.limitLevel : 1);
    }

    /**
     * Repeats executeTransfer until the task is canceled or a final state is reached. A "transfer"
     * state loops again at once without using a retry. Failures sleep 3 seconds and count up, so
     * at most 10 failing attempts are made before "fail" is reported. Returns true only when the
     * last state seen is "complete".
     */
    public boolean runWithRetry(Transfer transfer) {
        int maxRetry = 10;
        String state = null;

        int i = 1;
        while (!canceled.get()) {
            try {
                executeTransfer(transfer);
                state = transfer.state;
                if ("transfer".equals(state)) {
                    continue;
                }
                break;
            } catch (TaskException e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    Log.d(this.getClass().getName(), e.getMessage());
                }

                // Cancellation, of the task or of this transfer alone, ends the loop with a
                // "cancel" update. USER_CANCELED is attached only when the whole task was
                // canceled.
                if (!(canceled.get() || transfer.canceled)) {
                    // On the last allowed failure, or when the transfer forbids retries, the error
                    // event is sent and a "fail" update is posted. Code 524 keeps USER_CANCELED,
                    // unlisted codes send a null reason, and any failure of the update itself is
                    // ignored.
                    if (i >= maxRetry || transfer.noRetry) {
                        String error = "USER_CANCELED";
                        super.dispatchEvent(2, e.code, null);
                        try {
                            switch (e.code) {
                                case 522:
                                    error = "SERVER_FILE_ERROR";
                                    break;
                                case 523:
                                    error = "PROTOCOL_ERROR";
                                    break;
                                case 524:
                                    break;
                                case 514:
                                    error = "PROTOCOL_ERROR";
                                    break;
                                case 0:
                                    error = "RETRY_EXCEEDED";
                                    break;
                                default:
                                    error = null;
                                    break;
                            }
                            transfer.update("fail", error, ClientInfo.get(context));
                        } catch (Exception ignored) { }
                        break;
                    }

                } else {
                    try {
                        String error = null;
                        if (canceled.get()) {
                            error = "USER_CANCELED";
                        }
                        transfer.update("cancel", error, new EmptyClientInfo());
                    } catch (Exception ex) {
                    }
                    break;
                }

                sleepSeconds(3);
                i++;
            }
        }
        return "complete".equals(state);
    }

    public void reportResult(String state) {
        // result codes: 257 success, 258 canceled, 259 error
        if (canceled.get()) {
            super.dispatchEvent(1, 258, null);
        } else if (state != null && !state.equals("fail")) {
            if (state.equals("complete")) {
                super.dispatchEvent(1, 257, null);
            } else if (state.equals("cancel")) {
                super.dispatchEvent(1, 258, null);
            } else {
                super.dispatchEvent(1, 259, null);
            }
        } else {
            super.dispatchEvent(1, 259, null);
        }
    }

    @Override
    public void run() {
        // Clears both transfers so the check after prepareTransfer sees null when key preparation
        // failed.
        wifiTransfer = mobileTransfer = null;

        try {
            prepareTransfer();
        } catch (TaskException e) {
            int result;
            if (canceled.get()) {
                result = 258;
            } else {
                dispatchEvent(2, e.code, null);
                result = 259;
            }
            dispatchEvent(1, result, null);
        }

        if (wifiTransfer == null && mobileTransfer == null) {
            return;
        }

        ClientInfo info = ClientInfo.get(context);
        // Only HYBRID mode on a non-mobile network tries both transfers; every other case uses the
        // mobile transfer alone.
        if (mode != TransferMode.HYBRID || "mobile".equals(info.networkType)) {
            runWithRetry(mobileTransfer);

            if (mobileTransfer.peerError) {
                dispatchEvent(2, 524, null);
            }

        } else {
            final Transfer wifi = wifiTransfer;
            final Transfer mobile = mobileTransfer;
            SendTask task = (SendTask) this;

            // Each transfer runs on its own single-thread executor so the loop below can poll both
            // futures with timeouts.
            ExecutorService wifiPool = Executors.newSingleThreadExecutor();
            Future<Boolean> futureWifi = wifiPool.submit(new WifiTransferCallable(task, wifi));
            ExecutorService mobilePool = Executors.newSingleThreadExecutor();
            Future<Boolean> futureMobile = mobilePool.submit(new MobileTransferCallable(task, mobile));

            Boolean wifiSuccess = null, mobileSuccess = null;
            long mobileSuccessTime = 0;

            // Supervises the race. If wifi succeeds first, mobile is canceled and given 5 seconds
            // to stop. If mobile finishes, with success or failure, and wifi has no connection
            // more than 3 seconds later, wifi is canceled. If wifi connected but failed, the loop
            // waits for mobile to finish and then stops.
            while (!canceled.get()) {
                if (mobileSuccess != null) {
                    if (wifi.connection == null) {
                        // wait a while until wifi come to connect
                        if (System.currentTimeMillis() - mobileSuccessTime > 3000) {
                            wifi.canceled = true;
                            wifi.cancel();
                            try {
                                futureWifi.get(5, TimeUnit.SECONDS);
                            }  catch (TimeoutException e) {
                            } catch (Exception e) {
                            }
                            break;
                        }

                    } else {
                        // wifi channel established but failed
                        if (wifiSuccess == Boolean.FALSE) {
                            break;
                        }
                    }
                } else {
                    try {
                        // A zero timeout makes this a non-blocking check; an exception from the
                        // task counts as a mobile failure.
                        mobileSuccess = futureMobile.get(0, TimeUnit.SECONDS);
                        mobileSuccessTime = System.currentTimeMillis();
                    } catch (TimeoutException e) {
                    } catch (Exception e) {
                        mobileSuccess = false;
                    }
                }

                if (wifiSuccess == null) {
                    try {
                        // Each pass blocks up to one second on the wifi future, which paces the
                        // loop.
                        wifiSuccess = futureWifi.get(1, TimeUnit.SECONDS);
                    } catch (TimeoutException e) {
                    } catch (Exception e) {
                        wifiSuccess = false;
                    }
                    if (wifiSuccess != Boolean.TRUE) {
                        continue;
                    }
                    mobile.canceled = true;
                    mobile.cancel();
                    try {
                        futureMobile.get(5, TimeUnit.SECONDS);
                    }  catch (TimeoutException e) {
                    } catch (Exception e) {
                    }
                    break;
                }
            }
            wifiPool.shutdown();
            mobilePool.shutdown();

            // A connected wifi transfer that completed decides the result. Otherwise the mobile
            // transfer's state is reported, after a peer-error event if mobile saw one.
            if (wifiTransfer.connection != null && "complete".equals(wifiTransfer.state)) {
                reportResult(wifiTransfer.state);
                return;
            } else if (mobileTransfer.peerError) {
                dispatchEvent(2, 524, null);
            }
        }

        reportResult(mobileTransfer.state);
    }

    /**
     * True only when the list exists and every entry is both marked finished and done by size; an
     * empty non-null list counts as done.
     */
    public final boolean allFilesDone() {
        if (files == null) {
            return false;
        }
        synchronized (files) {
            for (FileEntry file : files) {
                if (!(file.finished && file.isDone())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void dispatchEvent(int type, int code, Object object) {
        super.dispatchEvent(type, code, object);
    }

    @Override
    public String describeCode(int code) {
        switch (code) {
            case 100:
                return "TRANSFERRING";
            case 522:
                return "ERROR_FILE_NETWORK";
            case 523:
                return "ERROR_FILE_WRONG_PROTOCOL";
            case 524:
                return "ERROR_FILE_BY_PEER";
            case 2570:
                return "PREPARING_REQUEST_KEY";
            case 2571:
                return "PREPARING_UPDATED_KEY";
            case 2572:
                return "PREPARING_REQUEST_MODE";
            case 2573:
                return "PREPARING_UPDATED_MODE";
            case 2574:
                return "PREPARING_UPDATED_FILE_LIST";
            case 2575:
                return "PREPARING_WAIT_NETWORK";
            case 25601:
                return "TRANSFERRING_ACTIVE";
            case 25602:
                return "TRANSFERRING_PASSIVE";
            case 25603:
                return "TRANSFERRING_SERVER";
            case 25604:
                return "TRANSFERRING_START_NEW_FILE";
            case 25605:
                return "TRANSFERRING_END_FILE";
            case 25606:
                return "TRANSFERRING_RESUME";
            case 25607:
                return "TRANSFERRING_PAUSE";
            default:
                return super.describeCode(code);
        }
    }

    public void prepareTransfer() {
        waitForNetwork();
        super.dispatchEvent(10, 2570, null);

        // Client-side errors are split by the HTTP status of the last request: 401 maps to 518,
        // 403 to 513, and any other I/O failure to 515.
        try {
            runRequest(new RequestKeyCallable(this));

        } catch (JSONException e) {
            throw new TaskException(514, e.getMessage());
        } catch (IOException e) {
            if (httpClient.responseCode == 401) {
                throw new TaskException(518, e.getMessage());
            } else if (httpClient.responseCode == 403) {
                throw new TaskException(513, e.getMessage());
            } else {
                throw new TaskException(515, e.getMessage());
            }
        } catch (TaskException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // unknown error
            throw new TaskException(0, e.getMessage());
        }

        // Both transfers share the key, and only the first is flagged as wifi. Each gets its own
        // Credentials copy built from the task's id and secret.
        wifiTransfer = newTransfer(key);
        wifiTransfer.wifi = true;
        mobileTransfer = newTransfer(key);

        for (Transfer transfer : new Transfer[]{wifiTransfer, mobileTransfer}) {
            transfer.callback = callback;
            transfer.credentials = new Credentials(credentials.id, credentials.secret);
            transfer.limitSpeed = limitSpeed;

            if (server != null) {
                Log.d(this.getClass().getName(), "Set server: " + server);
                try {
                    // A malformed server address is only logged, leaving that transfer's server
                    // URL unset.
                    transfer.serverUrl = new URL(server);
                } catch (MalformedURLException e) {
                    Log.e(Transfer.class.getName(), "Wrong url: " + server);
                }
            }
        }

        if (key != null) {
            super.dispatchEvent(10, 2571, key);
        }
    }

    public void setOption(int option, Object value) {
        // Option 1 sets the base URL and keeps the previous one if the string is malformed; 17 to
        // 19 set the region and launcher fields. These options share a numbering separate from
        // getOption, where 257 returns the files.
        switch (option) {
            case 1:
                String url = (String) value;
                try {
                    this.baseUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                this.region = (String) value;
                break;
            case 18:
                this.launcherPackageName = (String) value;
                break;
            case 19:
                this.launcherLinkUrl = (String) value;
                break;
        }

        if (option == 257) {
            // The value must be a non-null Boolean, since the cast unboxes it.
            limitSpeed = (boolean) value;
        }
    }

    public Object getOption(int option) {
        // Codes 256 to 260 return the key, the files (an empty array when null), the link (wifi
        // transfer first), the expiry time as a boxed long, and the mode; anything else returns
        // null.
        switch (option) {
            case 256:
                return key;
            case 257:
                return files != null ? files : new FileEntry[0];
            case 258:
                if (wifiTransfer != null && wifiTransfer.link != null) {
                    return wifiTransfer.link;
                } else if (mobileTransfer != null && mobileTransfer.link != null) {
                    return mobileTransfer.link;
                }
                break;
            case 259:
                return expiresTime;
            case 260:
                return mode;
        }
        return null;
    }

    public TransferTask(Context context) {
        super(context);
    }

    public static String formatSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // Picks the 1024-based unit from the logarithm and rounds half up: 1536 gives group 1 and
        // 1536/1024 + 0.5 = 2.0, so "2 kB"; 1023 stays "1023 B".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return String.valueOf((int) (size/Math.pow(1024, digitGroups) + 0.5)) + " " + units[digitGroups];
    }

    public static String roundSize(long size) {
        if(size <= 0) return "0";
        // Keeps one significant decimal digit, rounded half up: 1536 gives 1000 * (int)(1.536 +
        // 0.5) = "2000", and 9600 gives "10000".
        int digitGroups = (int) (Math.log10(size));
        long round = (long) Math.pow(10, digitGroups);
        return String.valueOf(round * (long) (size/Math.pow(10, digitGroups) + 0.5));
    }


    /**
     * Per-file progress shared between the uploading thread and connection callbacks. A size of -1
     * means unknown; transferred only grows through update and the listener.
     */
    public class FileEntry {
        public Uri uri;
        public String name;
        public long size;
        public long transferred;
        public long resumeOffset;
        public boolean started;
        public boolean finished;

        public FileEntry(Context context, Uri uri, String name, long transferred, long size, long resumeOffset) {
            this.update(uri, name, transferred, size, resumeOffset);
        }

        public void update(Uri uri, String name, long transferred, long size, long resumeOffset) {
            synchronized (this) {
                this.uri = uri;
                this.name = name;
                // Keeps the larger count, so an update with older progress never moves transferred
                // backwards.
                this.transferred = Math.max(this.transferred, transferred);
                this.size = size;
                this.resumeOffset = resumeOffset;
            }
        }

        public final synchronized boolean isDone() {
            // With a known size, done means transferred reached it, so a 0-byte file is done at
            // once; with an unknown size, any positive progress counts.
            return ( (size != -1) && (transferred >= size) )
                    || (size == -1) && (transferred > 0);
        }

        public long getTransferred() {
            synchronized (this) {
                return transferred >= 0 ? transferred : 0;
            }
        }

    }

    public class ProgressListener implements BaseConnection.Listener {

        public Transfer transfer;
        /**
         * Time of the last dispatched progress event, used to throttle progress events to one
         * every 100 ms.
         */
        public long lastReportTime = 0;

        public ProgressListener(Transfer transfer) {
            this.transfer = transfer;
        }

        @Override
        public void onFileProgress(URL channel, Uri fileUri, long progress, long size, int event) {
            Integer fileIndex;
            synchronized (urlIndexes) {
                fileIndex = urlIndexes.get(channel);
            }
            // Callbacks for URLs that uploadFiles never registered are ignored.
            if (fileIndex == null) {
                return;
            }

            FileEntry file = files[fileIndex];
            if (file == null) {
                return;
            }

            // Adopts the size reported by the connection only when the local size is unknown.
            if (file.size < 0 && size >= 0) {
                file.size = size;
            }

            synchronized (file) {
                file.transferred = Math.max(file.transferred, progress);
            }

            if (transfer.fileProgress != null && fileIndex < transfer.fileProgress.length) {
                // Records the raw progress per file index; uploadFiles compares it with the
                // channel's progress to decide whether to skip a finished file.
                transfer.fileProgress[fileIndex] = progress;
            }

            // Once finished, a file produces no further events.
            if (file.finished) {
                return;
            }

            // events: 1 file started, 2 progressing, 3 file finished
            if (event == 3 && file.isDone()) {
                file.finished = true;

            }

            int state = 0;
            // Event 1 maps to resume or start-new-file, event 3 to end-file or pause depending on
            // whether the file is done, and any other event to the active, passive or server
            // transferring code. The default label's position does not affect matching.
            switch (event) {
                case 1:
                    state = file.started ? 25606 : 25604;
                    break;
                default:
                    if (transfer.channelType == 1) {
                        state = 25601;
                    } else if (transfer.channelType == 2) {
                        state = 25602;
                    } else {
                        state = 25603;
                    }
                    break;
                case 3:
                    state = file.finished ? 25605 : 25607;
                    break;
            }

            if (event == 1) {
                file.started = true;
            }

            long now = System.currentTimeMillis();

            // Events are sent only when the file size is known. Start and end events always go
            // out. Progress events (2) go out only when the handler has no queued message with
            // what 1 and at least 100 ms have passed since the last one.
            if (file.size != -1 && (
                    (event != 2)
                            || (!handler.hasMessages(1) && now - lastReportTime >= 100)
                    )
            ) {
                 TransferTask.this.dispatchEvent(
                         100,
                         state,
                         file
                );
                lastReportTime = now;
            }
        }
    }

    public enum TransferMode {
        DIRECT,
        UPLOAD,
        HYBRID,
    }

}
