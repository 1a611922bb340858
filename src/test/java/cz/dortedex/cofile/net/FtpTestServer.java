package cz.dortedex.cofile.net;

import android.content.ContentValues;
import android.net.Uri;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import cz.dortedex.cofile.DbContract;
import cz.dortedex.jslib.crypt.CryptText;

/** An embedded FTP server on 127.0.0.1 (free port, passive on loopback), user "cofile" with write rights. */
public final class FtpTestServer {
    /**
     * These are the credentials of the single user registered in start; tests log in with them,
     * and saveConnection stores PASSW encrypted.
     */
    public static final String USER = "cofile", PASSW = "ftp pass";
    /**
     * This is the temporary folder the latest server's user is rooted in; file, clear and stop all
     * work inside it.
     */
    public static File home;
    /**
     * The real listening port, known only after the server has started, because the listener asks
     * for port 0.
     */
    public static int port;
    /** Milliseconds the server waits before each file look-up (a listing's data comes after one), as over a slow link. */
    public static volatile int lag;
    /**
     * Every server started is kept here so that stop can halt all of them, even after several
     * calls to start.
     */
    private static final java.util.List<FtpServer> servers = new java.util.ArrayList<>();

    /** Starts a server; another call starts one more, and home and port then are the new one's. */
    public static void start() throws Exception {
        // Each call makes a fresh temp folder and points home at it.
        home = Files.createTempDirectory("cofile-ftp").toFile();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        // Data connections are announced and bound on loopback, so the client's PASV data socket
        // also goes to 127.0.0.1.
        dc.setPassiveAddress("127.0.0.1");
        dc.setPassiveExternalAddress("127.0.0.1");
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        FtpServerFactory sf = new FtpServerFactory();
        sf.addListener("default", lf.createListener());
        ConnectionConfigFactory cc = new ConnectionConfigFactory();
        cc.setMaxLogins(100); // the tests' connections stay open until the server stops (default 10)
        sf.setConnectionConfig(cc.createConnectionConfig());
        NativeFileSystemFactory fs = new NativeFileSystemFactory();
        // Every user gets the native view of its home folder, wrapped in the proxy below.
        sf.setFileSystem(u -> {
            FileSystemView v = fs.createFileSystemView(u);
            // The proxy forwards every FileSystemView call to the native view v.
            return (FileSystemView) Proxy.newProxyInstance(FileSystemView.class.getClassLoader(), new Class<?>[] {FileSystemView.class}, (p, m, args) -> {
                // lag is read on each call, and it is volatile, so a test can change it while the
                // server is running.
                if (m.getName().equals("getFile")) Thread.sleep(lag);
                try {
                    return m.invoke(v, args);
                } catch (InvocationTargetException e) {
                    // The reflection wrapper is unwrapped, so callers see the exception the real
                    // view threw.
                    throw e.getCause();
                }
            });
        });
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSW);
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the user upload, rename and delete files in home.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // save registers the user, so logins with USER and PASSW succeed.
        sf.getUserManager().save(user);
        FtpServer server = sf.createServer();
        server.start();
        servers.add(server);
        // The cast to DefaultFtpServer gives access to the named listener and the port it actually
        // bound.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    public static void stop() throws Exception {
        for (FtpServer s : servers) s.stop();
        servers.clear();
        clear();
        // File.delete only removes an empty folder, which is why clear runs first.
        home.delete();
    }

    /** Empties the server's home folder. */
    public static void clear() throws Exception {
        // lag is reset here so that a slow-link test does not slow down the next one.
        lag = 0;
        try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(home.toPath())) {
            // Reverse order puts a child path before its parent (for example "home/d/e.txt" before
            // "home/d"), so each folder is already empty when it is deleted; home itself is kept.
            s.sorted(Collections.reverseOrder()).filter(q -> !q.equals(home.toPath())).forEach(q -> q.toFile().delete());
        }
    }

    /** A server file (folders made on the way) with the given text. */
    public static File file(String path, String text) throws Exception {
        File f = new File(home, path);
        // mkdirs creates missing folders on the way, such as d for "d/e.txt".
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** Saves a connection to this server as FtpConnectionDetailActivity does; returns its row id. */
    public static long saveConnection(String sharedDir) {
        ContentValues v = new ContentValues();
        v.put("name", "test");
        v.put("computer_name", "127.0.0.1");
        v.put("port", port);
        v.put("shared_dir", sharedDir);
        v.put("user_name", USER);
        // The password is stored encrypted with CryptText under the package-name key, the same
        // form this test's web and FTP setups use.
        v.put("user_passw", CryptText.encrypt("cz.dortedex.cofile", null, PASSW));
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(DbContract.CONTENT_URI_INSERT_FTP, v);
        // The insert answers with a URI whose last segment is the new row id.
        return Long.parseLong(uri.getLastPathSegment());
    }
}
