/*
 * Stand-in for com.bingzer.android.driven.LocalFile (the Driven Google Drive client), which no
 * registry here serves: a file on the device that is uploaded from or downloaded to.
 */
package com.bingzer.android.driven;

import java.io.File;

public class LocalFile {

    private final File file;
    private final String mimeType;

    public LocalFile(File file) {
        this(file, null);
    }

    /**
     * The mime type is what the upload would declare; the folder that stands in for the Drive
     * keeps no types.
     */
    public LocalFile(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }
}
