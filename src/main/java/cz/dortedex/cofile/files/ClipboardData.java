/*
 * Holds one pending copy or cut selection: the files, the operation, the kind of storage they came
 * from, and the connection needed to reach that source (SMB credentials, an FTP client or a Drive
 * provider). Each add method records a new selection and nulls the connection fields of the other
 * kinds. The pasteIn methods choose a background task by operation and source kind, pair the
 * stored source connection with the target connection passed in, and execute it. They read
 * operation, kind and files through App.clipboardData but take connections from this object's
 * fields, so the two agree only when the methods are called on that shared instance.
 */
package cz.dortedex.cofile.files;

import android.app.Activity;

import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;

import cz.dortedex.cofile.App;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.fragment.GDriveListFragment;
import cz.dortedex.cofile.net.FtpFilesDownload;
import cz.dortedex.cofile.net.FtpFilesToFtp;
import cz.dortedex.cofile.net.FtpFilesUpload;
import cz.dortedex.cofile.net.GDriveFilesDownload;
import cz.dortedex.cofile.net.GDriveFilesToGDrive;
import cz.dortedex.cofile.net.GDriveFilesUpload;
import cz.dortedex.cofile.net.ShareFilesDownload;
import cz.dortedex.cofile.net.ShareFilesToShare;
import cz.dortedex.cofile.net.ShareFilesUpload;
import cz.dortedex.jslib.files.FileData;

import java.io.File;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Data handler for clipboard. We store there data about operation, object of operation and files.
 */
public class ClipboardData {

    /**
     * Source kinds stored in objectType; each add method sets one of these, and the paste methods
     * compare against them.
     */
    public static final int OBJECT_TYPE_LOCAL = 0;
    public static final int OBJECT_TYPE_ARCHIVE = 1;
    public static final int OBJECT_TYPE_SHARE = 2;
    public static final int OBJECT_TYPE_FTP = 3;
    public static final int OBJECT_TYPE_GDRIVE = 4;

    /**
     * Values of operationType. clear() sets -1, which matches neither, so after it every paste
     * method does nothing.
     */
    public static final int OPERATION_COPY = 0;
    public static final int OPERATION_CUT = 1;


    /**
     * Files from local, SMB or FTP sources; Drive selections go in fileGDataCopy instead, and each
     * add method replaces only the list it uses.
     */
    private List<FileData> fileDataCopy = null;
    private List<GDriveListFragment.FileDataGDrive> fileGDataCopy = null;
    /**
     * Credentials of the SMB source, kept so that a later paste can read from that share while
     * writing with the target's credentials.
     */
    private NtlmPasswordAuthentication auth;
    /**
     * FTP client connected to the source server; pasteInLocal downloads through it, and pasteInFtp
     * passes it as the source of server-to-server copies.
     */
    private FTPClient ftpClient;
    /**
     * Drive provider of the source, which pasteInLocal uses to download Drive selections.
     */
    private StorageProvider gdrive;
    private int operationType;
    private int objectType;

    /**
     * Add local files(from storage).
     */
    public void addLocalFiles(List<FileData> files, int operationType) {
        // The list is stored by reference, so later changes the caller makes to it show up at
        // paste time.
        this.operationType = operationType;
        this.objectType = OBJECT_TYPE_LOCAL;
        this.auth = null;
        this.ftpClient = null;
        this.gdrive = null;
        this.fileDataCopy = files;
    }

    /**
     * Add share files.
     */
    public void addShareFiles(List<FileData> files, int operationType, NtlmPasswordAuthentication authCurrent) {
        this.operationType = operationType;
        this.objectType = OBJECT_TYPE_SHARE;
        this.auth = authCurrent;
        this.ftpClient = null;
        this.gdrive = null;
        this.fileDataCopy = files;
    }

    /**
     * Add ftp files.
     */
    public void addFtpFiles(List<FileData> files, int operationType, FTPClient ftpClient) {
        this.operationType = operationType;
        this.objectType = OBJECT_TYPE_FTP;
        this.auth = null;
        this.ftpClient = ftpClient;
        this.gdrive = null;
        this.fileDataCopy = files;
    }

    /**
     * Add google drive files.
     */
    public void addGdriveFiles(List<GDriveListFragment.FileDataGDrive> files, int operationType, StorageProvider gdrive) {
        this.operationType = operationType;
        this.objectType = OBJECT_TYPE_GDRIVE;
        this.auth = null;
        this.ftpClient = null;
        this.gdrive = gdrive;
        this.fileGDataCopy = files;
    }

    /**
     * Clear all clipboard data.
     */
    public void clear() {
        // Types go to -1 so that no paste branch matches, and both lists go to null so that isData
        // reports false.
        this.operationType = -1;
        this.objectType = -1;
        this.auth = null;
        this.fileDataCopy = null;
        this.fileGDataCopy = null;
    }

    /**
     * Return true when there is any data to copy/cut.
     */
    public Boolean isData() {
        // Both lists are checked because a Drive selection uses the second one. For example, an
        // empty fileDataCopy with a null fileGDataCopy gives false, while either list holding one
        // entry gives true.
        if (fileDataCopy == null && fileGDataCopy == null) {
            return false;
        } else {
            if ((fileDataCopy != null && fileDataCopy.size() != 0) || (fileGDataCopy != null && fileGDataCopy.size() != 0)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Getter.
     */
    public int getOperationType() {
        return this.operationType;
    }

    /**
     * Getter.
     */
    public int getObjectType() {
        return this.objectType;
    }

    /**
     * Getter.
     */
    public NtlmPasswordAuthentication getAuth() {
        return this.auth;
    }

    /**
     * Getter.
     */
    public List<FileData> getFiles() {
        // Returns the stored list itself, or null after clear().
        return this.fileDataCopy;
    }

    /**
     * Getter.
     */
    public List<GDriveListFragment.FileDataGDrive> getGdriveFiles() {
        return this.fileGDataCopy;
    }


    /**
     * Paste files from clipboard in local directory.
     */
    public void pasteInLocal(Activity activity, String directoryTo) {


        // For a copy into local storage, a local selection starts one FileCopy per file, while
        // share, FTP and Drive selections each start a single download task for the whole list,
        // using the stored source connection.
        if (App.clipboardData.getOperationType() == ClipboardData.OPERATION_COPY) {

            if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_LOCAL) {

                for (FileData fileDataCurrent : App.clipboardData.getFiles()) {
                    File oldFile = new File(fileDataCurrent.getPath());
                    // For example, a file /sdcard/Docs/a.txt pasted into /sdcard/Docs yields the
                    // same absolute path for source and target, so it is skipped.
                    File newFile = new File(directoryTo, fileDataCurrent.getName());

                    // Skip a file pasted into its own directory.
                    if (oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                        continue;
                    }

                    // A failure on one file is printed, and the loop goes on with the next file.
                    try {
                        FileCopy fileCopy = new FileCopy(activity);
                        fileCopy.execute(oldFile.getAbsolutePath(), newFile.getAbsolutePath());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_SHARE) {
                // auth here is the source share's stored credentials, since the target is local.
                ShareFilesDownload shareFileDownload = new ShareFilesDownload(activity,
                        App.clipboardData.getFiles(), directoryTo, auth);
                shareFileDownload.execute("");

            } else if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_FTP) {
                FtpFilesDownload ftpFileDownload = new FtpFilesDownload(activity,
                        App.clipboardData.getFiles(), directoryTo, ftpClient);
                ftpFileDownload.execute("");

            } else if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_GDRIVE) {
                GDriveFilesDownload gdriveFileDownload = new GDriveFilesDownload(activity,
                        App.clipboardData.getGdriveFiles(), directoryTo, gdrive);
                gdriveFileDownload.execute("");
            }


        } else if (App.clipboardData.getOperationType() == ClipboardData.OPERATION_CUT) {

            // Cut is acted on only here, for local files into a local directory; every other cut
            // combination in these paste methods has no handler and leaves the files in place.
            if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_LOCAL) {

                // For moving we use rename.
                for (FileData fileDataCurrent : App.clipboardData.getFiles()) {
                    File oldFile = new File(fileDataCurrent.getPath());
                    File newFileName = new File(directoryTo, fileDataCurrent.getName());
                    // The moved file keeps its name inside directoryTo.
                    oldFile.renameTo(newFileName);
                }

                // Refresh list after paste.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).loadDataExt(true);

                }

            }

        }
    }

    /**
     * Paste files from clipboard in share directory.
     */
    public void pasteInShare(Activity activity, String directoryTo,
                             NtlmPasswordAuthentication authCurrent) {

        // For a copy into a share, local files are uploaded with the target's authCurrent, while
        // share-to-share copies get the stored source auth first and authCurrent second, so each
        // end can use its own credentials.
        if (App.clipboardData.getOperationType() == ClipboardData.OPERATION_COPY) {

            if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_LOCAL) {

                ShareFilesUpload shareFileUpload = new ShareFilesUpload(activity,
                        App.clipboardData.getFiles(), directoryTo, authCurrent);
                shareFileUpload.execute("");

            } else if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_SHARE) {

                ShareFilesToShare shareFileToShare = new ShareFilesToShare(activity,
                        App.clipboardData.getFiles(), directoryTo, auth, authCurrent);
                shareFileToShare.execute("");

            }

        } else if (App.clipboardData.getOperationType() == ClipboardData.OPERATION_CUT) {

        }
    }

    /**
     * Paste files from clipboard in ftp directory.
     */
    public void pasteInFtp(Activity activity, String directoryTo, FTPClient ftpClient) {

        // For a copy into FTP, local files are uploaded through the target client, while
        // FTP-to-FTP copies get both the stored source client and the target client.
        if (App.clipboardData.getOperationType() == ClipboardData.OPERATION_COPY) {

            if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_LOCAL) {

                // The ftpClient parameter (the target's) shadows the field, which holds the
                // source's client stored by addFtpFiles.
                FtpFilesUpload ftpFileUpload = new FtpFilesUpload(activity,
                        App.clipboardData.getFiles(), directoryTo, ftpClient);
                ftpFileUpload.execute("");

            } else if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_FTP) {

                // Argument order is source client, then target client.
                FtpFilesToFtp ftpFilesToFtp = new FtpFilesToFtp(activity,
                        App.clipboardData.getFiles(), directoryTo, this.ftpClient, ftpClient);
                ftpFilesToFtp.execute("");

            }

        } else if (App.clipboardData.getOperationType() == ClipboardData.OPERATION_CUT) {

        }

    }

    /**
     * Paste files from clipboard in google drive directory.
     */
    public void pasteInGDrive(Activity activity, GDriveListFragment gdriveListFragment,
                              RemoteFile directoryTo, StorageProvider gdrive) {
        // For a copy into Drive, both branches use the gdrive argument for the target and pass
        // gdriveListFragment to the task; the Drive-to-Drive branch sends the stored Drive file
        // list, and the upload branch sends the local list.
        if (App.clipboardData.getOperationType() == ClipboardData.OPERATION_COPY) {

            if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_LOCAL) {

                GDriveFilesUpload gdriveFileUpload = new GDriveFilesUpload(activity, gdriveListFragment,
                        App.clipboardData.getFiles(), directoryTo, gdrive);
                gdriveFileUpload.execute("");

            } else if (App.clipboardData.getObjectType() == ClipboardData.OBJECT_TYPE_GDRIVE) {

                GDriveFilesToGDrive gDriveFilesToGDrive = new GDriveFilesToGDrive(activity, gdriveListFragment,
                        App.clipboardData.getGdriveFiles(), directoryTo, gdrive);
                gDriveFilesToGDrive.execute("");

            }

        } else if (App.clipboardData.getOperationType() == ClipboardData.OPERATION_CUT) {

        }
    }
}
