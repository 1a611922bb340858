/*
 * Decodes image files into downscaled Bitmaps and keeps them in a path-keyed cache. getImage first
 * checks the cache, then tests the extension and the file length, picks a sample size from the
 * file size, decodes and stores the result. The cache is static, so it is shared by all instances.
 * Each constructor call replaces it with an empty map.
 */
package cz.dortedex.jslib.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageThum {

	private static HashMap<String, Bitmap> mCacheMap = null;
	
	private int mHeight = 0;
	private int mWidth = 0;
	
	/**
	 * Creating any instance empties the cache that earlier instances also use.
	 */
	public ImageThum(int width, int height) {
		this.mHeight = height;
		this.mWidth = width;
		
		mCacheMap = new HashMap<String, Bitmap>();
	}

	public Bitmap isBitmapCached( String name ) {
		Bitmap retVal = mCacheMap.get( name );
		return retVal;
	}
	
	public boolean isImageFile( String file ) {
		// Takes the text after the last dot. If the path has no dot, the whole string is compared,
		// so it passes only if the entire name equals one of the extensions.
		String ext = file.substring(file.lastIndexOf(".") + 1);
		
		if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("tif")) {
			return true;
		}
		return false;
	}
	
	public Bitmap getImage(String path) {
		Bitmap bmpRet = isBitmapCached(path);
		
		if (bmpRet == null) {
			
			File file = null;
			long sizeKb = 0;
			SoftReference<Bitmap> mThumb = null;
			
			try {
				if (!isImageFile(path))return null;
				
				file = new File( path );
				sizeKb = file.length() / 1024;
				// An empty or missing file has length 0, so it returns null before any decoding.
				if ( file.length() == 0 ) return null;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.outWidth = mWidth;
				options.outHeight = mHeight;
				
				// Larger files are sampled harder: 6000 KB uses 64, 2000 KB uses 32, and exactly
				// 1000 KB or less uses 4. The three branches cover every size, so mThumb is always
				// set before the put.
				if ( sizeKb >= 5000 ) {
					options.inSampleSize = 64;
					mThumb = new SoftReference<Bitmap>( BitmapFactory.decodeFile( file.getPath(), options ) );
				} else if ( sizeKb > 1000 && sizeKb < 5000  ) {
					options.inSampleSize = 32;
					mThumb = new SoftReference<Bitmap>( BitmapFactory.decodeFile( file.getPath(), options ) );
				} else if ( sizeKb <= 1000 ) {						
					options.inSampleSize = 4;
					mThumb = new SoftReference<Bitmap>( BitmapFactory.decodeFile( file.getPath(), options ) );
				}
				
				// A failed decode yields null, and that null is stored under the path.
				mCacheMap.put( file.getPath(), mThumb.get() );
			} catch (Exception e) {
				return bmpRet;
			} catch (OutOfMemoryError ee) {
				Log.i("Delete", "---------------------------------");
				mCacheMap.clear();
				ee.printStackTrace();
			} catch (Error ee) {
				Log.i("Delete", "---------------------------------");
				mCacheMap.clear();
				ee.printStackTrace();
			}
			
			if ( mThumb == null ) bmpRet = null;
			else bmpRet = mThumb.get();
		}
		return bmpRet;
	}
	
}
