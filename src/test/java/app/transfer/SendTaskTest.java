package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import stub.TransferServer;

@RunWith(RobolectricTestRunner.class)
public class SendTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public TransferServer server;
    public List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new TransferServer(0, folder.newFolder("store").toPath(), 0);
        server.accounts.put("id", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public File file(String folderName, String name, int size) throws Exception {
        File dir = new File(folder.getRoot(), folderName);
        dir.mkdirs();
        byte[] data = new byte[size];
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
        File file = file("a", "hybrid.bin", 1 << 20);
        SendTask task = hybridOnWifi(file);

        assertEquals(257, run(task));
        assertStored(task.key, file);
        List<String> states = new ArrayList<>();
        for (String state : server.keys.get(task.key).states.values()) {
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
        assertEquals(257, run(task(file)));
        long unlimitedTime = System.currentTimeMillis() - start;
        assertTrue(limitedTime + " ms limited, " + unlimitedTime + " ms not", limitedTime > 2 * unlimitedTime);
    }
}
