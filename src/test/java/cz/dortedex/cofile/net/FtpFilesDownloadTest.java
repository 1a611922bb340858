/*
 * Checks that FtpFilesDownload, run as an AsyncTask against the embedded FtpTestServer, writes
 * only those entries whose local names stay inside the target folder. The class hooks start the
 * server once before the tests and stop it afterwards, so port and home are set when the test
 * runs. The test logs an FTPClient in itself, in passive mode, and hands it to the task with three
 * FileData entries. It then polls until the task is finished before it checks the disk.
 */
package cz.dortedex.cofile.net;

import android.os.AsyncTask;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.jslib.files.FileData;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FtpFilesDownloadTest {

    @BeforeClass
    public static void up() throws Exception {
        FtpTestServer.start();
    }

    @AfterClass
    public static void down() throws Exception {
        FtpTestServer.stop();
    }

    @Test
    public void entriesNamedOutsideTheTargetAreSkipped() throws Exception {
        // The server holds f.txt at its root and e.txt inside folder d, and the entries below
        // refer to them by those remote paths.
        FtpTestServer.file("f.txt", "f");
        FtpTestServer.file("d/e.txt", "e");
        MainActivity a = Jobs.startOn(Jobs.dir("home"));
        File target = Jobs.dir("home", "in");
        FTPClient c = new FTPClient();
        c.connect("127.0.0.1", FtpTestServer.port);
        c.login(FtpTestServer.USER, FtpTestServer.PASSW);
        c.enterLocalPassiveMode();
        // The first argument is the name an entry would get under target, so "../out.txt" and ".."
        // would both reach target's parent folder.
        FtpFilesDownload task = new FtpFilesDownload(a, Arrays.asList(
                new FileData("../out.txt", "/f.txt", 1L, 0L, 2),
                new FileData("..", "/d", 0L, 0L, 1),
                new FileData("f.txt", "/f.txt", 1L, 0L, 2)), target.getPath(), c);
        task.execute("");
        // execute returns at once, so the test polls the status until it is FINISHED before it
        // looks for the written files.
        Jobs.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(new File(target, "f.txt").exists());
        assertFalse(new File(target.getParentFile(), "out.txt").exists());
        // ".." names the remote folder d; if it were followed, its e.txt would land in target's
        // parent.
        assertFalse(new File(target.getParentFile(), "e.txt").exists());
    }
}
