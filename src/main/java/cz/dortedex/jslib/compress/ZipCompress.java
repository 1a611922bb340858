package cz.dortedex.jslib.compress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cz.dortedex.jslib.files.FileData;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Plain zip packing and unpacking with zip4j (1.3 API), without progress or cancel.
 */
public class ZipCompress {

    /**
     * Writes a new zip at zipPath holding every listed file (a folder goes in with its contents
     * under its own name). An existing file at zipPath is replaced, not added to. With
     * rootFolderInZip null each entry is the bare file name, so unpacking puts the files straight
     * into the target folder; otherwise the entries go under that folder inside the zip. Returns
     * false, and leaves no zip behind, when a file could not be added.
     */
    public static boolean compressZip(ArrayList<FileData> files, String zipPath, String rootFolderInZip) {
        File l_oZip = new File(zipPath);
        if (l_oZip.exists() && !l_oZip.delete()) {
            return false;
        }
        if (l_oZip.getParentFile() != null) {
            l_oZip.getParentFile().mkdirs();
        }
        try {
            ZipFile l_oZipFile = new ZipFile(l_oZip);
            ZipParameters l_oParameters = new ZipParameters();
            l_oParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            l_oParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            if (rootFolderInZip != null && rootFolderInZip.length() > 0) {
                l_oParameters.setRootFolderInZip(rootFolderInZip);
            }
            for (FileData l_oData : files) {
                File l_oFile = new File(l_oData.getPath());
                if (l_oFile.isDirectory()) {
                    l_oZipFile.addFolder(l_oFile, l_oParameters);
                } else {
                    l_oZipFile.addFile(l_oFile, l_oParameters);
                }
            }
            return l_oZip.exists();
        } catch (Exception e) {
            e.printStackTrace();
            l_oZip.delete();
            return false;
        }
    }

    /**
     * Extracts the zip dirWithSlash + zipName into dirWithSlash (the zip's own folder when called
     * as unpackZip(zip.getParent() + "/", zip.getName())). Entries that would land outside that
     * folder ("../x") are skipped. True when the zip was read and every entry was extracted.
     */
    public static boolean unpackZip(String dirWithSlash, String zipName) {
        boolean l_bResult = true;
        try {
            File l_oFolder = new File(dirWithSlash);
            if (!l_oFolder.exists()) {
                l_oFolder.mkdirs();
            }
            ZipFile l_oZipFile = new ZipFile(dirWithSlash + zipName);
            List l_oHeaders = l_oZipFile.getFileHeaders();
            for (Object l_oItem : l_oHeaders) {
                FileHeader l_oHeader = (FileHeader) l_oItem;
                if (isInsideFolder(l_oFolder, l_oHeader.getFileName())) {
                    l_oZipFile.extractFile(l_oHeader, l_oFolder.getAbsolutePath());
                } else {
                    l_bResult = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return l_bResult;
    }

    /**
     * Compares canonical paths, so "..", "." and links in entryName are resolved first.
     */
    private static boolean isInsideFolder(File folder, String entryName) throws IOException {
        String l_sBase = folder.getCanonicalPath();
        String l_sTarget = new File(folder, entryName).getCanonicalPath();
        return l_sTarget.equals(l_sBase)
                || l_sTarget.startsWith(l_sBase.endsWith(File.separator) ? l_sBase : l_sBase + File.separator);
    }

}
