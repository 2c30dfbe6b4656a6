/*
 * Runs rclone as a WebDAV server over HTTPS on a free loopback port. It then takes a signed-up
 * Free user through the WebDAV gate and, by calling the page behind it directly, binds with a
 * wrong and then a right password, uploads and restores. The server process is kept in a field so
 * the @After method can end it even when an assertion fails. The served folder is a JUnit
 * temporary folder, so the uploaded backup can be read straight from disk.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

/**
 * Job 23: a Free user meets the data.webdav gate. The page behind it is then opened directly and
 * binds, uploads to and restores from Debian's rclone serving WebDAV over HTTPS on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavTest {
    @Rule
    public TemporaryFolder files = new TemporaryFolder();
    private Process rclone;

    @After
    public void stopServer() {
        // Stays null if serve fails before the process starts.
        if (rclone != null) rclone.destroy();
    }

    @Test
    public void freeUserMeetsTheGateAndThePageBehindItUsesRclone() throws Exception {
        File share = files.newFolder("dav");
        String url = serve(share);
        AppDriver app = AppDriver.signUp();
        MainActivity activity = (MainActivity) app.top();
        Store.Work work = new Store.Work();
        work.title = "雪国";
        activity.store.saveWork(work);
        app.tap("设置");
        app.tap("备份与恢复");
        app.tap("WebDAV 备份");
        app.waitFor("WebDAV 备份与提醒为 Pro 专属功能");
        app.tap("继续使用免费版");

        // Opens the page behind the gate directly, since the Free prompt led nowhere.
        activity.backup.webDav();
        app.settle();
        app.tap("绑定 WebDAV");
        app.type("文件夹地址", url);
        app.type("用户名", "reader");
        // The server accepts only the user and password given to rclone, so this one draws HTTP
        // 401.
        app.type("应用密码", "wrong");
        app.tap("验证并保存");
        app.waitForToast("WebDAV 账号或密码无效（HTTP 401）");
        app.type("应用密码", "Dav-2024");
        app.tap("验证并保存");
        app.waitForToast("已绑定 " + url);
        app.tap("上传备份");
        app.waitForToast("已上传 yueji-backup.json");
        try (InputStream in = new FileInputStream(new File(share, "yueji-backup.json"))) {
            // preview reads the counts from the file rclone stored, proving the upload reached the
            // share.
            assertEquals("1 部作品、0 条足迹、0 条摘抄", Backup.preview(in));
        }
        // Deletes the only work so the restore has something to bring back.
        activity.store.deleteWork(activity.store.works().get(0).id);
        app.tap("从 WebDAV 恢复");
        app.waitFor("备份含 1 部作品、0 条足迹、0 条摘抄。恢复会替换当前全部记录，确定继续？");
        app.tap("取消");
        // A cancelled restore leaves no copy of the records behind.
        assertEquals(0, activity.getCacheDir().list((folder, name) -> name.startsWith("webdav-restore-")).length);
        app.tap("从 WebDAV 恢复");
        app.waitFor("备份含 1 部作品、0 条足迹、0 条摘抄。恢复会替换当前全部记录，确定继续？");
        app.tap("确定");
        app.waitForToast("记录已恢复");
        // The restored records replace the current ones and bring the deleted work back.
        assertEquals("雪国", activity.store.works().get(0).title);
    }

    /** Starts rclone on a free port with the stand-in's certificate; returns its URL. */
    private String serve(File share) throws Exception {
        Path keys = StandIn.keys();
        int port;
        // Binding port 0 lets the system pick a free port, which is released at once for rclone to
        // use.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // rclone's output and errors go to rclone.log in the temporary folder.
        rclone = new ProcessBuilder("rclone", "serve", "webdav", share.getPath(), "--addr", "localhost:" + port,
                "--cert", keys.resolve("cert.pem").toString(), "--key", keys.resolve("key.pem").toString(),
                "--user", "reader", "--pass", "Dav-2024").redirectErrorStream(true)
                .redirectOutput(files.newFile("rclone.log")).start();
        // Polls up to 100 times at 100 ms, about 10 s, and fails early if the process has already
        // exited.
        for (int round = 0; ; round++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return "https://localhost:" + port + "/";
            } catch (Exception notYet) {
                assertTrue("rclone did not start", round < 100 && rclone.isAlive());
                Thread.sleep(100);
            }
        }
    }
}
