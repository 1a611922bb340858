package cz.dortedex.cofile.webserver;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Zips a folder (or a file) for the web server's download of a folder.
 */
public class HTTPZip {

    /**
     * Writes sourceDir into a new zip at zipPath, the folder's own name as the top folder in the
     * archive. An existing zipPath is deleted first, since zip4j would add to it.
     *
     * @return true when the zip was written
     */
    public boolean zipFileAtPath(String sourceDir, String zipPath) {
        File sourceFile = new File(sourceDir);
        File zip = new File(zipPath);
        try {
            if (!sourceFile.exists()) {
                return false;
            }
            if (zip.exists() && !zip.delete()) {
                return false;
            }
            if (zip.getParentFile() != null) {
                zip.getParentFile().mkdirs();
            }

            ZipFile zipFile = new ZipFile(zip);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);

            if (sourceFile.isDirectory()) {
                // adds the folder with its sub folders, under the folder's own name
                zipFile.addFolder(sourceFile, parameters);
            } else {
                zipFile.addFile(sourceFile, parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return zip.exists();
    }
}
