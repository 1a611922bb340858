package cz.dortedex.cofile.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiscUtils {

	/**
	 * Get size of data of main external storage 
	 * @return long
	 */
	public static long getInternalDiscStorageSpace(){

		// Both factors are cast to long before multiplying so large volumes don't overflow int:
		// 1,000,000 blocks × 4096 bytes = 4,096,000,000, above int's 2,147,483,647.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		@SuppressWarnings("deprecation")
		long bytesTotal = (long)stat.getBlockCount() * stat.getBlockSize();
		return bytesTotal;
	}
	
	/**
	 * Get size of free space of main external storage 
	 * @return long
	 */
	public static long getInternalDiscFreeSpace(){
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		@SuppressWarnings("deprecation")
		long bytesFree = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		return bytesFree;
	}
	
	/**
	 * Get size of used space of main external storage 
	 * @return long
	 */
	public static long getInternalDiscUsedSpace(){
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		@SuppressWarnings("deprecation")
		long bytesTotal = (long)stat.getBlockCount() * stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long bytesFree = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		// Used space is total blocks minus blocks available to the app, both in bytes.
		return bytesTotal - bytesFree;
	}
	
	
	/**
	 * Get storage size
	 * @param absoluteFilePath path of checked disc
	 * @return long
	 */
	public static long getStorageSpace(String absoluteFilePath){
		StatFs stat = new StatFs(absoluteFilePath);
		@SuppressWarnings("deprecation")
		long bytesTotal = (long)stat.getBlockCount() * stat.getBlockSize();
		return bytesTotal;
	}
	
	/**
	 * Get free space of storage
	 * @param absoluteFilePath path of checked disc
	 * @return long
	 */
	public static long getFreeSpace(String absoluteFilePath){
		StatFs stat = new StatFs(absoluteFilePath);
		@SuppressWarnings("deprecation")
		long bytesFree = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		return bytesFree;
	}

	/**
	 * Get used space of storage
	 * @param absoluteFilePath path of checked disc
	 * @return long
	 */
	public static long getUsedSpace(String absoluteFilePath){
		StatFs stat = new StatFs(absoluteFilePath);
		@SuppressWarnings("deprecation")
		long bytesTotal = (long)stat.getBlockCount() * stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long bytesFree = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		return bytesTotal - bytesFree;
	}
	
	
	/**
	 * Get list of sdcard paths  
	 * @param context
     * @param includePrimaryExternalStorage
	 * @return
	 */
	public static List<String> getSdCardPaths(final Context context, final boolean includePrimaryExternalStorage) {
	    // Index 0 is the primary external storage; later entries are secondary volumes and may be
	    // null when a volume is not available.
	    final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
	    if (externalCacheDirs == null || externalCacheDirs.length == 0)
	        return null;
	    
	    // With a single volume, it is reported only if mounted, and only if not emulated unless
	    // the caller asked for primary storage.
	    if (externalCacheDirs.length == 1) {
	        if (externalCacheDirs[0] == null)
	            return null;
	        final String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
	        if (!Environment.MEDIA_MOUNTED.equals(storageState))
	            return null;
            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated())
                return null;
	    }
	    final List<String> result = new ArrayList<>();
	    // A lone volume is added even when includePrimaryExternalStorage is false, provided the
	    // checks above let it through.
	    if (includePrimaryExternalStorage || externalCacheDirs.length == 1)
	        result.add(DiscUtils.getRootOfInnerSdCardFolder(externalCacheDirs[0]));
	    for (int i = 1; i < externalCacheDirs.length; ++i) {
	        final File file = externalCacheDirs[i];
	        if (file == null)
	            continue;
	        final String storageState = EnvironmentCompat.getStorageState(file);
	        if (Environment.MEDIA_MOUNTED.equals(storageState))
	            result.add(DiscUtils.getRootOfInnerSdCardFolder(externalCacheDirs[i]));
	    }
	    // Callers get null, never an empty list, when nothing qualifies.
	    if (result.isEmpty())
	        return null;
	    return result;
	}
	
	/**
	 * Get root of card
	 * @param file
	 * @return
	 */
	private static String getRootOfInnerSdCardFolder(File file) {
	    // Climbs from the app's cache folder while the parent reports the same total space, so the
	    // result is the highest folder on the same volume.
	    if (file == null)
	        return null;
	    final long totalSpace = file.getTotalSpace();
	    while (true) {
	        final File parentFile = file.getParentFile();
	        // Stops at the filesystem root or at the first parent whose total space differs.
	        if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
	            return file.getAbsolutePath();
	        file = parentFile;
	    }
	}


	/**
	 * Recursive: files add their length and directories add the sum of their contents.
	 */
	public static long getFolderSize(File dir) {
	     long size = 0;
	     if (dir.isDirectory()) {
	         File[] files = dir.listFiles();
	         // null for a folder that can't be read: it adds nothing
	         if (files != null) {
	             for (File file : files) {
	                 size += getFolderSize(file);
	             }
	         }
	     } else  {
	         size += dir.length();
	     }
	     return size;
	}


	/**
	 * Counts only direct entries, not the contents of subfolders.
	 */
	public static int getFolderObjectCnt(File dir) {
	     File[] files = dir.listFiles();
	     return files == null ? 0 : files.length;
	}
	
}
