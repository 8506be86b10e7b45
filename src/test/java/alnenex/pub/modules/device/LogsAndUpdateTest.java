/*
 * Checks two cloud-facing paths of a running box: log uploads and the version update.
 * logsReachTheCloud has a bound phone ask for the logs, then unpacks the zip the cloud received
 * and checks its entries; it then calls LogService.uploadLogFile directly for yesterday's folder.
 * versionUpdateDownloadsAndUnpacksANewerVersion first checks with no newer version published. It
 * then serves a small zip from a local HTTP server, publishes a higher version that points at it,
 * and expects the package to be unpacked and its download removed. Both tests rely on start()
 * having served the box and waited for the cloud login.
 */
package alnenex.pub.modules.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.components.AppUpadateManager;
import alnenex.pub.modules.device.service.LogService;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logs to the cloud (the phone's requestLog, the daily upload of yesterday's logs) and the version update. */
class LogsAndUpdateTest {

    @BeforeAll
    static void start() throws Exception {
        TestBox.serve();
        // Waits up to 100 × 100 ms = 10 s for PropertyHelper.cookie, which is set once the box has
        // logged in to the cloud. On timeout the loop just ends, and the tests then fail on their
        // own asserts.
        for (int i = 0; i < 100 && PropertyHelper.cookie == null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void logsReachTheCloud() throws Exception {
        Phone owner = Phone.bound("owner-logs", true);
        // With an empty date the upload is expected under today's name, as the next line looks it
        // up; 1 is the success code.
        assertEquals(1, owner.call("requestLog", new JSONObject().put("date", "")).getInt("code"));
        ByteArrayOutputStream zip = TestBox.cloud.uploads.get(DateUtil.today() + "-log.zip");
        // On failure the message lists every upload name the cloud got, which shows a zip stored
        // under the wrong name.
        assertTrue(zip != null, TestBox.cloud.uploads.keySet().toString());
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        // A set comparison, so any extra or missing log file fails.
        assertEquals(Set.of("alnenex.log", "error.log"), names);
        assertFalse(new File("logs/" + DateUtil.today() + "-log.zip").exists(), "the zip is removed after the upload");

        // the daily job uploads each file of yesterday's folder, as logback rolled it
        String yesterday = DateUtil.format(DateUtil.yesterday(), "yyyy-MM-dd");
        // The 5000-character filler makes the file long enough that a partial upload would differ
        // byte for byte.
        byte[] rolled = ("yesterday's log\n" + "x".repeat(5000)).getBytes(StandardCharsets.UTF_8);
        FileUtil.writeBytes(rolled, new File("logs/" + yesterday + "/alnenex.log"));
        // Called directly instead of waiting for the daily schedule; the date string names the
        // folder it reads.
        IocBeanManager.ioc.get(LogService.class).uploadLogFile(yesterday);
        // Each file of the folder is uploaded under its bare name, not zipped, so its bytes must
        // match exactly.
        assertArrayEquals(rolled, TestBox.cloud.uploads.get("alnenex.log").toByteArray());
    }

    @Test
    void versionUpdateDownloadsAndUnpacksANewerVersion() throws Exception {
        AppUpadateManager updates = IocBeanManager.ioc.get(AppUpadateManager.class);
        // With TestBox.cloud.latestVersion unset, the check must find nothing newer.
        updates.checkVersionUpdate();
        assertFalse(updates.hasUpdate());

        // a harmless package: one text file, unpacked over the working directory (target/test-box)
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("update-probe/note.txt"));
            out.write("from the update".getBytes(StandardCharsets.UTF_8));
        }
        byte[] pack = zip.toByteArray();
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the server local to
        // the test.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/update.zip", ex -> {
            // The content length is sent up front, so the client reads exactly pack.length bytes.
            ex.sendResponseHeaders(200, pack.length);
            ex.getResponseBody().write(pack);
            ex.close();
        });
        web.start();
        try {
            // versionCode 100109 must be above the box's own code for hasUpdate to turn true;
            // updateUrl points at the server just started.
            TestBox.cloud.latestVersion = new JSONObject().put("versionCode", 100109).put("versionName", "1.0.109").put("isForce", false)
                    .put("updateUrl", "http://127.0.0.1:" + web.getAddress().getPort() + "/update.zip");
            updates.checkVersionUpdate(); // the restart (systemctl) fails here and is only logged
        } finally {
            // Stopped and cleared in finally, so a failed check doesn't leave a newer version
            // published for later tests.
            web.stop(0);
            TestBox.cloud.latestVersion = null;
        }
        assertTrue(updates.hasUpdate());
        // The entry path is relative, so unpacking over the working directory puts it at
        // update-probe/note.txt.
        assertEquals("from the update", FileUtil.readUtf8String(new File("update-probe/note.txt")));
        assertFalse(new File("download/updateData.zip").exists(), "the package is removed after unpacking");
        // Removed so that a later run starts without the probe folder.
        FileUtil.del(new File("update-probe"));
    }
}
