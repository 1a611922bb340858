/*
 * Stand-in for com.bingzer.android.driven.RemoteFile (the Driven Google Drive client), which no
 * registry here serves: a file or folder in the Drive. The stand-in's only kind is
 * gdrive.GoogleDriveFile.
 */
package com.bingzer.android.driven;

import com.bingzer.android.driven.contracts.Task;

public interface RemoteFile {

    String getName();

    boolean isDirectory();

    /**
     * Deletes the file, or the folder with its contents. True when it is gone.
     */
    boolean delete();

    void deleteAsync(Task<Boolean> task);

    /**
     * Renames within the same folder. False when the name is taken or not a plain name.
     */
    void renameAsync(String newName, Task<Boolean> task);

    /**
     * Writes the file's contents to local.getFile(). False for a folder or on an error.
     */
    void downloadAsync(LocalFile local, Task<Boolean> task);
}
