/*
 * Shows one category of files (images, video, music, APK or documents) as a list or grid, loading
 * the entries through a FillLibraryThread built with this fragment and the chosen type.
 * setDataToList swaps in a new LibraryAdapter on the UI thread, and every click, popup and
 * multi-select action reads its items from that shared field. Tapping an entry routes it by file
 * extension to an in-app viewer, to the host activity or to an external app. Long press starts a
 * contextual action bar that sends the selection to the app-wide clipboard, compresses it or
 * deletes it after confirmation. Finished viewers and file operations call loadData again to
 * refresh the list.
 */
package cz.dortedex.cofile.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dortedex.cofile.App;
import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.activity.FilePropertyActivity;
import cz.dortedex.cofile.activity.GalleryActivity;
import cz.dortedex.cofile.activity.MainActivity;
import cz.dortedex.cofile.activity.TextViewerActivity;
import cz.dortedex.cofile.activity.sqlite.SqliteManagerActivityTab;
import cz.dortedex.cofile.adapters.LibraryAdapter;
import cz.dortedex.cofile.files.ClipboardData;
import cz.dortedex.cofile.files.ExtractRARArchive;
import cz.dortedex.cofile.files.FileCompress;
import cz.dortedex.cofile.files.FileDelete;
import cz.dortedex.cofile.files.FillLibraryThread;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class LibraryListFragment extends Fragment implements DirInterface {
	
	/**
	 * Category codes kept in currentType and handed to FillLibraryThread on every load, where they
	 * select which files are gathered.
	 */
	public static final int LIB_TYPE_IMAGES = 1;
	public static final int LIB_TYPE_VIDEO = 2;
	public static final int LIB_TYPE_MUSIC = 3;
	public static final int LIB_TYPE_APK = 4;
	public static final int LIB_TYPE_DOC = 5;

	
	/**
	 * Request code for viewers started from openFile; onActivityResult reloads the list whenever
	 * it comes back.
	 */
	private static final int RESULT_RELOAD		= 2000;				// Result - new file dir list 
	
	/**
	 * Root of the inflated layout; initComponents looks up the list, grid and empty-state views
	 * inside it.
	 */
	private View mainView						= null;
	private TextView textViewDataFound;
	private ListView listViewDir;
	private GridView gridViewDir;
	/**
	 * Rebuilt on every setDataToList call, so positions from item and selection callbacks index
	 * the most recently delivered list.
	 */
	private LibraryAdapter libraryAdapter;
	/**
	 * Most recent loader; loadData reads its directory-size flag and lists before replacing it
	 * with a new one.
	 */
	private FillLibraryThread fillLibraryThread;
	private SharedPreferences preference;
	
	/**
	 * Read only when a load starts, so setType has to be called before onCreateView for the first
	 * load to use it.
	 */
	private int currentType = 	LIB_TYPE_IMAGES;
	
	/**
	 * Set fragment type images, music, video, apk
	 * @param currentType
	 */
	public void setType(int currentType){
		this.currentType = currentType;
	}
	
	public int getType(){
		return currentType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Preferences are read before the first load, because loadData writes "currentDir" and
		// setDataToList reads "main_show_list".
		preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mainView = inflater.inflate(R.layout.fragment_dir_list, container, false);
		
		// Views must be looked up before loadData runs, since setDataToList writes to
		// textViewDataFound, listViewDir and gridViewDir.
		initComponents();
		processBundle();
		initInstance(savedInstanceState);
		
		// First load: stores null as "currentDir", skips directory sizes and asks the loader for a
		// full reload.
		loadData(null, false, true);

		return mainView;
	}

	/**
	 * Empty hook, called after the views exist and before the first load.
	 */
	public void processBundle(){
	}

	/**
	 * Empty hook that receives the saved state before the first load; nothing is restored here.
	 */
	public void initInstance(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The result code is not checked, so a viewer closed with back or cancel still causes a
		// full reload.
		switch (requestCode) {
		case RESULT_RELOAD:				
			loadData(null, false, true);
			break;
		}
	}
	
	private void initComponents(){
		textViewDataFound = (TextView)mainView.findViewById(R.id.textViewDataFound);
		listViewDir = (ListView)mainView.findViewById(R.id.listViewDir);
		gridViewDir = (GridView)mainView.findViewById(R.id.gridViewDir);
				
		initListView();
	}
	
	private void initListView(){
		
		// Modal multi-choice: a long press starts the contextual action bar handled by the
		// listeners set below.
		listViewDir.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		gridViewDir.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

		listViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Collapses the host's expander, when it is open, before the file is opened; this
				// works only when the host is MainActivity.
				if(getActivity() instanceof MainActivity){
					if(((MainActivity)getActivity()).isExpanderOpen()){
						((MainActivity)getActivity()).setExpanderVisibility(false);
					}
				}
				// Directories are not filtered out here, so openFile receives whatever entry sits
				// at this position.
				FileData fileData = libraryAdapter.getItem(position);
				// open file
				openFile(fileData);
			}
		});
		
		gridViewDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(getActivity() instanceof MainActivity){
					if(((MainActivity)getActivity()).isExpanderOpen()){
						((MainActivity)getActivity()).setExpanderVisibility(false);
					}
				}
				FileData fileData = libraryAdapter.getItem(position);			
				// open file
				openFile(fileData);
			}
		});
		
		// ListView Listener
		listViewDir.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			// Number of checked items as counted by the adapter; it drives the action bar title.
			private int nr = 0;

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False means the menu built in onCreateActionMode is left unchanged.
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				libraryAdapter.clearSelection();
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Starts counting again for each new action mode.
				nr = 0;
				// All four actions go to the overflow menu and are never shown as icons.
				menu.add(0, R.id.action_copy, 0, R.string.action_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, R.id.action_cut, 0, R.string.action_cut).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, R.id.action_compress, 0, R.string.action_compress).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, R.id.action_delete, 0, R.string.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				return true;
			}

			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
				// Read before clearSelection below; the delete case reads this same set again
				// later, inside the dialog callback.
				final Set<FileData> fileDataSet = libraryAdapter.getCurrentCheckedPosition();
				nr = 0;
				
				// Do not forget to clear selection
				libraryAdapter.clearSelection();
				
				if(getActivity() instanceof MainActivity){
					if(((MainActivity)getActivity()).isExpanderOpen()){
						((MainActivity)getActivity()).setExpanderVisibility(false);
					}
				}
				
				switch (item.getItemId()) {
					case R.id.action_copy:
					{
						// Copies the set into a list because addLocalFiles takes an ArrayList.
						ArrayList<FileData> listFiles = new ArrayList<FileData>();
						for (FileData fileDataCurrent : fileDataSet) {
						    
							listFiles.add(fileDataCurrent);
						}
						
						// The clipboard lives on App, so a paste can happen elsewhere; only a
						// MainActivity host gets its paste menu switched on.
						App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_COPY);
						if(getActivity() instanceof MainActivity){
							((MainActivity)getActivity()).updateMenuPaste(true);
						}
						break;
					}
					
					case R.id.action_cut:
					{
						ArrayList<FileData> listFiles = new ArrayList<FileData>();
						for (FileData fileDataCurrent : fileDataSet) {
						    
							listFiles.add(fileDataCurrent);
						}
						
						App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_CUT);
						if(getActivity() instanceof MainActivity){
							((MainActivity)getActivity()).updateMenuPaste(true);
						}
						break;
					}
					
					case R.id.action_compress:
					{
						
						// Hands the whole selection to the multi-file compressFile, which names
						// the archive after the first entry.
						ArrayList<FileData> listDir = new ArrayList<FileData>();
						for (FileData fileDataCurrent : fileDataSet) {
						    
							listDir.add(fileDataCurrent);
						}
						// compress files/directory
						compressFile(listDir);
						
						break;
					}
					
					case R.id.action_delete:
					{
						
						// confirm dialog
						new AlertDialog.Builder(getActivity())
							.setTitle(R.string.app_name)
							.setMessage(R.string.confirm_multi_delete)
							.setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {

					            	ArrayList<FileData> listFiles = new ArrayList<FileData>();
					            	for (FileData fileDataCurrent : fileDataSet) {
					            	    
					            		listFiles.add(fileDataCurrent);
					            	}
					            	
					            	// Only the last entry asks for a reload, so a directory delete
					            	// task reloads once per batch; e.g. with three entries i=0 and
					            	// i=1 pass false and i=2 passes true. Plain files still reload
					            	// on each delete inside deleteFile.
					            	for(int i = 0; i < listFiles.size(); i++){
					            		FileData fileDataCurrent = listFiles.get(i);
					            		// delete file
										if((i+1) == listFiles.size()){
											// reload after 
											deleteFile(fileDataCurrent, true);
										}else{
											deleteFile(fileDataCurrent, false);
										}
					            	} 	
					            	
					            }
					        })
					        .setNegativeButton(R.string.default_buttons_no, null)
					        .show();
												
											
						break;
					}
				} // end switch context menu

				// Close CAB
				mode.finish();
				// The action mode is finished as soon as the dialog is shown, without waiting for
				// the answer.
				libraryAdapter.clearSelection();
				return false;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                FileData fileData = libraryAdapter.getItem(position);
				// updateSelection returns the total checked count after applying this change, not
				// a delta.
				nr = libraryAdapter.updateSelection(fileData, checked);
				// Set the CAB title according to total checked items
				mode.setTitle(getString(R.string.panel_bar_selected, nr));
				
				// If none left return
				if(nr == 0){
					// Close CAB
					mode.finish();
					// Unchecking the last item closes the action bar, so the mode never stays open
					// with zero items.
					libraryAdapter.clearSelection();
				}
			}
		});
		
		// GridView LongClick
		gridViewDir.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			private int nr = 0;
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				libraryAdapter.clearSelection();
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				nr = 0;
				menu.add(0, R.id.action_copy, 0, R.string.action_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, R.id.action_cut, 0, R.string.action_cut).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, R.id.action_compress, 0, R.string.action_compress).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, R.id.action_delete, 0, R.string.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				return true;
			}

			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
				// As in the list listener, the delete dialog reads this set only later, when Yes
				// is pressed.
				final Set<FileData> fileDataSet = libraryAdapter.getCurrentCheckedPosition();
				
				nr = 0;
				
				// Do not forget to clear selection
				libraryAdapter.clearSelection();

				if(getActivity() instanceof MainActivity){
					if(((MainActivity)getActivity()).isExpanderOpen()){
						((MainActivity)getActivity()).setExpanderVisibility(false);
					}
				}
				
				switch (item.getItemId()) {
					case R.id.action_copy:
					{
						ArrayList<FileData> listFiles = new ArrayList<FileData>();
						for (FileData fileDataCurrent : fileDataSet) {
						    
							listFiles.add(fileDataCurrent);
						}
						
						App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_COPY);
						if(getActivity() instanceof MainActivity){
							((MainActivity)getActivity()).updateMenuPaste(true);
						}
						break;
					}
					
					case R.id.action_cut:
					{
						ArrayList<FileData> listFiles = new ArrayList<FileData>();
						for (FileData fileDataCurrent : fileDataSet) {
						    
							listFiles.add(fileDataCurrent);
						}
						
						App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_CUT);
						if(getActivity() instanceof MainActivity){
							((MainActivity)getActivity()).updateMenuPaste(true);
						}
						break;
					}
					
					case R.id.action_compress:
					{
						
						ArrayList<FileData> listDir = new ArrayList<FileData>();
						for (FileData fileDataCurrent : fileDataSet) {
						    
							listDir.add(fileDataCurrent);
						}
						// compress files/directory
						compressFile(listDir);
						
						break;
					}
					
					case R.id.action_delete:
					{
						
						// confirm dialog
						new AlertDialog.Builder(getActivity())
							.setTitle(R.string.app_name)
							.setMessage(R.string.confirm_multi_delete)
							.setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {

					            	ArrayList<FileData> listFiles = new ArrayList<FileData>();
					            	for (FileData fileDataCurrent : fileDataSet) {
					            	    
					            		listFiles.add(fileDataCurrent);
					            	}
					            	
					            	// Same batching as the list version: only the final entry
					            	// passes reload=true.
					            	for(int i = 0; i < listFiles.size(); i++){
					            		FileData fileDataCurrent = listFiles.get(i);
					            		// delete file
										if((i+1) == listFiles.size()){
											// reload after 
											deleteFile(fileDataCurrent, true);
										}else{
											deleteFile(fileDataCurrent, false);
										}
					            	} 	
					            	
					            }
					        })
					        .setNegativeButton(R.string.default_buttons_no, null)
					        .show();
												
											
						break;
					}
				} // end switch context menu

				// Close CAB
				mode.finish();
				libraryAdapter.clearSelection();
				return false;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				FileData fileData = libraryAdapter.getItem(position);
				// The count shown in the title comes from the adapter, which tracks selection
				// across both views.
				nr = libraryAdapter.updateSelection(fileData, checked);
				// Set the CAB title according to total checked items
				mode.setTitle(getString(R.string.panel_bar_selected, nr));
				
				// If none left return
				if(nr == 0){
					// Close CAB
					mode.finish();
					libraryAdapter.clearSelection();
				}
			}
		});
		
	}
	
	/**
	 * Show file list on main list
	 * @param fileDataList Files to display in list
	 * @param directorySize Show sub directory size
	 */
	public void setDataToList(final ArrayList<FileData> fileDataList, final Boolean directorySize){
		// listview
		if(getActivity() != null){
			// May be called off the UI thread, so the view work is posted; when the fragment has
			// no activity the result is dropped.
			getActivity().runOnUiThread(new Runnable() {
	    	    public void run() {
	    	    	// Preference "main_show_list", true by default, picks both the row layout and
	    	    	// which of the two views gets the adapter.
	    	    	Boolean showList = preference.getBoolean("main_show_list", true);
	    	    	
	    	    	// A fresh adapter per call, so selection kept in the old adapter does not
	    	    	// carry over.
	    	    	libraryAdapter = new LibraryAdapter(LibraryListFragment.this, (showList) ? R.layout.comp_file_column_list_row : R.layout.comp_file_column_grid_row, fileDataList, directorySize);
					// not data found
					if(fileDataList.size() == 0){
						// Empty result: the "no data" text shows and both views are hidden; the
						// new adapter is not attached to either view.
						textViewDataFound.setVisibility(View.VISIBLE);
						listViewDir.setVisibility(View.GONE);
						gridViewDir.setVisibility(View.GONE);
					}else{
						textViewDataFound.setVisibility(View.GONE);
						if (showList) {
							// Only the visible view gets the new adapter; the hidden one keeps
							// whatever it had before.
							listViewDir.setAdapter(libraryAdapter);
							listViewDir.setVisibility(View.VISIBLE);
							gridViewDir.setVisibility(View.GONE);
						} else {
							gridViewDir.setAdapter(libraryAdapter);
							listViewDir.setVisibility(View.GONE);
							gridViewDir.setVisibility(View.VISIBLE);
						}
					}
	    	    }
	    	  });
		}	
		
	}
	
	@Override
	public void loadData(String fileParent){
		if(fillLibraryThread != null){
			loadData(fileParent, fillLibraryThread.getDirectorySize(), true);
		}else{
			loadData(fileParent, false, true);
		}
		
		
	}
	
	/**
	 * Writes fileParent to "currentDir" even when it is null, as all calls in this fragment do.
	 */
	public void loadData(String fileParent, Boolean directorySize, Boolean reloadData){
		// store last uri
		PrefUtils.writePrefString(preference, "currentDir", fileParent);
			
		ArrayList<FileData> listDir = new ArrayList<FileData>();
		ArrayList<FileData> listFiles = new ArrayList<FileData>();
		
		// The previous loader gets the new size flag and gives up its lists, so they can be reused
		// below.
		if(fillLibraryThread != null){
			fillLibraryThread.setDirectorySize(directorySize);
			listDir = fillLibraryThread.listDir;
			listFiles = fillLibraryThread.listFiles;
		}
		
		// The second constructor argument is null here; the category comes from currentType.
		fillLibraryThread = new FillLibraryThread(this, null, directorySize, currentType);
		// With reloadData false the new loader starts from the previous loader's lists instead of
		// gathering them again.
		if(reloadData == false){
			fillLibraryThread.setReloadData(false);
			fillLibraryThread.listDir = listDir;
			fillLibraryThread.listFiles = listFiles;
		}
		fillLibraryThread.execute("");
		
		if(getActivity() instanceof MainActivity){
			((MainActivity)getActivity()).updateFolderName("TODO: fileParent");
		}
		
	}
	
	@Override
	public void addDir() {
		
	}
	
	/**
	 * Handles one entry's popup menu choice, looked up by action id; unknown ids do nothing.
	 */
	public void processPopupMenuItemAction(final FileData fileData, int actionId){
		switch (actionId) {
		case R.id.action_open:
		{
		    
			// Open does nothing for directories; only file objects go to openFile.
			if(fileData.getObjectType() == FileData.OBJECT_TYPE_FILE){
				// open file
				openFile(fileData);
			}
			
			break;
		}
		case R.id.action_rename:
		{
			// rename file or directory
			renameFile(fileData);
			break;
		} 
		
		case R.id.action_copy:
		{
			// Single-entry version of the multi-select copy: a one-item list goes to the shared
			// clipboard.
			ArrayList<FileData> listFiles = new ArrayList<FileData>();
			listFiles.add(fileData);
			App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_COPY);
			if(getActivity() instanceof MainActivity){
				((MainActivity)getActivity()).updateMenuPaste(true);
			}
			break;
		}
		
		case R.id.action_cut:
		{
			ArrayList<FileData> listFiles = new ArrayList<FileData>();
			listFiles.add(fileData);
			App.clipboardData.addLocalFiles(listFiles, ClipboardData.OPERATION_CUT);
			if(getActivity() instanceof MainActivity){
				((MainActivity)getActivity()).updateMenuPaste(true);
			}
			break;
		}
		
		// Compress and decompress share one path; compressFile picks the dialog text by the .zip
		// extension and starts FileCompress in both cases.
		case R.id.action_compress:
	    case R.id.action_decompress:
		{
		    
			// compress file
			compressFile(fileData);
			break;
		}
		
		case R.id.action_delete:
		{
		    
			// confirm dialog
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(R.string.confirm_delete)
				.setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
		            // A single delete always asks for a reload.
		            public void onClick(DialogInterface dialog, int which) {
		            	// delete file
		            	deleteFile(fileData, true);
		            }
		        })
		        .setNegativeButton(R.string.default_buttons_no, null)
		        .show();
			
			break;
		}
		
		case R.id.action_file_property:
		{
		    
			// file information
			Intent intentFileProperty = new Intent(getActivity(), FilePropertyActivity.class);
			// The property screen gets only the path, under "param_file".
			intentFileProperty.putExtra("param_file", fileData.getPath());
    		startActivity(intentFileProperty);
					
			break;
		}
	}
	}
	
	/**
	 * Open file
	 * @param fileData
	 */
	private void openFile(final FileData fileData){
		// Sort preference maps to a code for the gallery: "name" is 0, "size" is 1, "date" is 2,
		// and any other value stays 0; e.g. "Date" matches case-insensitively and gives 2.
		File fileCurrent = new File(fileData.getPath());	
		String orderBy = preference.getString("main_file_sort_by", "name");
		Boolean sortType = preference.getBoolean("main_file_sort_type", true);
		int nOrderBy = 0;
		
		if (orderBy.equalsIgnoreCase("name")) {
			nOrderBy = 0;

		} else if (orderBy.equalsIgnoreCase("date")) {
			nOrderBy = 2;

		} else if (orderBy.equalsIgnoreCase("size")) {
			nOrderBy = 1;
		}
		
	    // Lower-cased so extension checks ignore case; "IMG.JPG" matches the JPG branch.
	    String name = fileCurrent.getName().toLowerCase(Locale.getDefault());
	    String path = fileCurrent.getAbsolutePath();
	    // Path with "%20" turned into spaces; only the generic ACTION_VIEW branch uses it, every
	    // other branch passes path unchanged.
	    File file = new File(path.replace("%20", " "));
		
		// Branches are tested in order and the first matching extension wins.
		if (name.endsWith(Const.FILE_JPG_EXT) || name.endsWith(Const.FILE_PNG_EXT) || name.endsWith(Const.FILE_SVG_EXT)) {
			// go to gallery
			Intent intentGallery = new Intent(getActivity(), GalleryActivity.class);
			intentGallery.putExtra("param_file", path);
			intentGallery.putExtra("sort_by", nOrderBy);
			intentGallery.putExtra("sort_type", sortType);
			// Started for a result so that returning from the gallery reloads the list.
			startActivityForResult(intentGallery, RESULT_RELOAD);

		} else if(name.endsWith(Const.FILE_DB_EXT) || name.endsWith(Const.FILE_SQLITEDB_EXT) || name.endsWith(Const.FILE_SQLITE_EXT)){
			// open database manager
			Intent intentSqlite = new Intent(getActivity(), SqliteManagerActivityTab.class);
			intentSqlite.putExtra("param_file", path);
			// Started without a result code, so returning from the database manager does not
			// reload.
			startActivity(intentSqlite);
			
		} else if(name.endsWith(Const.FILE_ZIP_EXT)){
			// ZIP files are opened only by a MainActivity host; with any other host nothing
			// happens.
			if(getActivity() instanceof MainActivity){
				((MainActivity)getActivity()).openZip(path);
			}
			
		} else if(name.endsWith(Const.FILE_TXT_EXT) || name.endsWith(Const.FILE_XML_EXT) || name.endsWith(Const.FILE_CSS_EXT) || name.endsWith(Const.FILE_HTML_EXT) || name.endsWith(Const.FILE_LOG_EXT) || name.endsWith(Const.FILE_LIC_EXT)){
			// Plain text, XML, CSS, HTML, log and licence files open in the built-in text viewer.
			Intent intentText = new Intent(getActivity(), TextViewerActivity.class);
			intentText.putExtra("param_file", path);
			startActivityForResult(intentText, RESULT_RELOAD);
		
		} else if(name.endsWith(Const.FILE_RAR_EXT)){
			try {
				// get current file object
				final File currentFile = new File(path);
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(currentFile.getName());
				// The confirmation text names the archive's parent directory; the extraction task
				// itself receives only the full path.
				builder.setMessage(getString(R.string.confirm_unpack_zip, currentFile.getParent()));

				builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses first, then starts the extraction with the archive path as
						// both constructor argument and execute argument.
						dialog.dismiss();
						// start 
						ExtractRARArchive extractRar = new ExtractRARArchive(getActivity(), path);
						extractRar.execute(path);
						
					}
				});

				builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			// generic file
			// go to default app
			try {
				// Any other extension goes to an external app chosen by MIME type.
				Intent intent = new Intent();
				//  Intent.ACTION_VIEW
				intent.setAction(android.content.Intent.ACTION_VIEW);

				// The extension is taken from the file Uri string; getMimeTypeFromExtension
				// returns null for an unknown extension, and the intent then carries no type.
				String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

				intent.setDataAndType(Uri.fromFile(file), mimetype);
				// Any exception here, including no matching activity, falls through to the
				// text/plain retry below.
				startActivityForResult(intent, RESULT_RELOAD);

			} catch (Exception e) {
				
				try {
					Intent generic = new Intent();
					generic.setAction(android.content.Intent.ACTION_VIEW);
					// The retry uses fileCurrent, the unreplaced original path, with a fixed
					// text/plain type.
					generic.setDataAndType(Uri.fromFile(fileCurrent), "text/plain");
					startActivityForResult(generic, RESULT_RELOAD);
				} catch (ActivityNotFoundException e2) {
					// Only a missing handler is caught here; other exceptions from the retry are
					// not.
					Toast.makeText(getActivity(), getString(R.string.common_no_file_associate), Toast.LENGTH_SHORT).show();
				}
			}

		} 
	}
	
	/**
	 * Rename file
	 * @param fileData
	 */
	private void renameFile(final FileData fileData){
		// rename
		AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());
		// Asks for a new name in a dialog prefilled with the current name.
		editalert.setTitle(R.string.common_rename_file_title);
		editalert.setMessage(R.string.common_rename_file_name); 

	    // Set an EditText view to get user input 
	    final EditText input = new EditText(getActivity());
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	    	    LinearLayout.LayoutParams.MATCH_PARENT,
	    	    LinearLayout.LayoutParams.WRAP_CONTENT);
	    input.setText(fileData.getName());
	    input.setLayoutParams(lp);
	    editalert.setView(input); 
	    
	    editalert.setNegativeButton(R.string.action_storno, null);
	    editalert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
	    	// do something when the button are clicked
	    	public void onClick(DialogInterface dialog, int whichButton) {
				try {

					// An empty name is ignored and nothing is renamed or reloaded.
					if (input.getText().length() >= 1) {
						// The new name is resolved inside the current parent directory, so only
						// the last path segment changes.
						File current = new File(fileData.getPath());
						// rename only the last path segment
						File renamed = new File(current.getParent(), input.getText().toString());
						// The list is reloaded after this call whatever renameTo returns.
						current.renameTo(renamed);
						// reload file list
						loadData(null, false, true);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    });
	    editalert.show();
	}
	
	/**
	 * A path that no longer exists is skipped silently.
	 */
	private void deleteFile(FileData fileData, Boolean reload){
		File fileDel = new File(fileData.getPath());
		if(fileDel.exists()){
			// Directories are removed by a FileDelete task that receives the reload flag; plain
			// files are deleted right here and always reload, whatever reload says.
			if(fileDel.isDirectory()){
				try{
					FileDelete fileDelete = new FileDelete(LibraryListFragment.this, reload);
					fileDelete.execute(fileData.getPath());
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				// delete file
				fileDel.delete();
				// reload file list
				loadData(null, false, true);
			}
		}
		
		
	}
	
	/**
	 * Compress file - compress on tap on dir
	 * @param fileData
	 */
	private void compressFile(final FileData fileData){
		// get current file object
		final File currentFile = new File(fileData.getPath());
		// Single-entry dialog titled with the entry's name.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(fileData.getName());
		
		// A .zip name (any case) gets the unpack-to-parent text; any other name is offered packing
		// into its path plus Const.FILE_ZIP_EXT.
		if (fileData.getName().toLowerCase(Locale.getDefault()).endsWith(Const.FILE_ZIP_EXT)) {
			builder.setMessage(getString(R.string.confirm_unpack_zip, currentFile.getParent()));
		} else {
			// not ZIP file -  pack it
			builder.setMessage(getString(R.string.confirm_pack_file, fileData.getPath() + Const.FILE_ZIP_EXT));

		}

		builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// FileCompress gets the same path whether the dialog offered packing or unpacking.
				dialog.dismiss();
				// start 
				FileCompress fileCompress = new FileCompress(getActivity(), fileData.getPath());
				fileCompress.execute(fileData.getPath());
				
			}
		});

		builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Compress on multiple files list
	 * @param fileList
	 */
	private void compressFile(final ArrayList<FileData> fileList){
		// get current file object
		final FileData dataFirst = fileList.get(0);
		// fileList must not be empty, because fileList.get(0) above throws
		// IndexOutOfBoundsException on an empty list.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The archive is named after the first entry: for "/a/b.txt" the dialog names "/a/b.txt"
		// plus Const.FILE_ZIP_EXT. Which entry comes first follows the iteration order of the
		// selection set it was copied from.
		builder.setMessage(getString(R.string.confirm_pack_files, dataFirst.getPath() + Const.FILE_ZIP_EXT));
		builder.setPositiveButton(getString(R.string.default_buttons_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The whole list goes to FileCompress together with the first entry's path.
				dialog.dismiss();
				// start 
				FileCompress fileCompress = new FileCompress(getActivity(), dataFirst.getPath(), fileList);
				fileCompress.execute(dataFirst.getPath());
				
			}
		});

		builder.setNegativeButton(getString(R.string.default_buttons_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}

	@Override
	public void pasteFromClipBoard() {
		
	}

	@Override
	public Boolean goParent() {
		return false;
	}

}
