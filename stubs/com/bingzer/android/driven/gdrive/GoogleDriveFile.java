/*
 * Stand-in for com.bingzer.android.driven.gdrive.GoogleDriveFile (the Driven Google Drive client),
 * which no registry here serves: one real file or folder inside the folder that GoogleDrive uses
 * as the Drive account. Its model is filled from the real file.
 */
package com.bingzer.android.driven.gdrive;

import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.contracts.Task;
import com.google.api.client.util.DateTime;

import java.io.File;
import java.util.concurrent.Callable;

public class GoogleDriveFile implements RemoteFile {

    /**
     * Changes on rename, which runs in the background.
     */
    private volatile File file;

    GoogleDriveFile(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    /**
     * The Drive model of the file: title, created date (the file's last modified time) and, for
     * a file, its size in bytes.
     */
    public com.google.api.services.drive.model.File getModel() {
        File current = file;
        com.google.api.services.drive.model.File model = new com.google.api.services.drive.model.File();
        model.setTitle(current.getName());
        model.setCreatedDate(new DateTime(current.lastModified()));
        if (!current.isDirectory()) {
            model.setFileSize(current.length());
        }
        return model;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean delete() {
        deleteTree(file);
        return !file.exists();
    }

    @Override
    public void deleteAsync(Task<Boolean> task) {
        GoogleDrive.runAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return delete();
            }
        }, false, task);
    }

    @Override
    public void renameAsync(final String newName, Task<Boolean> task) {
        GoogleDrive.runAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!GoogleDrive.isPlainName(newName)) {
                    return false;
                }
                File target = new File(file.getParentFile(), newName);
                if (target.exists() || !file.renameTo(target)) {
                    return false;
                }
                file = target;
                return true;
            }
        }, false, task);
    }

    @Override
    public void downloadAsync(final LocalFile local, Task<Boolean> task) {
        GoogleDrive.runAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new GoogleDrive().download(GoogleDriveFile.this, local);
            }
        }, false, task);
    }

    /**
     * Deletes a file, or a folder after its contents.
     */
    private static void deleteTree(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        target.delete();
    }
}
