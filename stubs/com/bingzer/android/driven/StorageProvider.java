/*
 * Stand-in for com.bingzer.android.driven.StorageProvider (the Driven Google Drive client), which
 * no registry here serves: the calls the app makes on a Drive account. A null parent is the root.
 * The Async calls run in the background and call the Task on the main thread, never with a null
 * list or a null Boolean.
 */
package com.bingzer.android.driven;

import com.bingzer.android.driven.contracts.Task;

import java.util.List;

public interface StorageProvider {

    /**
     * True once the user has signed in.
     */
    boolean isAuthenticated();

    /**
     * A child of the root by name, or null.
     */
    RemoteFile get(String name);

    /**
     * A child of parent by name, or null.
     */
    RemoteFile get(RemoteFile parent, String name);

    /**
     * The file or folder at a slash path from the root, or null (the root itself, "/", is null).
     */
    void getAsync(String path, Task<RemoteFile> task);

    /**
     * The children of parent; empty, never null.
     */
    List<RemoteFile> list(RemoteFile parent);

    void listAsync(RemoteFile parent, Task<List<RemoteFile>> task);

    /**
     * Makes a folder in parent (or gives the one already there). Null on failure.
     */
    RemoteFile create(RemoteFile parent, String folderName);

    void createAsync(RemoteFile parent, String folderName, Task<RemoteFile> task);

    /**
     * Uploads the local file into parent under its own name. Null on failure.
     */
    RemoteFile create(RemoteFile parent, LocalFile file);

    /**
     * Writes the remote file's contents to local.getFile(). False for a folder or on an error.
     */
    boolean download(RemoteFile remoteFile, LocalFile local);
}
