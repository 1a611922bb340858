/*
 * Supplies the rows of one widget's file list. On each data-set change it reads the folder stored
 * for its widget ID under the "currentDir" key and lists that folder through WidgetFillDir. It
 * then builds one row per entry: folder rows show a folder icon, entry count and date, and file
 * rows show date, readable size and, where possible, the icon of the first app that can view the
 * file. Every row carries a fill-in intent with its path and widget ID, which the provider's click
 * template turns into a broadcast.
 */
package cz.dortedex.cofile.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListDataProvider implements RemoteViewsService.RemoteViewsFactory {

	Context context = null;
	/**
	 * Widget ID taken from the binding intent, or INVALID_APPWIDGET_ID when the extra is absent;
	 * it selects which stored folder this factory shows.
	 */
	int appWidgetId;
	/**
	 * Filled only by loadData, so getCount and getViewAt depend on onDataSetChanged having run
	 * first.
	 */
	ArrayList<FileData> fileDataList;

	public FileListDataProvider(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		// The system calls this after the provider calls notifyAppWidgetViewDataChanged for a new
		// folder; the whole list is rebuilt each time.
		loadData();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return fileDataList.size();
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, and because hasStableIds is false the host does not keep
		// IDs across reloads.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	private void loadData(){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		// The key is shared with WidgetFileListProvider, which writes it on folder clicks and
		// removes it with the widget; Const.DIRECTORY_ROOT applies before any click.
		File currentDir = new File(preference.getString("currentDir" + appWidgetId, Const.DIRECTORY_ROOT));
		WidgetFillDir widgetFillDir = new WidgetFillDir(currentDir);
		fileDataList = widgetFillDir.loadData();
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_file_list_item_row);
		FileData fileData =  fileDataList.get(position);

		if (fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT){	
			// type 0 entries keep the plain row
		}
		else if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER){
			remoteViews.setTextViewText(R.id.textViewName, fileData.getName());
			remoteViews.setImageViewResource(R.id.imageViewFile, R.drawable.ic_folder_big);
			remoteViews.setTextViewText(R.id.textViewFilesCnt, "" + fileData.getSubObjectCount());
			remoteViews.setTextViewText(R.id.textViewDate, DateOper.reformatDateTime(fileData.getCreated(), "dd.MM.yyyy HH:mm:ss"));
			// The host reuses row views, so size visibility is set in both branches to undo what a
			// previous folder or file row left behind.
			remoteViews.setViewVisibility(R.id.textViewSize, View.GONE);
		}
		else{
			remoteViews.setTextViewText(R.id.textViewName, fileData.getName());
			remoteViews.setTextViewText(R.id.textViewFilesCnt, "");
			remoteViews.setTextViewText(R.id.textViewDate, DateOper.reformatDateTime(fileData.getCreated(), "dd.MM.yyyy HH:mm:ss"));
			remoteViews.setTextViewText(R.id.textViewSize, FileUtilsEx.readableFileSize(fileData.getSize(), false));
			remoteViews.setImageViewResource(R.id.imageViewFile, R.drawable.ic_file_big);
			remoteViews.setViewVisibility(R.id.textViewSize, View.VISIBLE);
			
			// Stays false when no activity resolves the file or any step below throws, which
			// selects the fallback after the try.
			Boolean setIcon = false;
			try {
                    File file = new File(fileData.getPath());

					String extension = FileUtilsEx.extensionFromName(file.getName());
                    // Null for an unknown extension, in which case the intent carries the URI with
                    // no type.
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(file), mime);
                    
            		// Flags 0, so matching activities count even without the default category; the
            		// list order decides which icon is used.
            		List<ResolveInfo> resList = context.getPackageManager().queryIntentActivities(intent, 0);
                  
            		// icon of the first matching application
            		for (ResolveInfo resInfo : resList) {
            			 	Bitmap tmpbmp = null;
            			 	Bitmap bmp = null;
            			 	Drawable dr = resInfo.loadIcon(context.getPackageManager());
            		    	
            		    	// A non-bitmap icon makes this cast throw; the catch then leaves
            		    	// setIcon false and the generic icon stays in place.
            		    	tmpbmp = ((BitmapDrawable)dr).getBitmap();
            		    	// Every app icon is shown at a fixed 52x52 pixels, scaled without
            		    	// filtering.
            		    	bmp = Bitmap.createScaledBitmap(tmpbmp, 52, 52, false);

            		    	remoteViews.setImageViewBitmap(R.id.imageViewFile, bmp);
            		    	setIcon = true;
            		    	break;
            		}
			}		
			catch (Exception ex) {
				ex.printStackTrace();
	        }
			
			if (!setIcon){
				remoteViews.setImageViewResource(R.id.imageViewFile, R.drawable.ic_file_big);
				// The files-count field, left empty for files above, is reused to show the file's
				// extension text.
				remoteViews.setTextViewText(R.id.textViewFilesCnt, FileUtils.extensionFromName(fileData.getName()));
			}
		}
		
		 // The extras of this fill-in intent are merged into the list's click template, a
		 // broadcast to WidgetFileListProvider, whose onReceive reads the path and widget ID back
		 // out for both folders and files.
		 Intent intent = new Intent();
	     intent.setAction(WidgetFileListProvider.ACTION_ROW_CLICK);
	     intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	     Bundle b = new Bundle();
	     b.putString(WidgetFileListProvider.PARAM_DIRECTORY, fileData.getPath());
	     intent.putExtras(b);
    
		remoteViews.setOnClickFillInIntent(R.id.relativeLayoutItemRow, intent);
		return remoteViews;
	}
}
