package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.TransferServer;

@RunWith(RobolectricTestRunner.class)
public class SendTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public TransferServer server;
    public List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back through server.url. A limit of 0
        // puts no cap on the receiving side.
        server = new TransferServer(0, folder.newFolder("store").toPath(), 0);
        server.accounts.put("id", "secret");
        // A second account, used to show that one account cannot send under another's key.
        server.accounts.put("other", "word");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public File file(String folderName, String name, int size) throws Exception {
        File dir = new File(folder.getRoot(), folderName);
        dir.mkdirs();
        byte[] data = new byte[size];
        // Seeded with the size, so equal sizes give equal content. Tests that must tell stored
        // files apart give each file a different size.
        new Random(size).nextBytes(data);
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    public SendTask task(File... files) {
        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        SendTask task = new SendTask(RuntimeEnvironment.getApplication(), uris);
        task.credentials = new Credentials("id", "secret");
        task.setOption(1, server.url);
        return task;
    }

    public int run(SendTask task) throws Exception {
        // Events are recorded as "type:code", the form the assertions compare against.
        return SendExample.run(task, (type, code, object) -> events.add(type + ":" + code));
    }

    public void assertStored(String key, File... files) throws Exception {
        for (File file : files) {
            File stored = new File(server.folder.toFile(), key + "/" + file.getName());
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored.toPath()));
        }
    }

    @Test
    public void sendsFilesDirectly() throws Exception {
        File small = file("a", "small.txt", 1000);
        File large = file("a", "large.bin", 300 * 1024);
        SendTask task = task(small, large);

        // Here 257 is the result of a completed send; 258 follows a cancel and 259 an error.
        assertEquals(257, run(task));
        assertStored(task.key, small, large);
        assertTrue(events.containsAll(Arrays.asList("10:2570", "10:2571", "10:2574", "100:25604", "100:25605")));
        assertEquals(server.url + "d/" + task.key, task.getOption(258));
        assertEquals("direct", server.keys.get(task.key).request.getString("mode"));
    }

    @Test
    public void uploadModeAsksForItsTimeout() throws Exception {
        File file = file("a", "upload.txt", 5000);
        SendTask task = task(file);
        task.mode = TransferTask.TransferMode.UPLOAD;
        task.timeout = 60;

        assertEquals(257, run(task));
        assertStored(task.key, file);
        TransferServer.Key key = server.keys.get(task.key);
        assertEquals("upload", key.request.getString("mode"));
        assertEquals(60, key.request.getInt("timeout"));
        // 60 s of timeout puts the expiry at createdTime + 60000 ms.
        assertEquals(key.createdTime + 60000, task.getOption(259));
    }

    public SendTask hybridOnWifi(File file) {
        SendExample.setNetwork("wifi");
        SendTask task = task(file);
        task.mode = TransferTask.TransferMode.HYBRID;
        return task;
    }

    @Test
    public void hybridOnWifiKeepsTheFirstTransferToCompleteAndCancelsTheOther() throws Exception {
        // 1 MiB, so both transfers are still running when the first one completes.
        File file = file("a", "hybrid.bin", 1 << 20);
        SendTask task = hybridOnWifi(file);

        assertEquals(257, run(task));
        assertStored(task.key, file);
        List<String> states = new ArrayList<>();
        for (String state : server.keys.get(task.key).states.values()) {
            // A state may carry a reason after a space, as in "cancel USER_CANCELED". Sorting
            // makes the check independent of which transfer won.
            states.add(state.split(" ")[0]);
        }
        Collections.sort(states);
        assertEquals(Arrays.asList("cancel", "complete"), states);
    }

    @Test
    public void mobileIsHeldTo50kBaSecondWhileWifiSends() throws Exception {
        File file = file("a", "capped.bin", 512 * 1024);
        SendTask task = hybridOnWifi(file);
        // wifi takes two seconds at the limited speed, while mobile may send 100 kB at most
        task.setOption(257, true);

        assertEquals(257, run(task));
        // Mobile sent less than half the file, while wifi carried the rest.
        assertTrue(server.keys.get(task.key).received.get("mobile")[0] < file.length() / 2);
        assertEquals(0, task.mobileTransfer.quality);
    }

    @Test
    public void hybridOnMobileSendsOnMobileAlone() throws Exception {
        SendExample.setNetwork("mobile");
        File file = file("a", "mobile.txt", 1000);
        SendTask task = task(file);
        task.mode = TransferTask.TransferMode.HYBRID;

        assertEquals(257, run(task));
        assertStored(task.key, file);
        // Only a mobile transfer ever reached the server.
        assertEquals(Collections.singleton("mobile"), server.keys.get(task.key).received.keySet());
    }

    @Test
    public void speedLimitSendsSlower() throws Exception {
        File file = file("a", "limited.bin", 500 * 1024);
        SendTask limited = task(file);
        limited.setOption(257, true);
        long start = System.currentTimeMillis();
        assertEquals(257, run(limited));
        long limitedTime = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        // Sends the same file again without the limit, under a new key, as the baseline.
        assertEquals(257, run(task(file)));
        long unlimitedTime = System.currentTimeMillis() - start;
        assertTrue(limitedTime + " ms limited, " + unlimitedTime + " ms not", limitedTime > 2 * unlimitedTime);
    }

    @Test
    public void sendsUnderAKeyItHoldsAndNotUnderAnotherAccounts() throws Exception {
        SendTask first = task(file("a", "first.txt", 100));
        assertEquals(257, run(first));
        File second = file("a", "second.txt", 200);
        SendTask again = task(second);
        // Reuses the first key: the second file is stored beside the first one, and the key stays
        // the same.
        again.key = first.key;
        assertEquals(257, run(again));
        assertEquals(first.key, again.key);
        assertStored(first.key, second);

        events.clear();
        SendTask other = task(second);
        other.key = first.key;
        other.credentials = new Credentials("other", "word");
        assertEquals(259, run(other));
        // The exact order matters: start event, one error, then the final result. No transfer is
        // attempted under a key the account does not own.
        assertEquals(Arrays.asList("10:2570", "2:513", "1:259"), events);
        assertTrue(usage().contains("send task_error error_key_forbidden 0"));
    }

    @Test
    public void renamesFilesOfTheSameName() throws Exception {
        File[] files = {file("a", "a.txt", 10), file("b", "a.txt", 20), file("c", "a.txt", 30),
                file("a", "b", 40), file("b", "b", 50)};
        SendTask task = task(files);

        assertEquals(257, run(task));
        // A clash gets -1, -2 … before the extension, or at the end when there is none. Each name
        // counts its own clashes.
        String[] names = {"a.txt", "a-1.txt", "a-2.txt", "b", "b-1"};
        for (int i = 0; i < files.length; i++) {
            File stored = new File(server.folder.toFile(), task.key + "/" + names[i]);
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(stored.toPath()));
        }
    }

    @Test
    public void handsTheKeysThumbnailToTheApp() throws Exception {
        SendTask task = task(file("a", "one.txt", 100), file("a", "two.txt", 50));
        Bitmap[] thumbnail = {null};
        task.thumbnailListener = bitmap -> thumbnail[0] = bitmap;

        assertEquals(257, run(task));
        // The thumbnail can arrive after the result. Poll for up to 100 × 20 ms = 2 s, idling the
        // main looper each time.
        for (int i = 0; i < 100 && thumbnail[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(thumbnail[0]);
        // Two files at 16 px each give a width of 32.
        assertEquals(32, thumbnail[0].getWidth());
    }

    @Test
    public void optionsReachTheRequestAndTheAnswerIsReadBack() throws Exception {
        SendTask task = task(file("a", "one.txt", 100), file("a", "two.txt", 50));
        task.setOption(17, "eu");
        task.setOption(18, "org.example.launcher");
        task.setOption(19, "https://example.org/open");

        assertEquals(257, run(task));
        TransferServer.Key key = server.keys.get(task.key);
        assertEquals("eu", key.request.getString("region"));
        assertEquals("org.example.launcher", key.request.getString("launcher_package_name"));
        assertEquals("https://example.org/open", key.request.getString("launcher_link_url"));
        assertEquals("eu", task.region);
        assertEquals(task.key, task.getOption(256));
        assertEquals(2, ((TransferTask.FileEntry[]) task.getOption(257)).length);
        assertEquals(key.expiresTime, task.getOption(259));
        assertEquals(TransferTask.TransferMode.DIRECT, task.getOption(260));
    }

    @Test
    public void reportsUsageOfTheResult() throws Exception {
        SendTask task = task(file("a", "one.txt", 100), file("a", "two.jpg", 50));

        assertEquals(257, run(task));
        List<String> usage = usage();
        assertTrue(usage.contains("send transfer_success transfer_file_number 2"));
        // 100 + 50 bytes = 150.
        assertTrue(usage.contains("send transfer_success transfer_file_size 150"));
        assertTrue(usage.contains("send transfer_success transfer_file_type_jpg 1"));
        assertTrue(usage.contains("send transfer_success transfer_mode_active 0"));
        assertTrue(usage.contains("send transfer_success transfer_network_mobile 0"));
    }

    @Test
    public void refusedOrUnreachableServerEndsInError() throws Exception {
        SendTask wrong = task(file("a", "one.txt", 10));
        wrong.credentials = new Credentials("id", "wrong");
        assertEquals(259, run(wrong));
        // A wrong secret is refused before any file is sent.
        assertEquals(Arrays.asList("10:2570", "2:518", "1:259"), events);

        events.clear();
        // With the server stopped, the same send meets an unreachable server.
        server.stop();
        assertEquals(259, run(task(file("a", "one.txt", 10))));
        assertEquals(Arrays.asList("10:2570", "2:515", "1:259"), events);
    }

    @Test
    public void unreadableFileIsTriedTenTimesThenFailed() throws Exception {
        // The file is never created, so every read of it fails.
        SendTask task = task(new File(folder.getRoot(), "missing.txt"));

        assertEquals(259, run(task));
        assertEquals(10, Collections.frequency(events, "10:2572"));
        assertTrue(events.contains("2:522"));
        // After the tenth failure the task reports the file error to the server as the mobile
        // transfer's state.
        assertEquals("fail SERVER_FILE_ERROR", server.keys.get(task.key).states.get("mobile"));
    }

    @Test
    public void expiredKeyIsNotTriedAgain() throws Exception {
        SendTask task = task(new File(folder.getRoot(), "missing.txt"));
        task.mode = TransferTask.TransferMode.UPLOAD;
        // The key expires 2 s after creation. Once it has expired, no further attempt is made, so
        // only two tries happen here.
        task.timeout = 2;

        assertEquals(259, run(task));
        assertEquals(2, Collections.frequency(events, "10:2572"));
        assertTrue(events.contains("2:515"));
    }

    @Test
    public void receivingSideRefusingTheFilesEndsInPeerError() throws Exception {
        // 100 bytes is less than the 1000 sent, so the receiving side refuses the files. The test
        // expects the peer error, not the file error code.
        server.limit = 100;

        assertEquals(259, run(task(file("a", "big.txt", 1000))));
        assertTrue(events.contains("2:524"));
        assertFalse(events.contains("2:522"));
    }

    @Test
    public void cancelStopsTheUploadAndTellsTheServer() throws Exception {
        SendTask task = task(file("a", "big.bin", 1 << 20));
        // The speed limit keeps the 1 MiB upload running long enough for the cancel to land
        // mid-transfer.
        task.setOption(257, true);

        assertEquals(258, SendExample.run(task, (type, code, object) -> {
            if (code == 25604) {
                task.canceled.set(true);
            }
        }));
        TransferServer.Key key = server.keys.get(task.key);
        assertEquals("cancel USER_CANCELED", key.states.get("mobile"));
        // Less than the whole file arrived before the cancel.
        assertTrue(key.received.get("mobile")[0] < 1 << 20);
    }

    @Test
    public void waitsForANetwork() throws Exception {
        SendExample.setNetwork("none");
        SendTask canceled = task(file("a", "one.txt", 10));
        // With no network the task waits and reports 2575. Cancelling on that event ends the run
        // with 258.
        assertEquals(258, SendExample.run(canceled, (type, code, object) -> {
            if (code == 2575) {
                canceled.canceled.set(true);
            }
        }));

        SendTask task = task(file("a", "one.txt", 10));
        // Connecting on the same event lets the waiting task go on and complete. The wait is the
        // first event it reports.
        assertEquals(257, SendExample.run(task, (type, code, object) -> {
            events.add(type + ":" + code);
            if (code == 2575) {
                SendExample.setNetwork("mobile");
            }
        }));
        assertEquals("10:2575", events.get(0));
    }

    public List<String> usage() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("app.transfer.usage")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
