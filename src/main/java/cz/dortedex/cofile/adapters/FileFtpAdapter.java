/*
 * Backs a file list with one row per FileData, built from either an activity or a fragment. Rows
 * are drawn as a back entry, a folder, or a file whose icon comes from the first app that can view
 * it. A folder gets a favourite tile when the content provider holds a row for its path and the
 * computer name. Selection is a map: updateSelection toggles an entry and marks a newly added one
 * so that the next getView fades its icon once before showing a check tile, and later redraws show
 * the tile directly. The optional menu button opens a popup whose action goes to FtpListFragment
 * with the row's FileData. The main_show_list preference decides whether icons are centred
 * unscaled.
 */
package cz.dortedex.cofile.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.dortedex.cofile.DbAdapter;
import cz.dortedex.cofile.DbContract;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.FtpListFragment;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.components.ColoredImage;
import cz.dortedex.jslib.components.RounderImage;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileFtpAdapter extends ArrayAdapter<FileData>  {
    /**
     * The same list handed to the superclass; getItem and getView index into it directly.
     */
    private List<FileData> objects;
    private int textViewResourceId;
    /**
     * Supplies the inflater, content resolver, strings and package manager; both constructors set
     * it.
     */
    Activity activity;
    /**
     * Stays null with the Activity constructor, and popup actions are then not forwarded; the
     * selection tile code reads its resources and context through this field.
     */
    Fragment fragment = null;
    /**
     * Entries currently selected; getView tests presence against null, so a stored false still
     * counts as selected.
     */
    private HashMap<FileData, Boolean> mSelection = new HashMap<FileData, Boolean>();
    /**
     * When false the menu button is GONE and gets no click listener.
     */
    Boolean showPopupMenu = false;
	/**
	 * Holds the item added by the most recent updateSelection until its row has started the fade,
	 * or null after a removal. Only that row plays the fade animation.
	 */
	private FileData currentSelectPosition = null;
	/**
	 * Matched against the computer_name column when checking whether a folder is a favourite.
	 */
	String computerName;
	/**
	 * Default shared preferences of the activity, read in every getView for main_show_list.
	 */
	private SharedPreferences preference;
    

    /**
     * Activity form; fragment stays null.
     */
    public FileFtpAdapter(Activity activity, int textViewResourceId, List<FileData> objects, Boolean showPopupMenu, String computerName) {
        super(activity, textViewResourceId, objects);
        
        this.activity = activity;
        this.textViewResourceId = textViewResourceId;
        this.objects = objects;
        this.showPopupMenu = showPopupMenu;
        this.computerName = computerName;
        this.preference = PreferenceManager.getDefaultSharedPreferences(activity);
    }
    
    /**
     * Fragment form; the fragment must be attached, since its activity is read here.
     */
    public FileFtpAdapter(Fragment fragment, int textViewResourceId, List<FileData> objects, Boolean showPopupMenu, String computerName) {
        super(fragment.getActivity(), textViewResourceId, objects);
        
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.textViewResourceId = textViewResourceId;
        this.objects = objects;
        this.showPopupMenu = showPopupMenu;
        this.computerName = computerName;
        this.preference = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
    }
    
    public FileData getItem(int i)  {
        return objects.get(i);
    }

    /**
     * The marker is cleared first so that a removal leaves none. Only an added entry becomes
     * currentSelectPosition. Returns the count after the toggle, e.g. adding A then B gives 1 then
     * 2.
     */
    public int updateSelection(FileData fileData, boolean value) {
		this.currentSelectPosition = null;
    	if (mSelection.containsKey(fileData)) {
    		mSelection.remove(fileData);
    	}
    	else {
        	mSelection.put(fileData, value);
    		this.currentSelectPosition = fileData;
    	}
    	// The redraw triggered here is where getView finds the marker and starts the fade on that
    	// row.
    	notifyDataSetChanged();
    	int ret = mSelection.size();
    	return ret;
    }

    public void clearSelection() {
    	// A new map replaces the old one, so a set obtained earlier from getCurrentCheckedPosition
    	// keeps showing the old entries.
    	mSelection = new HashMap<FileData, Boolean>();
    	notifyDataSetChanged();
    }

    public Set<FileData> getCurrentCheckedPosition() {
        // Returns the live key view of the current map; removing from it also deselects, until
        // clearSelection swaps the map.
        return mSelection.keySet();
    }

    /**
     * Queries the favourites URI for rows whose directory and computer_name both match; any row
     * gives true. A failing query, including a null cursor, is caught and logged, and the answer
     * is false.
     */
    private Boolean isFavorite(String path, String computer) {
    	Boolean ret = false;
    	try {
			Cursor favCursor = activity.getContentResolver().query(
					DbContract.CONTENT_URI_SELECT_FAVORITE,
					DbAdapter.colsFavorite, 
					"directory=? AND computer_name=?",
					new String[] { path, computer }, null);
			if (favCursor.moveToFirst()) {
				ret = true;
			}
			favCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	return ret;
    }

    /**
     * A new row is inflated on every call, ignoring convertView. showList is read per call and
     * made final so the click and animation listeners can use it.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {        
        LayoutInflater vi =(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(textViewResourceId, null);

        // When the preference is false, each icon branch below sets ScaleType.CENTER so the image
        // is centred unscaled; when it is true or unset, the layout's own scale type stays.
        final Boolean showList = preference.getBoolean("main_show_list", true);

        final FileData fileData = objects.get(position);
        
        if (fileData != null) {
        	TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
        	TextView textViewDate = (TextView) v.findViewById(R.id.textViewDate);            
        	TextView textViewSize = (TextView) v.findViewById(R.id.textViewSize);
        	final ImageView imageViewFile = (ImageView) v.findViewById(R.id.imageViewFile);
        	final TextView textViewFilesCnt = (TextView) v.findViewById(R.id.textViewFilesCnt);
        	final ImageView imageViewMenu = (ImageView) v.findViewById(R.id.imageViewMenu);
        	
        	// The menu button is shown only when the adapter was built with showPopupMenu true.
        	if (this.showPopupMenu) {
        		imageViewMenu.setVisibility(View.VISIBLE);
        	}
        	else {
        		imageViewMenu.setVisibility(View.GONE);
        	}

        	if (textViewName != null) {
        		textViewName.setText(fileData.getName());
        	}

        	if (textViewDate != null) {
        		textViewDate.setText(DateOper.reformatDateTime(fileData.getCreated(), "dd.MM.yyyy HH:mm:ss"));
        	}

        	if (textViewSize != null) {
        		textViewSize.setText(FileUtilsEx.readableFileSize(fileData.getSize(), false));
        	}
        	
        	// 0 = "go back" entry, 1 = directory, otherwise a file
        	if (fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) {
        		// Back entry: back arrow, date removed from the layout (GONE) while the size keeps
        		// its space as blank (INVISIBLE).
        		imageViewFile.setImageResource(R.drawable.ic_folder_back_small);
        		if (showList == false) {
        			imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
        		}

        		textViewFilesCnt.setText("");
    			textViewName.setVisibility(View.VISIBLE);
    			textViewSize.setVisibility(View.INVISIBLE);
    			textViewDate.setVisibility(View.GONE);
        	}
        	else if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
        		// A provider lookup runs each time a folder row is drawn, so a favourite added
        		// elsewhere shows after the next redraw.
        		if (isFavorite(fileData.getPath(), this.computerName)) {
        			ColoredImage coloredImage = new ColoredImage(activity);

        			Bitmap letterTile = coloredImage.getImage(
        					fileData.getName(), 
        					-1, R.drawable.ic_folder_favorite);
        			
        			// Wrapping with the activity's resources gives the drawable the screen
        			// density, so the bitmap is sized for the display.
        			Drawable d = new BitmapDrawable(activity.getResources(), letterTile);
        			imageViewFile.setImageDrawable(d);
        			
            		if (showList == false) {
            			imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
            		}
        		}
        		else {
        			// Non-favourite folders get the plain folder icon.
        			imageViewFile.setImageResource(R.drawable.ic_folder_big);
	        		if (showList == false) {
	        			imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
	        		}
        		}
    			// Folders show the date but keep the size slot as empty space.
    			textViewFilesCnt.setText("");
    			textViewSize.setVisibility(View.INVISIBLE);
    			textViewDate.setVisibility(View.VISIBLE);
        	} 
        	else {
				textViewFilesCnt.setText("");
				textViewSize.setVisibility(View.VISIBLE);
    			textViewDate.setVisibility(View.VISIBLE);
    			
    			// Stays false when no activity can view the file or any step throws, which selects
    			// the generic file icon below.
    			Boolean setIcon = false;
        		try {
				    File file = new File(fileData.getPath());
				    String extension = FileUtilsEx.extensionFromName(file.getName());
				    String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				    // The view intent is built with the MIME type mapped from the extension and is
				    // never started; it only asks which activities could open the file.
				    Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(android.net.Uri.fromFile(file), mimeType);
					// Only the first matching activity supplies the icon; an empty result leaves
					// setIcon false.
					Iterator<ResolveInfo> it = activity.getPackageManager().queryIntentActivities(intent, 0).iterator();
					if (it.hasNext()) {
						ResolveInfo r = it.next();
						Drawable d = r.loadIcon(activity.getPackageManager());
						// The cast throws ClassCastException when the icon is not a
						// BitmapDrawable; the catch then leaves setIcon false and the generic icon
						// is used.
						Bitmap b = ((BitmapDrawable)d).getBitmap();
						
	                    imageViewFile.setPadding(10,10,10,10);
	        			imageViewFile.setImageBitmap(b);
	        			
	        			if (showList == false) {
	        				imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
	        			}

	        			setIcon = true;
					}
        		} catch (Exception e) {
					e.printStackTrace();
				}
        		
        		// Fallback: generic file icon, with the text FileUtils.extensionFromName returns
        		// for the name shown in textViewFilesCnt.
        		if (setIcon == false) {
	        		imageViewFile.setImageResource(R.drawable.ic_file_big);
	        		if (showList == false) {
	        			imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
	        		}
	        		textViewFilesCnt.setText(FileUtils.extensionFromName(fileData.getName()));
        		}
        	} 
        	
        	
        	// The listener is attached only when the menu is shown; each click builds a new popup
        	// capturing this row's fileData.
        	if (this.showPopupMenu == true) {
	        	imageViewMenu.setOnClickListener(new View.OnClickListener() {
	    			
    				@SuppressLint("InflateParams")
    				@SuppressWarnings("deprecation")
					public void onClick(View v) {
	            	    Context mContext = activity.getBaseContext();  
	            	    LayoutInflater mLayoutInflater =  (LayoutInflater)mContext.getSystemService(activity.LAYOUT_INFLATER_SERVICE);  
	            	    View popupView = mLayoutInflater.inflate(R.layout.popup_menu, null);    
	            	    
	            		// The final argument makes the popup focusable so it takes touches and
	            		// keys while open.
	            		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);  
	
	            		TextView title = (TextView)popupView.findViewById(R.id.popupTitle);
	            		title.setText(fileData.getName());
	            		ListView popupListView = (ListView)popupView.findViewById(R.id.popupListView);
	
	            		List<PopupData> popupDataList = new ArrayList<PopupData>();
	
	            		popupDataList.add(new PopupData(activity.getString(R.string.action_open), R.id.action_open, R.drawable.ic_popup_action_open));
	
	            		// Both branches add Rename, and likewise both add Delete below. A folder
	            		// therefore gets Open, Rename, Copy, Add favourite, Delete, and every
	            		// other entry, back entries included, gets Open, Rename, Copy, Delete.
	            		if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
	            			popupDataList.add(new PopupData(activity.getString(R.string.action_rename), R.id.action_rename, R.drawable.ic_popup_action_rename));
	            		}
	            		else {
	            			popupDataList.add(new PopupData(activity.getString(R.string.action_rename), R.id.action_rename, R.drawable.ic_popup_action_rename));
	            		}
	            		
	            		popupDataList.add(new PopupData(activity.getString(R.string.action_copy), R.id.action_copy, R.drawable.ic_menu_copy_b));
	
	            		if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
	            			popupDataList.add(new PopupData(activity.getString(R.string.action_add_favorite), R.id.action_add_favorite, R.drawable.ic_popup_action_favorite));
	            		}
	            		
	            		if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
	            			popupDataList.add(new PopupData(activity.getString(R.string.action_delete), R.id.action_delete, R.drawable.ic_menu_delete_b));
	            		}
	            		else {
	            			popupDataList.add(new PopupData(activity.getString(R.string.action_delete), R.id.action_delete, R.drawable.ic_menu_delete_b));
	            		}
	
	            		PopupArrayAdapter adapter = new PopupArrayAdapter(activity, R.layout.comp_popup_menu_list_row, popupDataList);  
	            		popupListView.setAdapter(adapter);  
	
	            		popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	            			public void onItemClick(AdapterView<?> parent, View v,int i, long id) {
	            				// The popup is dismissed first; the action id and the row's
	            				// fileData are then forwarded only when a fragment was given and
	            				// it is an FtpListFragment.
	            				PopupData p = (PopupData) parent.getItemAtPosition(i);
	            				popupWindow.dismiss();
	            				if (fragment != null && fragment instanceof FtpListFragment) {
	            					((FtpListFragment)fragment).processPopupMenuItemAction(fileData, p.getActionId());
	            				}
	            			}  
	            		});
	
	            	    // A background drawable is set because PopupWindow on older platform
	            	    // versions only dismisses on outside touches when it has one.
	            	    popupWindow.setBackgroundDrawable(new BitmapDrawable());  
	            	    popupWindow.setOutsideTouchable(true);
	
	            	    popupWindow.setAnimationStyle(R.style.PopUpMenu);
	            	    // Shown centred in the window holding the menu button, not anchored beside
	            	    // it.
	            	    popupWindow.showAtLocation(imageViewMenu, Gravity.CENTER, 0, 0); 
	            	}
	            });
        	}


            // Selected rows are marked by replacing the icon with a round check tile, not by a
            // background colour. The tile is letter_tile_size square, filled with colorPrimary and
            // carrying ic_menu_confirm.
            if (mSelection.get(fileData) != null) {
            	int mSize = 
            			fragment.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            	RounderImage rounderImage = new RounderImage(mSize, mSize);

            	final Bitmap letterTileCheck = 
            			rounderImage.getRoundedImage(
            					fragment.getContext(),
                				ContextCompat.getColor(
                						fragment.getContext(),
                						R.color.colorPrimary), R.drawable.ic_menu_confirm);
				try {
					// Only the entry just added by updateSelection animates:
					// fadeout_list_item_select runs on the current icon, and the tile is swapped
					// in only when the animation ends.
					if (currentSelectPosition != null && currentSelectPosition.equals(fileData)) {
    					Animation animFade = AnimationUtils.loadAnimation(
    							fragment.getContext(), 
    							R.anim.fadeout_list_item_select);
    					
    					animFade.setAnimationListener(new Animation.AnimationListener() {

    						@Override
    						public void onAnimationStart(Animation animation) { }

    						@Override
    						public void onAnimationRepeat(Animation animation) { }

    						@Override
    						public void onAnimationEnd(Animation animation) {
    		        			if (showList == false) {
    		        				imageViewFile.setScaleType(ImageView.ScaleType.CENTER);
    		        			}
		                        imageViewFile.setPadding(10,10,10,10);
		                        imageViewFile.setImageBitmap(letterTileCheck);
		                        // Image alpha is reset to 255, fully opaque, for the new tile.
		                        imageViewFile.setImageAlpha(255);
		                        textViewFilesCnt.setVisibility(View.INVISIBLE);
    						}
    					});

    					imageViewFile.startAnimation(animFade);
    					currentSelectPosition = null; // the fade plays once, later redraws show the tile
					}
					else {
	                    // Rows already selected, and the marked row on any redraw after its
	                    // animation started, get the tile at once and hide the extension text.
	                    imageViewFile.setPadding(10,10,10,10);
						imageViewFile.setImageBitmap(letterTileCheck);
						textViewFilesCnt.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
          
        return v;
    }     
}
