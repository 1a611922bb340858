/*
 * Serves a browser file manager for device storage over HTTP. Each request is first checked for
 * login; it may then upload a multipart file or run a posted form action (zip a folder for
 * download, rename, delete a file, create a folder). After that it either serves a file or renders
 * an HTML directory page. handle() parses the body and query and passes login, uploads and static
 * files to HTTPSecurity and HTTPOper. getPage fills the dirlisting.html asset's %%...%%
 * placeholders through getDirTree, getFolderList and localize, in that order. The tree and the
 * table both list directories with getFiles, which puts folders before files.
 */
package cz.dortedex.cofile.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** httpd interface implementation */
public class FileCommandHandler implements HttpRequestHandler {

    /**
     * Target directory for multipart uploads and for the temporary download.zip that a folder
     * download builds; the constructor creates it if it is missing.
     */
    public static final String UPLOAD_DIR=Const.getAppDir() + Const.DIRECTORY_UPLOAD;

    /**
     * External storage root, read once at class load; getPage uses it for "/" and getDirTree uses
     * it as the tree root for pages under it.
     */
    private static final String INITIAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Static, so one value is shared by every handler instance; getDirTree overwrites it on each
     * directory page with either the storage root or the relative path "storage".
     */
    private static String CURRENT_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    SharedPreferences pref;

    private Context context=null;
    int serverPort=0;
    /**
     * Query parameters of the request, keyed by name; for a repeated name the last value wins and
     * keeps the first occurrence's position.
     */
    Map<String,String> params = new LinkedHashMap<String, String>();
    HTTPSecurity httpSecurity;
    FileCache fileCache;
    HTTPOper httpOper;

    /**
     * serverPort is used only to build absolute links that Utility.getLocalIpAddressAsUrl prefixes
     * with the device address; fileCache is handed to HTTPOper, which serves files and uploads.
     */
    public FileCommandHandler(Context context, int serverPort, HTTPSecurity httpSecurity) {
        this.context = context;
        this.serverPort = serverPort;
        this.httpSecurity=httpSecurity;
        fileCache=new FileCache();
        httpOper=new HTTPOper(context, fileCache);

        File dir = new File(UPLOAD_DIR);
        // mkdirs also creates missing parent directories of the upload folder.
        if(!dir.exists()) dir.mkdirs();

    }

    /**
     * The order of steps matters: the body is read once, login is checked before any upload or
     * file action, and actions run before the page is rendered, so the listing returned reflects
     * the change just made.
     */
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
        // Preferences are fetched again on every request, so changes made in the app are seen
        // without restarting the server.
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        String requestData=null;
        HttpEntity entityData = null;
        boolean multipartData = false;
        // Only entity-enclosing requests (POST, PUT) carry a body. A multipart body is left unread
        // so the upload code can stream it. Any other body is read fully into requestData, which
        // both checkLogin and the form parser below receive.
        if (request instanceof BasicHttpEntityEnclosingRequest) {
            entityData = ((BasicHttpEntityEnclosingRequest) request).getEntity();
            // Substring match, so a header such as "multipart/form-data; boundary=xyz" counts as
            // multipart.
            if(entityData.getContentType().getValue().indexOf("multipart/form-data")!=-1) {
                multipartData = true;
            }
            else
                requestData = EntityUtils.toString(entityData);
        }

        // When the login check fails the handler stops here and sets no entity of its own, leaving
        // the response as checkLogin left it.
        if(!httpSecurity.checkLogin(request, response, httpContext, requestData)) return;

        // An upload that reports true ends the request; otherwise the request falls through, and
        // since requestData is still null no form action runs and a page is rendered.
        if (multipartData) {
            if(httpOper.uploadFile(request, response, entityData, requestData, UPLOAD_DIR)) return;
        }

        //parameters from URL
        try {
            // URLEncodedUtils decodes the query part of the request URI as UTF-8; a URI that
            // java.net.URI cannot parse throws, is caught below and leaves the map unchanged.
            List<NameValuePair> params = URLEncodedUtils.parse(new URI(request.getRequestLine().getUri()), "UTF-8");
            for (NameValuePair param : params)
                this.params.put(param.getName(), param.getValue());

        } catch (Exception e) {
            // Parse errors only print a stack trace; the request continues to the action and page
            // steps.
            e.printStackTrace();
        }

        HttpEntity entity;
        //if is request PUT or POST (a multipart one that was no upload has no form text)
        if (request instanceof BasicHttpEntityEnclosingRequest && requestData != null) {
            //check fileOper operation
            //get values from request
            String[] params = requestData.split("&");
            // The body is split on "&" and each field is found by its prefix. A repeated field
            // keeps its last value. actionId stays URL-encoded, while filePath and formNewName are
            // decoded, so "+" becomes a space. For example,
            // "formActionId=rename&formFilePath=%2Fsdcard%2Fa.txt&formNewName=b+c.txt" gives
            // "rename", "/sdcard/a.txt" and "b c.txt".
            String actionId = null;
            String filePath = null;
            String formNewName = null;
            for (int i = 0; i < params.length; i++) {
                if (params[i].startsWith("formActionId="))
                    actionId = params[i].replace("formActionId=", "").trim();
                else if (params[i].startsWith("formFilePath="))
                    filePath  = URLDecoder.decode(params[i].replace("formFilePath=", "").trim(), "UTF-8");
                else if (params[i].startsWith("formNewName="))
                {
                    formNewName = params[i].replace("formNewName=", "").trim();
                    formNewName = URLDecoder.decode(formNewName, "UTF-8");
                }
            }


            //check if we get values
            if (actionId != null) {
                //if request download of file
                if (actionId.equals("download")) {
                    // Only a directory is handled here; for a file path, or when zipping fails,
                    // control falls through and the page for the request URI is rendered.
                    File downloadFile = new File(filePath);
                    if (downloadFile.isDirectory()) {
                        HTTPZip httpZip = new HTTPZip();
                        // One fixed name inside the upload folder, so every folder download uses
                        // the same archive path.
                        String outFile = UPLOAD_DIR + "/download.zip";
                        if (httpZip.zipFileAtPath(filePath, outFile)) {
                            File deleteFile = new File(outFile);
                            // deleteOnExit removes the archive only when the JVM exits, so it
                            // stays available for the follow-up request that fetches it.
                            deleteFile.deleteOnExit();

                            // The body is just the text "/dir/" plus the archive path. A later GET
                            // of that URI contains a ".", so it first reaches processFile. If that
                            // returns false, the leading "/dir" is stripped and getPage serves the
                            // zip as an existing file.
                            entity = new StringEntity("/dir/"+outFile);
                            response.setHeader("Content-Type", "text/html");
                            response.setEntity(entity);
                            return;
                        }

                    }
                }

                // check rename function
                if (actionId.equals("rename")) {
                    // The new name is placed in the same parent directory as the old file, so the
                    // rename cannot move it elsewhere; an empty name skips the call, and
                    // renameTo's result is not checked.
                    File renameFile = new File(filePath);
                    File renameFileNew = new File(renameFile.getParent(), formNewName);
                    if (formNewName.length() > 0)
                        renameFile.renameTo(renameFileNew);
                }

                // check delete function
                if (actionId.equals("delete")) {
                    // Only existing non-directory entries are deleted; a folder is left in place,
                    // which matches the listing offering no delete link for folders.
                    File deleteFile = new File(filePath);
                    if (deleteFile.exists() && !deleteFile.isDirectory())
                        deleteFile.delete();

                }

                // check createFolder function
                if (actionId.equals("createFolder")) {
                    // filePath is the parent directory and formNewName the new child; mkdir
                    // creates a single level and does nothing if the name already exists.
                    File createFile = new File(filePath, formNewName);
                    if (!createFile.exists())
                        createFile.mkdir();
                }
            }
        }

        //request for file
        if (request.getRequestLine().getUri().length() > 5 &&  request.getRequestLine().getUri().indexOf(".") > 0) {
            // A URI longer than five characters with a "." after its first character counts as a
            // file request. For example, "/img/file/folder.png" qualifies but "/a.b" (length 4)
            // does not. Folders with a dot in their name also reach processFile first and get the
            // listing only when it returns false.
            if(httpOper.processFile(request, response)) return;
        }

        //get folder content
        String uriString = request.getRequestLine().getUri();
        // only the leading "/dir/" that the page and the zip download put before a path
        if (uriString.startsWith("/dir/")) uriString = uriString.substring("/dir".length());
        // Removing just "/dir" keeps the leading slash, so "/dir/sdcard/My%20Files" becomes
        // "/sdcard/My%20Files" and then, after decoding, "/sdcard/My Files".
        uriString = URLDecoder.decode(uriString, "UTF-8");

        // getPage receives the decoded file system path, not the raw URI.
        entity = getPage(uriString, response);

        response.setEntity(entity);
    }

    /**
     * Generates content for file manager page
     *
     * @param request Uri - directory path or default sotage
     * @return File manager HTML page
     */
    private HttpEntity getPage(final String request, HttpResponse response) {
        // Used as-is for the directory listing and the not-found page; only an existing file
        // replaces it with a type guessed from its name.
        String contentType="text/html";
        HttpEntity entity=null;
        final String filepath;
        // Any request of two characters or fewer, such as "/" or "/a", opens the storage root.
        if (request.equalsIgnoreCase("/") || request.equalsIgnoreCase("//")||request.length()<=2)
            filepath = INITIAL_STORAGE_PATH; // default storage
        else
            filepath = request;
        final File file = new File(filepath);
        // The HTML is built inside writeTo, so directory reading and template filling happen only
        // when the server writes the body, not when getPage returns.
        if (file.isDirectory()) { // serve content of selected storage
            entity = new EntityTemplate(new ContentProducer() {
                public void writeTo(final OutputStream outstream) throws IOException {
                    // The writer is flushed but never closed, leaving the underlying stream to the
                    // server that owns it.
                    OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");

                    //load default template
                    String htmltemplate = Utility.getAssetsString(context, "dirlisting.html");

                    //load directory tree
                    String html = htmltemplate;
                    // Steps run in order: tree, then table, then localize. localize runs last
                    // because it blanks leftover tags and reports the size of the HTML as it
                    // stands at that point.
                    html = getDirTree(html,file);

                    //load content of folder
                    html = getFolderList(html, file);

                    //load localization
                    html = localize(html, file);

                    //write response
                    writer.write(html);
                    // Without this flush, text still buffered in the writer would never reach the
                    // response stream.
                    writer.flush();
                }
            });
            ((EntityTemplate) entity).setContentType(contentType);
        }
        else { // serve files
            // An existing non-directory is sent whole as a FileEntity, with its content type
            // guessed from the file name's extension.
            if (file.exists()) { // send file to browser
                contentType = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
                entity = new FileEntity(file, contentType);
                response.setHeader("Content-Type", contentType);
            }
            else { // file don't exists
                // A path that does not exist gets the notfound.html template; the status line is
                // not changed here.
                entity = new EntityTemplate(new ContentProducer() {
                    public void writeTo(final OutputStream outstream) throws IOException {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");

                        //load template
                        String htmltemplate = Utility.getAssetsString(context, "notfound.html");

                        //load localization
                        String html=htmltemplate;
                        // A null file makes localize leave the breadcrumb empty.
                        html=localize(html,null);

                        //write response
                        writer.write(html);
                        writer.flush();
                    }
                });
                ((EntityTemplate) entity).setContentType(contentType);
            }
        }
        return entity;
    }

    /** get directory tree */
    private String getDirTree(String htmlData, File file){

        //get available storage paths
        if (file.getAbsolutePath().indexOf(INITIAL_STORAGE_PATH) != -1) {
            // A substring test: any absolute path that contains the storage root string counts as
            // under it and roots the tree there; every other path roots it at the relative
            // "storage".
            CURRENT_STORAGE_PATH = INITIAL_STORAGE_PATH;
        } else {
            CURRENT_STORAGE_PATH = "storage";
        }

        //get root files
        ArrayList<FileData> fileDataList = getFiles(new File(CURRENT_STORAGE_PATH), true);

        // Builds one <li> per top-level folder of the root, nesting getDirSub's list under the
        // folder that leads to the viewed directory.
        String out="<ul>";
        // Flips the selected flag of the root child that is the viewed directory itself.
        for (FileData currentFile : fileDataList) {
            if ((currentFile.getPath()).equals(file.getAbsolutePath())){
                currentFile.setSelected( !currentFile.getSelected());
            }
        }
        for (FileData currentFile : fileDataList) {
            if (currentFile.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
                String  path = currentFile.getPath(), name = currentFile.getName();
                // Keeps only entries whose parent string equals the root exactly, so only direct
                // children of the root are drawn at this level.
                if (currentFile.getParent().equals(CURRENT_STORAGE_PATH) ){
                    // A non-null result means the viewed directory lies inside this folder and the
                    // folder has subfolders, so its branch is expanded and marked open.
                    String sub=getDirSub(new File(path),file);
                    String cssClass="";
                    if(sub!=null)
                        cssClass+=" open ";
                    out+="<li>";

                    // Marks the entry that is the viewed directory, compared case-insensitively.
                    if(path.equalsIgnoreCase(file.getAbsolutePath())) cssClass+=" dirsel ";
                    // The href is the device URL plus the path, URL-encoded with "/" kept and then
                    // HTML-escaped. For example, "/sdcard/My Files" becomes
                    // ".../sdcard/My%20Files", which handle decodes back to the path.
                    out += "<a href='" + Utility.getLocalIpAddressAsUrl(context,serverPort) + TextUtils.htmlEncode(Uri.encode(path, "/")) + "' class=\""+cssClass+"\">" + TextUtils.htmlEncode(name) + "</a>";

                    if(sub!=null)
                        out += sub;
                    out+="</li>";
                }
            }
        }
        out+="</ul>";

        // A null template passes through as null instead of failing on replace.
        if(htmlData!=null)
            htmlData=htmlData.replace("%%DIRECTORYLIST%%",out);

        return htmlData;
    }

    /**
     * Get content of folder in html table format
     *
     * @param htmlData
     * @param file
     * @return html table with file content
     */

    private String getFolderList(String htmlData,File file) {

        // Folders come first, then files; an unreadable or non-directory path gives null, which
        // leaves the table body empty.
        ArrayList<FileData> fileList = getFiles(file, false);
        String path, name,  size,  modified,  actionFile,  actionUrl, extension;

        String html = "";
        // Default-locale date format with no time part.
        DateFormat dateformat = DateFormat.getDateInstance();
        if (fileList != null) {

            for (FileData currentFile : fileList) {
                path = currentFile.getPath();
                // Escaped once here and reused in the alt text, the link text and the extension
                // test below.
                name = TextUtils.htmlEncode(currentFile.getName());

                //get file attributes info RWE
                String attr = "";
                // Permission string built in fixed order, e.g. a readable, writable,
                // non-executable file shows "RW".
                if(currentFile.getFile().canRead()) attr += "R";
                if(currentFile.getFile().canWrite()) attr += "W";
                if(currentFile.getFile().canExecute()) attr += "E";

                modified = dateformat.format(new Date(currentFile.getCreated()));
                size = FileUtilsEx.readableFileSize(currentFile.getSize(), false);
                html += "<tr ";

                //add custom attributes
                html += " abspath=\"";
                html += TextUtils.htmlEncode(path);
                html += "\"";

                html += " type=\"";
                // Anything that is not a plain file is labelled a folder.
                if (currentFile.getObjectType() != FileData.OBJECT_TYPE_FILE) {
                    // it is a folder
                    html += "dir";
                } else {
                    // it is a file
                    html += "file";
                }
                html += "\"";

                html += ">";

                // links carry the path URL-encoded, as the handler URL-decodes it, then HTML-escaped
                actionUrl = Utility.getLocalIpAddressAsUrl(context, serverPort) + TextUtils.htmlEncode(Uri.encode(path, "/"));
                // Root-relative link on the same host, used for a file's direct download; since it
                // contains a ".", handle tries processFile for it first.
                actionFile = TextUtils.htmlEncode(Uri.encode(path, "/"));
                // Folder rows leave the date, size and attribute cells empty and offer download
                // (zipped by the form action) and rename, but no delete.
                if (currentFile.getObjectType() != FileData.OBJECT_TYPE_FILE ) {
                    // it is a folder
                    html += "<td style=\"width:300px\">";
                    html += "<img src='/img/file/folder.png' alt='" + name + "' >";
                    html += "<a href='" + actionUrl + "'>" + name + "</a>";
                    html += "</td>";

                    html += "<td style=\"width:200px\" ></td>";
                    html += "<td style=\"width:200px\" ></td>";
                    html += "<td style=\"width:200px\" ></td>";

                    html += "<td>";
                    // jsArg makes the path a quoted script string that survives both HTML and URL
                    // decoding of the javascript: link.
                    html += "<a href='javascript:DirOper.downloadFile("+jsArg(path)+")'>"+context.getString(R.string.webserver_dir_download)+"</a>\n";
                    html += " | ";
                    html += "<a href='javascript:DirOper.renameFile("+jsArg(path)+")'>"+context.getString(R.string.webserver_dir_rename)+"</a>";
                    html += "</td>";

                } else {
                    // it is a file
                    extension = "";
                    // The extension is what follows the last dot, lowercased; e.g. "Report.PDF"
                    // gives "pdf" and a name with no dot gives "", which falls to the generic
                    // icon.
                    if (name.lastIndexOf(".") > -1)
                        extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());

                    html += "<td style=\"width:300px\">";

                    // Each listed extension picks an icon; db, sqlite and sqlitedb share one, as
                    // do java and js, and zip, jar and rar; anything else gets file.png.
                    if (extension.equals("css"))
                        html += "<img src='/img/file/css.png' alt='" + name + "' >";
                    else if (extension.equals("db"))
                        html += "<img src='/img/file/db.png' alt='" + name + "' >";
                    else if (extension.equals("sqlite"))
                        html += "<img src='/img/file/db.png' alt='" + name + "' >";
                    else if (extension.equals("sqlitedb"))
                        html += "<img src='/img/file/db.png' alt='" + name + "' >";
                    else if (extension.equals("doc"))
                        html += "<img src='/img/file/doc.png' alt='" + name + "' >";
                    else if (extension.equals("xls"))
                        html += "<img src='/img/file/xls.png' alt='" + name + "' >";
                    else if (extension.equals("ppt"))
                        html += "<img src='/img/file/ppt.png' alt='" + name + "' >";
                    else if (extension.equals("avi"))
                        html += "<img src='/img/file/video.png' alt='" + name + "' >";
                    else if (extension.equals("apk"))
                        html += "<img src='/img/file/application.png' alt='" + name + "' >";
                    else if (extension.equals("html"))
                        html += "<img src='/img/file/html.png' alt='" + name + "' >";
                    else if (extension.equals("mp3"))
                        html += "<img src='/img/file/audio.png' alt='" + name + "' >";
                    else if (extension.equals("png"))
                        html += "<img src='/img/file/picture.png' alt='" + name + "' >";
                    else if (extension.equals("java"))
                        html += "<img src='/img/file/code.png' alt='" + name + "' >";
                    else if (extension.equals("js"))
                        html += "<img src='/img/file/code.png' alt='" + name + "' >";
                    else if (extension.equals("txt"))
                        html += "<img src='/img/file/txt.png' alt='" + name + "' >";
                    else if (extension.equals("pdf"))
                        html += "<img src='/img/file/pdf.png' alt='" + name + "' >";
                    else if (extension.equals("zip"))
                        html += "<img src='/img/file/zip.png' alt='" + name + "' >";
                    else if (extension.equals("jar"))
                        html += "<img src='/img/file/zip.png' alt='" + name + "' >";
                    else if (extension.equals("rar"))
                        html += "<img src='/img/file/zip.png' alt='" + name + "' >";
                    else
                        html += "<img src='/img/file/file.png' alt='" + name + "' >";
                    html += "<a href='" + actionUrl + "'>" + name + "</a>";
                    html += "</td>";

                    // Only file rows show the date, readable size and permission string.
                    html += "<td style=\"width:200px\" >" + modified + "</td>";
                    html += "<td style=\"width:200px\" >" + size + "</td>";
                    html += "<td style=\"width:200px\" >" + attr + "</td>";

                    html += "<td>";
                    // Download is a plain link to the file itself, unlike folders, which go
                    // through the zip action.
                    html += "<a href='" + actionFile + "'>"+context.getString(R.string.webserver_dir_download)+"</a>";
                    html += " | ";
                    html += "<a href='javascript:DirOper.deleteFile("+jsArg(path)+")'>"+context.getString(R.string.webserver_dir_delete)+"</a>";
                    html += " | ";
                    html += "<a href='javascript:DirOper.renameFile("+jsArg(path)+")'>"+context.getString(R.string.webserver_dir_rename)+"</a>";
                    html += "</td>";
                }
                html += "</tr>";
            }
        }

        // Puts the rows into the template, then wires the parent and create-folder toolbar actions
        // to this directory's paths.
        html=htmlData.replace("%%FOLDERLIST%%",html);
        html=html.replace("%%ACTION_JS_OPENPARENT%%","javascript:DirOper.openParent("+jsArg(file.getParent())+")");
        html=html.replace("%%ACTION_JS_CREATEFOLDER%%","javascript:DirOper.createFolder("+jsArg(file.getAbsolutePath())+")");

        return html;
    }

    /**
     * A path as the string argument of a javascript: link in an HTML attribute: a quoted script
     * string, its "%" kept through the link's percent-decoding, then HTML-encoded.
     */
    private static String jsArg(String path) {
        // Example: "/sdcard/50% off" is first quoted as a JSON string. Its "%" becomes "%25", and
        // the quotes become &quot;. The browser HTML-decodes the attribute, then percent-decodes
        // the javascript: URL back to "%", and the script receives "/sdcard/50% off". htmlEncode
        // also escapes apostrophes, so the single-quoted href is not cut short.
        return TextUtils.htmlEncode(JSONObject.quote(path).replace("%", "%25"));
    }

    /** get files only from one dir without sub dirs */
    private ArrayList<FileData> getFiles(File file, Boolean directory){

        // Null or non-directory input yields null rather than an empty list, so callers must test
        // for null.
        if (file == null || !file.isDirectory()) {
            return null;
        }
        // listFiles returns null when the directory cannot be read, which also yields null here.
        File[] files = file.listFiles();

        ArrayList<FileData> listDir = new ArrayList<FileData>();
        List<FileData> listFiles = new ArrayList<FileData>();
        if (files == null)
            return null;
        for (File ff : files) {
            if (ff.isDirectory()) {
                // Folders are recorded with size 0; files keep their byte length.
                listDir.add(new FileData(ff, ff.getName(), ff.getAbsolutePath(), (long)0, ff.lastModified(), FileData.OBJECT_TYPE_FOLDER));
            } else {
                listFiles.add(new FileData(ff, ff.getName(), ff.getAbsolutePath(), ff.length(), ff.lastModified(), FileData.OBJECT_TYPE_FILE));
            }
        }

        // Each group is sorted on its own with FileData's natural order and files are appended
        // after folders, so folders always lead the list.
        Collections.sort(listDir);
        Collections.sort(listFiles);
        listDir.addAll(listFiles);
        return listDir;
    }

    /** get one directory and his subs by required file */
    private String getDirSub(File fileTarget, File fileParent){

        // Substring test: the branch is built only when the viewed directory's path contains this
        // folder's path, which keeps every branch collapsed except the one leading to the viewed
        // directory.
        if (fileParent.getPath().indexOf(fileTarget.getAbsolutePath()) == -1) {
            return null;
        }

        // An unreadable folder gives no branch.
        ArrayList<FileData> fileDataList = getFiles(fileTarget, true);

        if (fileDataList == null) {
            return null;
        }

        String out=null;
        int cnt=0;

        // Builds one nested <ul> level; recursion goes one level deeper per path component of the
        // viewed directory below the root.
        out ="<ul>";
        for (FileData currentFile : fileDataList) {
            if(currentFile.getObjectType()==FileData.OBJECT_TYPE_FOLDER)
            {
                String sub=null,  path = currentFile.getPath(), name = currentFile.getName();
                cnt++;
                String cssClass="";
                // Recurses only for direct children of this folder; each child returns null unless
                // the viewed path contains it.
                if (( fileTarget.getAbsolutePath()).equals(currentFile.getParent())){
                    sub=getDirSub(currentFile.getFile(),fileParent);
                    if(sub!=null)
                        cssClass+=" open ";
                }

                // Highlights the entry that is the viewed directory itself.
                if(path.equalsIgnoreCase(fileParent.getAbsolutePath()))
                    cssClass+=" dirsel ";

                out+="<li >";
                // Same link encoding as the top-level tree: URL-encoded path with "/" kept, then
                // HTML-escaped.
                out+="<a href='" + Utility.getLocalIpAddressAsUrl(context,serverPort) + TextUtils.htmlEncode(Uri.encode(path, "/")) + "' class=\""+cssClass+"\"  >" + TextUtils.htmlEncode(name) + "</a>";
                if(sub!=null)
                    out += sub;

                out+="</li>";
            }
        }
        out+="</ul>";
        // A folder with no subfolders returns null, so it gets no empty <ul> and its parent is not
        // marked open.
        if(cnt<=0) out=null;
        return out;

    }

    /**
     * Insert localization to HTML
     * @param htmlData
     * @param file
     * @return localized HTML
     */

    private String localize(String htmlData,File file)
    {
        // Inserts the app description from string resources.
        htmlData=htmlData.replace("%%APP_DESC%%", context.getString(R.string.app_description));

        try {
            // Version name from the package manager; if the package lookup fails the tag is
            // blanked instead.
            htmlData=htmlData.replace("%%APP_VERSION%%", context.getString(R.string.about_version, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e1) {
            htmlData=htmlData.replace("%%APP_VERSION%%","");
        }

        // The size shown is the character length of the HTML at this point, after tree and table
        // were inserted but before the remaining labels replace their tags.
        htmlData=htmlData.replace("%%APP_DATA_INFO%%", context.getString(R.string.webserver_notes_data_info,DateOper.reformatDateTime(null, "dd.MM.yyyy HH:mm:ss"),FileUtilsEx.readableFileSize(htmlData.length(),false)) );
        //current directory
        String dirListData = "";
        // Builds the breadcrumb from the absolute path: "/sdcard/Music" splits into "", "sdcard"
        // and "Music", giving links to "/", "/sdcard/" and "/sdcard/Music/" (the first with empty
        // text), each followed by "/".
        if(file!=null)
        {
            String[] dirlist = file.getAbsolutePath().split("/");
            String dirListDir="";
            for (int i = 0; i < dirlist.length; i++) {
                dirListDir += dirlist[i] + "/";
                dirListData += "<a href='" + Utility.getLocalIpAddressAsUrl(context, serverPort) + TextUtils.htmlEncode(Uri.encode(dirListDir, "/")) + "'>" + TextUtils.htmlEncode(dirlist[i]) + "</a>/";
            }
        }
        //load localized strings
        htmlData=htmlData.replace("%%CURRENTDIRECTORY%%",dirListData);
        // Table column headings and dialog labels from string resources.
        htmlData=htmlData.replace("%%LABEL_DIR_NAME%%", context.getString(R.string.webserver_dir_name));
        htmlData=htmlData.replace("%%LABEL_DIR_CREATED%%", context.getString(R.string.webserver_dir_created));
        htmlData=htmlData.replace("%%LABEL_DIR_SIZE%%", context.getString(R.string.webserver_dir_size));
        htmlData=htmlData.replace("%%LABEL_DIR_ATTRIBUTES%%", context.getString(R.string.webserver_dir_attributes));
        htmlData=htmlData.replace("%%LABEL_DIR_ACTION%%", context.getString(R.string.webserver_dir_action));
        htmlData=htmlData.replace("%%LABEL_DIALOG_SAVE%%", context.getString(R.string.webserver_dir_dialog_save));
        htmlData=htmlData.replace("%%LABEL_DIR_WAIT%%", context.getString(R.string.webserver_dir_dialog_wait));

        // Toolbar group titles and action captions from string resources.
        htmlData=htmlData.replace("%%TOOLBAR_VIEW%%", context.getString(R.string.webserver_dir_toolbar_view));
        htmlData=htmlData.replace("%%ACTION_SHOW_HIDE_DIR%%", context.getString(R.string.webserver_dir_toolbar_action_hide_dir));
        htmlData=htmlData.replace("%%TOOLBAR_NAVIGATION%%", context.getString(R.string.webserver_dir_toolbar_navigation));
        htmlData=htmlData.replace("%%ACTION_OPENPARENT%%", context.getString(R.string.webserver_dir_toolbar_get_parent));
        htmlData=htmlData.replace("%%ACTION_RELOAD%%", context.getString(R.string.webserver_dir_toolbar_reload));
        htmlData=htmlData.replace("%%TOOLBAR_CLIPBOARD%%", context.getString(R.string.webserver_dir_toolbar_clipboard));
        htmlData=htmlData.replace("%%ACTION_COPY%%", context.getString(R.string.webserver_dir_toolbar_copy));
        htmlData=htmlData.replace("%%ACTION_PASTE%%", context.getString(R.string.webserver_dir_toolbar_paste));
        htmlData=htmlData.replace("%%ACTION_CUT%%", context.getString(R.string.webserver_dir_toolbar_cut));
        htmlData=htmlData.replace("%%TOOLBAR_ORGANIZE%%", context.getString(R.string.webserver_dir_toolbar_organize));
        htmlData=htmlData.replace("%%ACTION_DELETE%%", context.getString(R.string.webserver_dir_toolbar_delete));
        htmlData=htmlData.replace("%%ACTION_RENAME%%", context.getString(R.string.webserver_dir_toolbar_rename));
        htmlData=htmlData.replace("%%TOOLBAR_NEW%%", context.getString(R.string.webserver_dir_toolbar_new));
        htmlData=htmlData.replace("%%ACTION_CREATEFOLDER_TITLE%%", context.getString(R.string.webserver_dir_toolbar_create_folder));
        htmlData=htmlData.replace("%%TOOLBAR_TRANSFER%%", context.getString(R.string.webserver_dir_toolbar_transfer));
        htmlData=htmlData.replace("%%ACTION_DOWNLOAD_TITLE%%", context.getString(R.string.webserver_dir_toolbar_download));
        htmlData=htmlData.replace("%%ACTION_UPLOAD_TITLE%%", context.getString(R.string.webserver_dir_toolbar_upload_file));
        htmlData=htmlData.replace("%%TOOLBAR_OPEN%%", context.getString(R.string.webserver_dir_toolbar_open));
        htmlData=htmlData.replace("%%ACTION_OPEN_FILE%%", context.getString(R.string.webserver_dir_toolbar_open_file));

        //remove tags, which was not localized
        htmlData=htmlData.replace("%%APP_VERSION%%","");
        htmlData=htmlData.replace("%%APP_DESC%%","");
        htmlData=htmlData.replace("%%GROUPLIST%%","");
        htmlData=htmlData.replace("%%APP_DATA_INFO%%", "");

        return htmlData;
    }

}
