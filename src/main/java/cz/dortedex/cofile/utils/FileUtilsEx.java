/*
 * Opens a file with an in-app screen or an outside app, chosen by its lowercased name. The name is
 * checked against groups of Const extension constants in a fixed order, and the first group that
 * matches sends the path to GalleryActivity, SqliteManagerActivityTab, MainActivity or
 * TextViewerActivity. Any other file goes to a system ACTION_VIEW intent, retried as text/plain if
 * that throws. A toast is shown when no app accepts it.
 */
package cz.dortedex.cofile.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.GalleryActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;
import cz.dortedex.cofile.activity.sqlite.SqliteManagerActivityTab;
import cz.dortedex.jslib.files.FileUtils;

import java.io.File;
import java.util.Locale;

public class FileUtilsEx extends FileUtils{

	/**
	 * Open file with associated application
	 * @param ctx
	 * @param fileToOpen
	 */
	public static void openFileEx(Context ctx, File fileToOpen, Boolean newTask, int sortBy, Boolean sortAsc ) {
		// Lowercased so the checks ignore case, e.g. "PHOTO.JPG" matches as "photo.jpg".
		String fileName = fileToOpen.getName().toLowerCase(Locale.getDefault());
		String filePath = fileToOpen.getAbsolutePath();
		
		// Only the first outside-app intent uses this decoded copy, e.g. "/a/my%20doc.pdf" becomes
		// "/a/my doc.pdf". The in-app screens get filePath unchanged.
		File file = new File(filePath.replace("%20", " "));

		if (fileName.endsWith(Const.FILE_JPG_EXT) 
				|| fileName.endsWith(Const.FILE_PNG_EXT) 
				|| fileName.endsWith(Const.FILE_SVG_EXT)) {
			
			Intent intent = new Intent(ctx, GalleryActivity.class);
			intent.putExtra("param_file", filePath);
			intent.putExtra("sort_by", sortBy);
			intent.putExtra("sort_type", sortAsc);

			if(newTask){
				// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen. setFlags
				// replaces any flags already set.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}			
			ctx.startActivity(intent);
		}			
		else
		if (fileName.endsWith(Const.FILE_DB_EXT)
				|| fileName.endsWith(Const.FILE_SQLITEDB_EXT)
				|| fileName.endsWith(Const.FILE_SQLITE_EXT)) {
			
			Intent intent = new Intent(ctx, SqliteManagerActivityTab.class);
			intent.putExtra("param_file", filePath);

			if(newTask){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}			
			ctx.startActivity(intent);
		}			
		else

		if (fileName.endsWith(Const.FILE_ZIP_EXT)) {
			
			Intent intent = new Intent(ctx, MainActivity.class);
			intent.putExtra("param_file", filePath);

			if(newTask){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}			
			ctx.startActivity(intent);
			
		} else
		if (fileName.endsWith(Const.FILE_TXT_EXT)
			|| fileName.endsWith(Const.FILE_XML_EXT)
			|| fileName.endsWith(Const.FILE_CSS_EXT)
			|| fileName.endsWith(Const.FILE_HTML_EXT)
			|| fileName.endsWith(Const.FILE_LOG_EXT)
				)
					
		{
			
			Intent intent = new Intent(ctx, TextViewerActivity.class);
			intent.putExtra("param_file", filePath);

			if(newTask){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}			
			ctx.startActivity(intent);
			
		} else {
			try {
		        Intent i = new Intent();
		        i.setAction(Intent.ACTION_VIEW);

		        String url = Uri.fromFile(file).toString();
		        String target_extension = MimeTypeMap.getFileExtensionFromUrl(url);
		        // Returns null for an extension the map does not know, so the intent then carries
		        // no type.
		        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(target_extension);
		        i.setDataAndType(Uri.fromFile(file), mimeType);

				if(newTask){
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}			
		        ctx.startActivity(i);
			} catch (Exception e) {
				// Reached on any exception from the first attempt. This retry uses fileToOpen, so
				// "%20" is not decoded here.
				try {
			        Intent i = new Intent();
			        i.setAction(Intent.ACTION_VIEW);
			        i.setDataAndType(Uri.fromFile(fileToOpen), "text/plain");
					if(newTask){
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}			
			        ctx.startActivity(i);
				} catch (ActivityNotFoundException er) {
					// Shown only for ActivityNotFoundException; any other exception from the retry
					// propagates to the caller.
					Toast t = Toast.makeText(ctx, ctx.getString(R.string.common_no_file_associate), Toast.LENGTH_SHORT);
					t.show();			
				}
			}
		}
	}
	
}
