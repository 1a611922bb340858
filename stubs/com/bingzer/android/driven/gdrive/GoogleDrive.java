/*
 * Stand-in for com.bingzer.android.driven.gdrive.GoogleDrive (the Driven Google Drive client),
 * which no registry here serves and whose server can't be reached. A folder on this machine,
 * ".gdrive" under external storage (made on demand), stands in for the Drive account: its real
 * files and folders are the Drive's. Signed in means the marker file that GoogleDriveActivity
 * writes next to that folder exists.
 */
package com.bingzer.android.driven.gdrive;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bingzer.android.driven.LocalFile;
import com.bingzer.android.driven.RemoteFile;
import com.bingzer.android.driven.StorageProvider;
import com.bingzer.android.driven.contracts.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class GoogleDrive implements StorageProvider {

    /**
     * Name of the marker file, under external storage, that says the user has signed in.
     */
    public static final String ACCOUNT_FILE_NAME = ".gdrive.account";

    private static final String ROOT_NAME = ".gdrive";

    public GoogleDrive() {
    }

    @Override
    public boolean isAuthenticated() {
        return new File(Environment.getExternalStorageDirectory(), ACCOUNT_FILE_NAME).exists();
    }

    @Override
    public RemoteFile get(String name) {
        return get(null, name);
    }

    @Override
    public RemoteFile get(RemoteFile parent, String name) {
        if (!isPlainName(name)) {
            return null;
        }
        File file = new File(toFile(parent), name);
        return file.exists() ? new GoogleDriveFile(file) : null;
    }

    @Override
    public void getAsync(final String path, Task<RemoteFile> task) {
        runAsync(new Callable<RemoteFile>() {
            @Override
            public RemoteFile call() {
                RemoteFile current = null;
                for (String name : path.split("/")) {
                    if (name.length() == 0) {
                        continue;
                    }
                    current = get(current, name);
                    if (current == null) {
                        break;
                    }
                }
                return current;
            }
        }, null, task);
    }

    @Override
    public List<RemoteFile> list(RemoteFile parent) {
        List<RemoteFile> result = new ArrayList<>();
        File[] files = toFile(parent).listFiles();
        if (files != null) {
            for (File file : files) {
                result.add(new GoogleDriveFile(file));
            }
        }
        return result;
    }

    @Override
    public void listAsync(final RemoteFile parent, Task<List<RemoteFile>> task) {
        runAsync(new Callable<List<RemoteFile>>() {
            @Override
            public List<RemoteFile> call() {
                return list(parent);
            }
        }, new ArrayList<RemoteFile>(), task);
    }

    @Override
    public RemoteFile create(RemoteFile parent, String folderName) {
        if (!isPlainName(folderName)) {
            return null;
        }
        File dir = new File(toFile(parent), folderName);
        dir.mkdirs();
        return dir.isDirectory() ? new GoogleDriveFile(dir) : null;
    }

    @Override
    public void createAsync(final RemoteFile parent, final String folderName, Task<RemoteFile> task) {
        runAsync(new Callable<RemoteFile>() {
            @Override
            public RemoteFile call() {
                return create(parent, folderName);
            }
        }, null, task);
    }

    @Override
    public RemoteFile create(RemoteFile parent, LocalFile file) {
        File target = new File(toFile(parent), file.getName());
        try {
            copy(file.getFile(), target);
            return new GoogleDriveFile(target);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean download(RemoteFile remoteFile, LocalFile local) {
        File source = ((GoogleDriveFile) remoteFile).getFile();
        if (source.isDirectory()) {
            return false;
        }
        try {
            copy(source, local.getFile());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The folder that stands in for the Drive's root, made when missing.
     */
    static File getRoot() {
        File root = new File(Environment.getExternalStorageDirectory(), ROOT_NAME);
        root.mkdirs();
        return root;
    }

    private static File toFile(RemoteFile parent) {
        return parent == null ? getRoot() : ((GoogleDriveFile) parent).getFile();
    }

    /**
     * A name of one entry: not empty, no separator, not "." or "..", so that nothing lands
     * outside the folder that stands in for the Drive.
     */
    static boolean isPlainName(String name) {
        return name != null && name.length() > 0 && !name.contains("/")
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Copies the contents of one file over another.
     */
    static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Runs the work on a background thread and hands its result (or the fallback, when it throws
     * or gives null) to the task on the main thread.
     */
    static <T> void runAsync(final Callable<T> work, final T fallback, final Task<T> task) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = work.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final T delivered = result != null ? result : fallback;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task != null) {
                            task.onCompleted(delivered);
                        }
                    }
                });
            }
        }).start();
    }
}
