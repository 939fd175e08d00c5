/*
 * Base for network tasks run as a Runnable: subclasses supply requestKey and reportState, and this
 * class holds the shared settings, an HTTP client and a cancel flag. dispatchEvent logs an event,
 * lets the subclass record it through reportState, then posts it to the main looper, where the
 * handler passes it to the callback if one is set. runRequest copies the current credentials into
 * the client before calling a request, so credentials must be set before it runs.
 */
package app.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public abstract class NetworkTask implements Runnable {

    // event types: 1 result, 2 error, 10 preparing, 100 transferring
    public interface Callback {
        void onEvent(int type, int code, Object object);
    }

    public Context context;
    /**
     * Polled by sleepSeconds, so setting it ends a wait within about 100 ms.
     */
    public AtomicBoolean canceled = new AtomicBoolean(false);
    public URL baseUrl;
    public HttpClient httpClient = new HttpClient();
    public Callback callback;
    public Credentials credentials;
    public String region;
    public String launcherPackageName;
    public String launcherLinkUrl;
    // events reach the callback on the main thread as messages what == 1
    public Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (callback != null) {
            callback.onEvent(message.arg1, message.arg2, message.obj);
        }
        return true;
    });

    public NetworkTask(Context context) {
        this.context = context;
    }

    public abstract void requestKey() throws IOException, JSONException;

    public abstract void reportState(int type, int code);

    public void dispatchEvent(int type, int code, Object object) {
        Log.d(this.getClass().getName(), "event " + type + " " + code + " " + describeCode(code));
        reportState(type, code);
        // arg1 carries the type and arg2 the code; reportState has already run on the calling
        // thread before the callback sees the event.
        handler.obtainMessage(1, type, code, object).sendToTarget();
    }

    /**
     * Unlisted codes give "UNKNOWN", which differs from the ERROR_UNKNOWN of code 0.
     */
    public String describeCode(int code) {
        switch (code) {
            case 0:
                return "ERROR_UNKNOWN";
            case 257:
                return "RESULT_SUCCESS";
            case 258:
                return "RESULT_CANCELED";
            case 259:
                return "RESULT_ERROR";
            case 513:
                return "ERROR_KEY_FORBIDDEN";
            case 514:
                return "ERROR_WRONG_PROTOCOL";
            case 515:
                return "ERROR_NETWORK";
            case 518:
                return "ERROR_UNAUTHORIZED";
            default:
                return "UNKNOWN";
        }
    }

    public void runRequest(Callable<?> request) throws Exception {
        httpClient.credentials = credentials;
        request.call();
    }

    public void sleepSeconds(int seconds) {
        // Sleeps in 100 ms steps, so 3 seconds is 30 steps and a cancel is noticed within one
        // step; zero or negative seconds return at once.
        for (int i = 0; i < seconds * 10 && !canceled.get(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }

    // no analytics service here: usage events go to the Android log under the tag "app.transfer.usage"
    public void trackState(String command, String state, String label, long value) {
        Log.d("app.transfer.usage", command + " " + state + " " + label + " " + value);
    }

    public void trackClickEvent(String command, HashMap<String, String> params) {
        Log.d("app.transfer.usage", command + " " + params);
    }
}
