/*
 * Backs a list of archive entries with one row per FileData, each drawn as a back entry, a folder,
 * or a file whose icon comes from the first app that can view it. Selection is a map keyed by
 * FileData: updateSelection toggles an entry and redraws, and getView paints selected rows with a
 * highlight colour. Each row's menu button opens a popup. The chosen action and the row's FileData
 * go to the owning fragment when it is an ArchiveListFragment.
 */
package cz.dortedex.cofile.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.ArchiveListFragment;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileArchiveAdapter extends ArrayAdapter<FileData>  {
    /**
     * The same list handed to the superclass; getItem and getView index into it directly, so it
     * must hold at least as many entries as the adapter reports.
     */
    private List<FileData> objects;
    /**
     * Layout resource inflated anew for every row in getView, whose child views are then looked up
     * by id.
     */
    private int textViewResourceId;
    Fragment fragment;
    /**
     * Entries currently selected; only presence matters, because getView tests get() against null,
     * so a stored false still counts as selected.
     */
    private HashMap<FileData, Boolean> mSelection = new HashMap<FileData, Boolean>();
    

    /**
     * The fragment must already be attached, as its activity supplies the adapter context here and
     * later the inflater, package manager and popup context.
     */
    public FileArchiveAdapter(Fragment fragment, int textViewResourceId, List<FileData> objects) {
        super(fragment.getActivity(), textViewResourceId, objects);
        
        this.fragment = fragment;
        this.textViewResourceId = textViewResourceId;
        this.objects = objects;
    }
    
    /**
     * Reads the held list by index; an index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public FileData getItem(int i)  {
        return objects.get(i);
    }

    /**
     * Toggles the entry: a present entry is removed whatever value is, an absent one is stored
     * with value. Returns the count after the toggle, e.g. selecting A then B gives 1 then 2, and
     * selecting A again gives 1.
     */
    public int updateSelection(FileData fileData, boolean value) {
    	if (mSelection.containsKey(fileData)) {
    		mSelection.remove(fileData);
    	}
    	else {
        	mSelection.put(fileData, value);
    	}
    	// Redraws the rows so getView repaints the highlight for the changed entry.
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

    /**
     * Returns the live key view of the current map: it follows later toggles, and removing from it
     * also deselects, until clearSelection swaps the map.
     */
    public Set<FileData> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }


    /**
     * convertView is ignored and a new row is inflated on every call, so nothing from an earlier
     * row carries over; background, icon and visibilities are all set here from fileData and
     * mSelection.
     */
    @SuppressLint("ViewHolder")
	@Override public View getView(int position, View convertView, ViewGroup parent) {        
        LayoutInflater vi =(LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(textViewResourceId, null);
        
        final FileData fileData = objects.get(position);
        
        if (fileData != null) {
        	// Selected rows get the bg_list_selected colour and others transparent.
        	if (mSelection.get(fileData) != null) {
        		v.setBackgroundColor(fragment.getResources().getColor(R.color.bg_list_selected));
        	}
        	else {
        		v.setBackgroundColor(fragment.getResources().getColor(android.R.color.transparent));
        	}

        	TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
        	TextView textViewDate = (TextView) v.findViewById(R.id.textViewDate);            
        	TextView textViewSize = (TextView) v.findViewById(R.id.textViewSize);
        	ImageView imageViewFile = (ImageView) v.findViewById(R.id.imageViewFile);
        	TextView textViewFilesCnt = (TextView) v.findViewById(R.id.textViewFilesCnt);

        	final ImageView imageViewMenu = (ImageView) v.findViewById(R.id.imageViewMenu);
        	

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
        		textViewFilesCnt.setText("");
    			textViewName.setVisibility(View.VISIBLE);
    			textViewSize.setVisibility(View.INVISIBLE);
    			textViewDate.setVisibility(View.GONE);
        	}
        	else if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
        		// Folders show the date but keep the size slot as empty space.
        		imageViewFile.setImageResource(R.drawable.ic_folder_big);
    			textViewFilesCnt.setText("");
    			textViewSize.setVisibility(View.INVISIBLE);
    			textViewDate.setVisibility(View.VISIBLE);
        	}
        	else {
				textViewFilesCnt.setText("");
				textViewSize.setVisibility(View.VISIBLE);
    			textViewDate.setVisibility(View.VISIBLE);
    			
    			// Stays false when no activity can view the file or any step below throws, which
    			// selects the generic file icon afterwards.
    			Boolean setIcon = false;
        		try {
				    File file = new File(fileData.getPath());
				    String extension = FileUtilsEx.extensionFromName(file.getName());
				    String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				    // The view intent is built with the MIME type mapped from the file's extension
				    // and is never started; it only asks the package manager which activities
				    // could open the file.
				    Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(android.net.Uri.fromFile(file), mimeType);
					// Only the first matching activity supplies the icon; an empty result leaves
					// setIcon false.
					Iterator<ResolveInfo> it = fragment.getActivity().getPackageManager().queryIntentActivities(intent, 0).iterator();
					if (it.hasNext()) {
						ResolveInfo r = it.next();
						Drawable d = r.loadIcon(fragment.getActivity().getPackageManager());
						// The cast throws ClassCastException when the icon is not a
						// BitmapDrawable; the catch then leaves setIcon false and the generic icon
						// is used.
						Bitmap b = ((BitmapDrawable)d).getBitmap();
						
	                    imageViewFile.setPadding(10,10,10,10);
	        			imageViewFile.setImageBitmap(b);
	        			
	        			setIcon = true;
					}
        		} catch (Exception e) {
					e.printStackTrace();
				}
        		
        		// Fallback: generic file icon, with the text FileUtils.extensionFromName returns
        		// for the name shown in textViewFilesCnt.
        		if (setIcon == false) {
	        		imageViewFile.setImageResource(R.drawable.ic_file_big);
	        		textViewFilesCnt.setText(FileUtils.extensionFromName(fileData.getName()));
        		}
        	} 
        	
        	// Each row's menu button builds a new popup on click, capturing this row's fileData.
        	imageViewMenu.setOnClickListener(new View.OnClickListener() {
    			
				@SuppressLint("InflateParams")
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
            	    Context mContext = fragment.getActivity().getBaseContext();  
            	    LayoutInflater mLayoutInflater =  (LayoutInflater)mContext.getSystemService(fragment.getActivity().LAYOUT_INFLATER_SERVICE);  
            	    View popupView = mLayoutInflater.inflate(R.layout.popup_menu, null);    
            	    
            		// The final argument makes the popup focusable so it takes touches and keys
            		// while open.
            		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);  

            		TextView title = (TextView)popupView.findViewById(R.id.popupTitle);
            		title.setText(fileData.getName());
            		ListView popupListView = (ListView)popupView.findViewById(R.id.popupListView);

            		List<PopupData> popupDataList = new ArrayList<PopupData>();

            		popupDataList.add(new PopupData(fragment.getString(R.string.action_open), R.id.action_open, R.drawable.ic_popup_action_open));
            		
            		// Open is always listed first; Delete follows for every type except folders,
            		// so back entries get it too.
            		if (fileData.getObjectType() != FileData.OBJECT_TYPE_FOLDER) {
            			popupDataList.add(new PopupData(fragment.getString(R.string.action_delete), R.id.action_delete, R.drawable.ic_menu_delete_b));
            		}


            		PopupArrayAdapter adapter = new PopupArrayAdapter(fragment.getActivity(), R.layout.comp_popup_menu_list_row, popupDataList);  
            		popupListView.setAdapter(adapter);  

            		popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            			public void onItemClick(AdapterView<?> parent, View v,int i, long id) {
            				// The popup is dismissed first, then the row's fileData and the chosen
            				// action id go to ArchiveListFragment; any other fragment type gets no
            				// callback.
            				PopupData p = (PopupData) parent.getItemAtPosition(i);
            				popupWindow.dismiss();
            				if (fragment instanceof ArchiveListFragment) {
                				((ArchiveListFragment)fragment).processPopupMenuItemAction(fileData, p.getActionId());
            				}
            			}  
            		});

            	    // A background drawable is set because PopupWindow on older platform versions
            	    // only dismisses on outside touches when it has one.
            	    popupWindow.setBackgroundDrawable(new BitmapDrawable());  
            	    popupWindow.setOutsideTouchable(true);

            	    popupWindow.setAnimationStyle(R.style.PopUpMenu);
            	    // Shown centred in the window holding the menu button, not anchored beside the
            	    // button.
            	    popupWindow.showAtLocation(imageViewMenu, Gravity.CENTER, 0, 0); 
            	}
            });

        }
          
        return v;
    }     

}
