/*
 * Each test writes a port and an encrypted password into the default shared preferences and then
 * starts HTTPService through Robolectric, which reads those settings. The @After hook destroys the
 * service after each test. Requests go through call, which never follows redirects and waits for
 * the status; get, post, bytes and upload are built on top of it. Files are placed under root, the
 * storage folder two levels above FileCommandHandler.UPLOAD_DIR. Form posts to "/" choose an
 * action by formActionId, with the target in formFilePath and a name in formNewName.
 */
package cz.dortedex.cofile.webserver;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import cz.dortedex.cofile.Jobs;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.service.HTTPService;
import cz.dortedex.jslib.crypt.CryptText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The HTTP jobs against the running HTTPService, over real sockets on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebServerHttpTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that stop can destroy the service.
     */
    private ServiceController<HTTPService> service;
    private int port;

    /** Starts the service on a free port with this password ("" for none). */
    private void start(String password) throws IOException {
        port = WebTests.freePort();
        // The port is stored as a string preference, and a non-empty password is stored encrypted
        // under the package-name key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("webServerPort", "" + port)
                .putString("webServerPassword", password.isEmpty() ? "" : CryptText.encrypt("cz.dortedex.cofile", null, password)).commit();
        // startCommand passes flags 0 and start id 1.
        service = Robolectric.buildService(HTTPService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        // service is null when a test failed before start.
        if (service != null) service.destroy();
    }

    /** The storage root FileCommandHandler fixed when its class loaded (Robolectric gives each test a new one). */
    private static File root(String... path) {
        // UPLOAD_DIR sits two levels below the storage root, so two getParentFile calls climb back
        // to the root.
        File f = new File(FileCommandHandler.UPLOAD_DIR).getParentFile().getParentFile();
        for (String p : path) f = new File(f, p);
        // mkdirs lets callers write into the folder at once, and it does nothing when the folder
        // already exists.
        f.mkdirs();
        return f;
    }

    private HttpURLConnection call(String path, String cookie, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so the login test sees the 301 and its Location header
        // itself.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        // getResponseCode sends the request and waits for the status, so the server has already
        // acted when call returns, even if the caller reads nothing.
        c.getResponseCode();
        return c;
    }

    private byte[] bytes(String path) throws IOException {
        return call(path, null, null, null).getInputStream().readAllBytes();
    }

    private String get(String path) throws IOException {
        return WebTests.get(port, path);
    }

    private static String text(HttpURLConnection c) throws IOException {
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String post(String path, String form) throws IOException {
        return text(call(path, null, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)));
    }

    private static String enc(Object s) throws IOException {
        // Values are form-encoded: a space becomes "+", "+" becomes %2B, "&" becomes %26 and "%"
        // becomes %25.
        return URLEncoder.encode(s.toString(), "UTF-8");
    }

    @Test
    public void passwordGuardsEveryPageUntilLoggedIn() throws Exception {
        // posted URL-encoded, as a browser sends it
        start("p w+&%");
        Jobs.file(root(), "seen.txt", "s");
        // The login form's password field is named x.
        assertTrue(get("/").contains("name=\"x\""));
        String error = app.getString(R.string.webserver_notes_login_error);
        assertFalse(get("/").contains(error));
        assertTrue(post("/login", "x=wrong").contains(error));
        HttpURLConnection ok = call("/login", null, "application/x-www-form-urlencoded", ("x=" + enc("p w+&%")).getBytes());
        // A correct login answers with a 301 to "/" and sets an id cookie.
        assertEquals(301, ok.getResponseCode());
        assertEquals("/", ok.getHeaderField("Location"));
        String cookie = ok.getHeaderField("Set-Cookie");
        assertTrue(cookie.startsWith("id="));
        assertTrue(text(call("/", cookie, null, null)).contains("seen.txt"));
        // An unknown cookie id gets the login form again.
        assertTrue(text(call("/", "id=forged", null, null)).contains("name=\"x\""));
        // a stored password that does not decrypt lets no empty password in
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("webServerPassword", "bm66SSZqetUhPIV3ZWObqPEju5G0GL==").commit();
        assertTrue(post("/login", "x=").contains(error));
    }

    @Test
    public void rootListsExternalStorage() throws Exception {
        start("");
        Jobs.file(root(), "top.txt", "t");
        root("TopFolder");
        String page = get("/");
        // Each entry shows as link text, so the check matches ">name</a>".
        assertTrue(page.contains(">top.txt</a>"));
        assertTrue(page.contains(">TopFolder</a>"));
    }

    @Test
    public void folderPageListsItsEntries() throws Exception {
        start("");
        File dir = root("Docs");
        Jobs.file(dir, "inner.txt", "i");
        root("Docs", "Sub");
        // A folder's page is found at its absolute path.
        String page = get(dir.getAbsolutePath());
        assertTrue(page.contains(">inner.txt</a>"));
        assertTrue(page.contains(">Sub</a>"));
    }

    @Test
    public void namesWithMarkupAndQuotesShowAsText() throws Exception {
        start("");
        Jobs.file(root("Quotes"), "Tom's \"50%\" <draft>.txt", "q");
        String page = get(root("Quotes").getAbsolutePath());
        assertFalse(page.contains("<draft>"));
        // The name is shown entity-escaped: ' becomes &#39;, " becomes &quot;, < becomes &lt; and
        // > becomes &gt;.
        assertTrue(page.contains(">Tom&#39;s &quot;50%&quot; &lt;draft&gt;.txt</a>"));
        // the script links get the name as one script string
        assertTrue(page.contains("Tom&#39;s \\&quot;50%25\\&quot; &lt;draft&gt;.txt&quot;)'>"));
        // a link keeps + and % of a name through the handler's URL-decoding
        Jobs.file(root("Quotes"), "C++ 100%.txt", "c");
        // The link encodes "+" as %2B, the space as %20 and "%" as %25, so decoding gives back
        // "C++ 100%.txt"; a raw "+" would decode to a space.
        String link = root("Quotes").getAbsolutePath() + "/C%2B%2B%20100%25.txt";
        assertTrue(get(root("Quotes").getAbsolutePath()).contains(link + "'>"));
        assertEquals("c", get(link));
    }

    @Test
    public void fileIsSentAsItsBytes() throws Exception {
        start("");
        // a folder whose name ends in "dir", reached as the page's script asks: "/dir" + path
        File f = Jobs.file(root("subdir"), "a.txt", "hello web");
        // Both URL forms must serve the same bytes.
        assertEquals("hello web", get("/dir" + f.getAbsolutePath()));
        assertEquals("hello web", get(f.getAbsolutePath()));
    }

    @Test
    public void folderDownloadIsAFreshZip() throws Exception {
        start("");
        Jobs.file(root("Pack1"), "one.txt", "1");
        Jobs.file(root("Pack2"), "two.txt", "2");
        // The post answers with the zip's path, and zipNames downloads it and sorts the entry
        // names, so the order inside the archive does not matter.
        assertEquals("[Pack1/, Pack1/one.txt]", zipNames(post("/", "formActionId=download&formFilePath=" + enc(root("Pack1")))));
        // download.zip is made anew, not added to
        String zipPath = post("/", "formActionId=download&formFilePath=" + enc(root("Pack2")));
        // Both downloads use the same file name, so a leftover Pack1 entry would show up in the
        // second listing.
        assertTrue(zipPath.endsWith("/download.zip"));
        assertEquals("[Pack2/, Pack2/two.txt]", zipNames(zipPath));
    }

    private String zipNames(String path) throws IOException {
        // ZipFile needs a file, so the bytes go into a temp file that is removed when the JVM
        // exits.
        File zip = File.createTempFile("got", ".zip");
        zip.deleteOnExit();
        Files.write(zip.toPath(), bytes(path));
        List<String> names = new ArrayList<>();
        try (ZipFile in = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(in.entries())) names.add(e.getName());
        }
        Collections.sort(names);
        return names.toString();
    }

    @Test
    public void uploadStoresTheFileInTheUploadFolderOnly() throws Exception {
        start("");
        // For an accepted upload the response text is the stored file name.
        assertEquals("up.txt", upload("up.txt"));
        assertEquals("uploaded", new String(Files.readAllBytes(new File(FileCommandHandler.UPLOAD_DIR, "up.txt").toPath())));
        assertEquals("C++ 100%.txt", upload("C++ 100%.txt"));
        assertTrue(new File(FileCommandHandler.UPLOAD_DIR, "C++ 100%.txt").exists());
        // a refused upload is answered with the listing
        assertTrue(upload("../escaped.txt").contains("</html>"));
        // This path resolves to the upload folder's parent, where the refused file must not
        // appear.
        assertFalse(new File(FileCommandHandler.UPLOAD_DIR, "../escaped.txt").exists());
    }

    private String upload(String name) throws IOException {
        // A hand-built multipart body with boundary XyZ: one part named "file" whose content is
        // "uploaded", closed by "--XyZ--".
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: text/plain\r\n\r\nuploaded\r\n--XyZ--\r\n";
        return text(call("/", null, "multipart/form-data; boundary=XyZ", body.getBytes()));
    }

    @Test
    public void renameChangesTheName() throws Exception {
        start("");
        File f = Jobs.file(root("Ren"), "old.txt", "o");
        // The rename form takes the full path of the file plus only the new name.
        post("/", "formActionId=rename&formFilePath=" + enc(f) + "&formNewName=" + enc("new name.txt"));
        assertFalse(f.exists());
        assertTrue(new File(root("Ren"), "new name.txt").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        start("");
        File f = Jobs.file(root("Del"), "gone.txt", "g");
        post("/", "formActionId=delete&formFilePath=" + enc(f));
        assertFalse(f.exists());
    }

    @Test
    public void createFolderMakesIt() throws Exception {
        start("");
        // formFilePath names the parent folder and formNewName names the folder to create.
        post("/", "formActionId=createFolder&formFilePath=" + enc(root("Mk")) + "&formNewName=" + enc("New Folder"));
        assertTrue(new File(root("Mk"), "New Folder").isDirectory());
    }

    @Test
    public void missingPathGivesNotFoundPage() throws Exception {
        start("");
        // This path lies under the storage root but does not exist.
        assertTrue(get(root().getAbsolutePath() + "/no/such/place").contains("404 Not Found"));
    }
}
