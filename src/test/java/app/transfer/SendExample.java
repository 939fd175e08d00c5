/*
 * Every setting comes from system properties. send builds and configures the task, setNetwork
 * fakes connectivity through Robolectric's shadow ConnectivityManager, and after schedules the
 * optional cancel and reconnect on threads of their own. run then blocks until the result arrives,
 * idling the main looper so that callbacks posted there are delivered. Once it returns, the usage
 * log lines, the task's options and the elapsed time are printed.
 */
package app.transfer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

// The host's part: makes a SendTask of the files named, runs it on a worker thread and prints the events.
// mvn -q test -Dtest=SendExample -Dserver=URL -Did=ID -Dsecret=SECRET -Dfiles=PATH,PATH
//     [-Dmode=direct|upload|hybrid -Dtimeout=S -Dnetwork=mobile|wifi -Dlimit=true -Dkey=KEY -Dregion=R
//      -Dcancel=S -Dreconnect=S]
@RunWith(RobolectricTestRunner.class)
public class SendExample {

    // runs the task as an app does and answers its result, handing each event to the callback on the main thread
    public static int run(SendTask task, NetworkTask.Callback callback) throws InterruptedException {
        // The result is held in an array so the lambda can write it; 0 means no result yet, so the
        // wait below ends only on a type 1 event whose code is nonzero.
        int[] result = {0};
        // The caller's callback is wrapped, so each event still reaches it before its code is
        // taken as the result.
        task.callback = (type, code, object) -> {
            callback.onEvent(type, code, object);
            if (type == 1) {
                result[0] = code;
            }
        };
        // The task runs on its own thread so this one stays free to idle the main looper; without
        // those idle calls, events posted there would not be delivered and the loop would not end.
        new Thread(task).start();
        while (result[0] == 0) {
            shadowOf(getMainLooper()).idle();
            // The loop polls every 10 ms and has no bound of its own, so it returns only once such
            // an event has arrived.
            Thread.sleep(10);
        }
        return result[0];
    }

    // the device's active network as the host sets it: "mobile", "wifi" or "none"
    public static void setNetwork(String type) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Any type other than "none" or "wifi" is reported as a connected mobile network.
        shadowOf(manager).setActiveNetworkInfo(type.equals("none") ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type.equals("wifi") ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    // runs the action the seconds given from now, where they are given
    public static void after(String seconds, Runnable action) {
        // With the property unset, nothing is scheduled.
        if (seconds != null) {
            new Thread(() -> {
                try {
                    // Fractional seconds work, so "1.5" sleeps 1500 ms; a value that is not a
                    // number throws on the new thread, which ends it without running the action
                    // while the test goes on.
                    Thread.sleep((long) (Double.parseDouble(seconds) * 1000));
                } catch (InterruptedException e) {
                    // An interrupt drops the action instead of running it early.
                    return;
                }
                action.run();
            }).start();
        }
    }

    @Test
    public void send() throws Exception {
        List<Uri> uris = new ArrayList<>();
        // Each path is made absolute before it becomes a file Uri, so relative paths resolve
        // against the test JVM's working directory.
        for (String path : System.getProperty("files").split(",")) {
            uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
        }
        SendTask task = new SendTask(RuntimeEnvironment.getApplication(), uris);
        task.credentials = new Credentials(System.getProperty("id"), System.getProperty("secret"));
        task.setOption(1, System.getProperty("server"));
        // The mode is upper-cased to match a TransferMode constant name, so "upload" selects
        // UPLOAD; a name with no constant throws IllegalArgumentException before anything is sent.
        task.mode = TransferTask.TransferMode.valueOf(System.getProperty("mode", "direct").toUpperCase());
        // Integer.getInteger gives 0 when timeout is unset or not a number.
        task.timeout = Integer.getInteger("timeout", 0);
        // Boolean.getBoolean is true only for the string "true", ignoring case; unset gives false.
        task.setOption(257, Boolean.getBoolean("limit"));
        setNetwork(System.getProperty("network", "mobile"));
        task.key = System.getProperty("key");
        task.setOption(17, System.getProperty("region"));
        task.thumbnailListener = thumbnail ->
                System.out.println("thumbnail " + thumbnail.getWidth() + "x" + thumbnail.getHeight());
        long start = System.currentTimeMillis();
        // The cancel sets the task's shared flag from another thread after the delay; start is
        // taken before this, so the printed seconds cover the whole run.
        after(System.getProperty("cancel"), () -> task.canceled.set(true));
        // The reconnect always switches to mobile, whatever network was chosen; for example,
        // -Dnetwork=none -Dreconnect=5 starts offline and has a mobile network after five seconds.
        after(System.getProperty("reconnect"), () -> setNetwork("mobile"));

        // Each event line shows the type, the code and its description, plus the file name or text
        // when the object is a FileEntry or a String; any other object is left out.
        int result = run(task, (type, code, object) -> {
            String line = "event " + type + " " + code + " " + task.describeCode(code);
            if (object instanceof TransferTask.FileEntry) {
                line += " " + ((TransferTask.FileEntry) object).name;
            } else if (object instanceof String) {
                line += " " + object;
            }
            System.out.println(line);
        });
        // The short sleep and one more idle let anything posted just after the result reach the
        // main looper before the logs are read.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        // Only entries with the tag app.transfer.usage are printed, one line each.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("app.transfer.usage")) {
            System.out.println("usage " + item.msg);
        }
        System.out.println("files " + ((TransferTask.FileEntry[]) task.getOption(257)).length + "\nexpires "
                + task.getOption(259) + "\nmode " + task.getOption(260) + "\nregion " + task.region);
        // The seconds are wall time from before the task was started up to here, including the 200
        // ms wait.
        System.out.println("key " + task.getOption(256) + "\nlink " + task.getOption(258) + "\nresult " + result
                + " " + task.describeCode(result) + "\nseconds " + (System.currentTimeMillis() - start) / 1000.0);
    }
}
