/*
 * Shows the properties of one local file or directory whose path comes in the "param_file" extra:
 * name, parent path, size, modification time, an R/W/E attribute string, and buttons that copy the
 * name or the path to the clipboard. For a directory, loadData starts a worker thread that walks
 * the tree in getDirectoryInfo, adding to shared counters and posting them to the views through
 * updateDirInfo each time it finishes a directory. onPause sets exitThread, which the walk checks
 * before each entry. For a file, the icon is taken from the first app that can view its MIME type.
 */
package cz.dortedex.cofile.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.date.DateOper;

import java.io.File;
import java.util.List;

public class FilePropertyActivity extends AppCompatActivity {

	private ImageView imageViewFile;
	private TextView textViewName;
	private ImageView imageViewCopyName;
	private TextView textViewPath;
	private ImageView imageViewCopyPath;
	private TextView textViewFileSize;
	private TextView textViewDirSize;
	private TextView textViewCntDirs;
	private TextView textViewCntFiles;
	private TextView textViewDate;
	private TextView textViewAttributes;
	
	private LinearLayout linearLayoutDirProperty;
	private LinearLayout linearLayoutFileSize;

	private String currentFile;
	/**
	 * Set once in onPause and never cleared, so a walk stopped by a pause does not restart and the
	 * last numbers posted stay on screen.
	 */
	private Boolean exitThread = false;
	
	/**
	 * Running totals written by the walk thread and read on the UI thread by updateDirInfo;
	 * loadData zeroes them before the walk starts.
	 */
	private int cntAllFiles = 0;
	private int cntAllDir = 0;
	private long filesInDirSize = 0;
	
	Boolean showHiddenFiles = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_property);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        showHiddenFiles = sharedPref.getBoolean("show_hidden_files", false);
        Intent intent = this.getIntent();
		// The extra is required: without it currentFile stays null and new File(currentFile) in
		// loadData throws.
		if (intent.hasExtra("param_file")) {
            currentFile = intent.getStringExtra("param_file");
        }
		initComponents();
		loadData();
	}	
	
    @Override
    protected void onPause() {
    	exitThread = true;
    	super.onPause();
    }

	private void initComponents() {			
		imageViewFile = (ImageView)findViewById(R.id.imageViewFile);
		textViewName = (TextView)findViewById(R.id.textViewName);
		imageViewCopyName = (ImageView)findViewById(R.id.imageViewCopyName);
		textViewPath = (TextView)findViewById(R.id.textViewPath);
		imageViewCopyPath = (ImageView)findViewById(R.id.imageViewCopyPath);
		textViewFileSize = (TextView)findViewById(R.id.textViewFileSize);
		textViewDirSize = (TextView)findViewById(R.id.textViewDirSize);
		textViewCntDirs = (TextView)findViewById(R.id.textViewCntDirs);
		textViewCntFiles = (TextView)findViewById(R.id.textViewCntFiles);
		textViewDate = (TextView)findViewById(R.id.textViewDate);
		textViewAttributes = (TextView)findViewById(R.id.textViewAttributes);
		
		linearLayoutDirProperty = (LinearLayout)findViewById(R.id.linearLayoutDirProperty);
		linearLayoutFileSize = (LinearLayout)findViewById(R.id.linearLayoutFileSize);

		imageViewCopyName.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				File file = new File(currentFile);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			    ClipData clip = ClipData.newPlainText(getString(R.string.app_name), file.getName());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(FilePropertyActivity.this, R.string.file_property_clipboard_copy_name, Toast.LENGTH_SHORT).show();
			}
		});
		imageViewCopyPath.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				File file = new File(currentFile);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			    // getPath is the full path as passed in, name included, while the path view shows
			    // only the folder part; "/sdcard/Download/a.txt" is copied whole.
			    ClipData clip = ClipData.newPlainText(getString(R.string.app_name), file.getPath());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(FilePropertyActivity.this, R.string.file_property_clipboard_copy_path, Toast.LENGTH_SHORT).show();
				
			}
		});						
	}	
	
    /**
     * Counts everything under source, not source itself. Subdirectories are counted and entered
     * only when canWrite is true; files are counted and sized whatever their permissions. A folder
     * holding a.txt of 10 bytes and a writable folder B with files of 5 and 7 bytes ends with 1
     * directory, 3 files and 22 bytes.
     */
    public void getDirectoryInfo(File source) {
        if (!exitThread) {            
	        try {        	
	        	 // nechci lovit null point exception directory by ne adresar meel by byt        	 
	             for (File currentFile : source.listFiles()) {
	             	 if (exitThread) { return; } 
	                 if (currentFile.isDirectory()) {             	                     
	                	 if (currentFile.canWrite()) {
	                         cntAllDir++;
	                         getDirectoryInfo(currentFile);
	                 	 }
	                 } else {
	                	cntAllFiles++;
	                	filesInDirSize += currentFile.length();
	                 }
	             } 
	             // Posted once per finished directory, deepest first, so the numbers grow while
	             // the walk is still running.
	             updateDirInfo();
	         } catch (Exception e) {
	             e.printStackTrace();
	         }
        }
    }
    
    private void updateDirInfo() {
        // Azk tady budu menit komponenty jelikoz to pobezi na jinem
        // vlakne nez hlavni, tak musim jinak chyti vyjimka
        FilePropertyActivity.this.runOnUiThread(new Runnable() {
		   @Override
           public void run() {
        	   // The counters are read when this Runnable runs, so the values shown may already
        	   // include entries counted after the post.
        	   textViewDirSize.setText(""+FileUtilsEx.readableFileSize(filesInDirSize,true));
        	   textViewCntDirs.setText(""+cntAllDir);
        	   textViewCntFiles.setText(""+cntAllFiles);
           }
        });	
    }
	
	private void loadData() {		
		final File file = new File(currentFile);		
		 
		if (file.isDirectory()) {
		   setTitle(R.string.file_property_title_dir);
		   linearLayoutDirProperty.setVisibility(View.VISIBLE);
		   linearLayoutFileSize.setVisibility(View.GONE);
		   // Counters and views are reset before the thread starts, so the walk begins from zero.
		   cntAllFiles = 0;
		   cntAllDir = 0;
		   filesInDirSize = 0;
		   textViewDirSize.setText("");
    	   textViewCntDirs.setText("");	
           textViewCntFiles.setText("");      	   
    	   Runnable runnable = new Runnable() {
   			@Override
   			public void run() {
   				getDirectoryInfo(file);
   			} 
   	      };
		   new Thread(runnable).start(); 
		} else {
		   linearLayoutDirProperty.setVisibility(View.GONE);
		   linearLayoutFileSize.setVisibility(View.VISIBLE);
		}	
		
		// Letters are appended in a fixed order: a readable, writable, non-executable file shows
		// "RW", and a file with none of the three shows an empty string.
		String attr = "";
		if (file.canRead())	attr += "R";
		if (file.canWrite()) attr += "W";
		if (file.canExecute()) attr += "E";
			 			
		textViewName.setText(file.getName());
		// Cesta bez jmena na konci
		String absolutePath = file.getAbsolutePath();
		// Cuts the name off the end of the absolute path and keeps the trailing separator:
		// "/sdcard/Download/a.txt" with name "a.txt" shows "/sdcard/Download/".
		textViewPath.setText(absolutePath.substring(0, absolutePath.length() - file.getName().length()));
		textViewFileSize.setText(FileUtilsEx.readableFileSize(file.length(),false));
	    textViewDate.setText(DateOper.reformatDateTime(file.lastModified(), "dd.MM.yyyy HH:mm:ss"));	    
		textViewAttributes.setText(attr);
				
		try {
			if (file.isDirectory()) {
			   imageViewFile.setImageResource(R.drawable.ic_folder_big);
			} else {
				String extension = FileUtilsEx.extensionFromName(file.getName());
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						
				Intent intent= new Intent(android.content.Intent.ACTION_VIEW);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				// Asks which activities could open the file through a view intent for its MIME
				// type; only the query is made, no activity is started.
				List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);				
						
				// The loop stops after the first match, so only that app's icon is used, scaled to
				// 52 by 52 pixels; with no match the layout's image stays. Any failure, such as an
				// icon that is not a BitmapDrawable, is printed by the catch and also leaves the
				// image unchanged.
				for (ResolveInfo match : matches) {
				   Drawable appIcon = match.loadIcon(getPackageManager());
				   Bitmap appBitmap = ((BitmapDrawable)appIcon).getBitmap();
		           Bitmap bitmapResized = Bitmap.createScaledBitmap(appBitmap, 52, 52, false);		           
		           imageViewFile.setImageBitmap(bitmapResized);						
				   break;
				}				
			}					
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
