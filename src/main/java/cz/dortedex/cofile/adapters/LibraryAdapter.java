/*
 * Renders each FileData of a file list as a row with name, creation date, size and an icon chosen
 * by entry type: a back arrow for the parent entry, a thumbnail loaded off the UI thread for
 * images, or the icon of the first app that can view the file. A menu button on each row opens a
 * popup built from PopupData entries through PopupArrayAdapter, and its clicks are forwarded to
 * the hosting LibraryListFragment. Selection is kept in a map keyed by FileData. updateSelection
 * toggles an entry and marks it as the latest pick, so the next redraw fades that row into a check
 * tile. Every selection change calls notifyDataSetChanged, which rebuilds the rows.
 */
package cz.dortedex.cofile.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.R;
import cz.dortedex.cofile.fragment.LibraryListFragment;
import cz.dortedex.cofile.utils.FileUtilsEx;
import cz.dortedex.jslib.components.RounderImage;
import cz.dortedex.jslib.date.DateOper;
import cz.dortedex.jslib.files.FileData;
import cz.dortedex.jslib.files.FileUtils;
import cz.dortedex.jslib.files.ImageThum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LibraryAdapter extends ArrayAdapter<FileData> {

	/**
	 * Same list passed to the superclass; getItem and getView index into it directly.
	 */
	private List<FileData> objects;
	/**
	 * A key's presence marks the item as selected; getView tests only get() != null, so the stored
	 * Boolean is never read, and even a stored false counts as selected.
	 */
	private HashMap<FileData, Boolean> mSelection = new HashMap<FileData, Boolean>();
	private int textViewResourceId;
	/**
	 * Shared by all rows, so getView first asks it for a cached bitmap before scheduling a new
	 * thumbnail load.
	 */
	private ImageThum imageThum = new ImageThum(52, 52);
	Fragment fragment;
	Boolean directorySize = false;
	private SharedPreferences preference;
	/**
	 * Item most recently added by updateSelection; getView plays the fade for this item once and
	 * then resets it to null, and removing any item also resets it.
	 */
	private FileData currentSelectPosition = null;

	public LibraryAdapter(Fragment fragment, int textViewResourceId, List<FileData> objects, Boolean directorySize) {
		super(fragment.getActivity(), textViewResourceId, objects);
		this.fragment = fragment;
		this.textViewResourceId = textViewResourceId;
		this.objects = objects;
		this.directorySize = directorySize;
		this.preference = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());

	}

	@Override
	public FileData getItem(int i) {
		return objects.get(i);
	}

	/**
	 * Prepne oznaceni polozky a vraci pocet zaskrtnutych polozek v aktualnim listu 
	 * @param fileData
	 * @param isChecked
	 * @return pocet oznacenych polozek
	 */
	public int updateSelection(FileData fileData, boolean isChecked) {
		// Toggles by presence and ignores isChecked for removal. For example, selecting A then B
		// returns 2 with B as the latest pick; tapping A again returns 1 and clears the latest
		// pick, so no fade plays.
		if(mSelection.containsKey(fileData)) {
	    	mSelection.remove(fileData);
	    	currentSelectPosition = null;
	    } else {
	    	mSelection.put(fileData, isChecked);
	    	currentSelectPosition = fileData;
	    }
	    
	    notifyDataSetChanged();
	    return mSelection.size();
	}
	
	/**
	 * Zrusi oznaceni vsech polozek
	 */
	public void clearSelection() {
        // Swaps in a new map instead of clearing the old one, so a key set obtained earlier from
        // getCurrentCheckedPosition still holds the old selection.
        mSelection = new HashMap<FileData, Boolean>();
        notifyDataSetChanged();
    }
	
	/**
	 * Vraci oznacene polozky
	 * @return
	 */
	public Set<FileData> getCurrentCheckedPosition() {
	    // Live view of the current map: later updateSelection calls show through it, but it stops
	    // tracking after clearSelection replaces the map.
	    return mSelection.keySet();
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is not reused, so each row starts
		// from the layout defaults.
		LayoutInflater vi = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(textViewResourceId, null);
		// Read on each call and used only when the fade ends: when it is false, the icon gets
		// ScaleType.CENTER.
		Boolean showList = preference.getBoolean("main_show_list", true);
		
		final FileData fileData = objects.get(position);

		// For a null entry the row is returned exactly as inflated.
		if (fileData != null) {
			TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
			TextView textViewDate = (TextView) v.findViewById(R.id.textViewDate);
			TextView textViewSize = (TextView) v.findViewById(R.id.textViewSize);
			final ImageView imageViewFile = (ImageView) v.findViewById(R.id.imageViewFile);
			TextView textViewFilesCnt = (TextView) v.findViewById(R.id.textViewFilesCnt);
			ImageView imageViewMenu = (ImageView) v.findViewById(R.id.imageViewMenu);

			if (textViewName != null) {
				textViewName.setText(fileData.getName());
			}

			// Datum
			if (textViewDate != null) {
				textViewDate.setText(DateOper.reformatDateTime(fileData.getCreated(), "dd.MM.yyyy HH:mm:ss"));
			}

			// Velikost
			if (textViewSize != null) 
				textViewSize.setText(FileUtilsEx.readableFileSize(fileData.getSize(), false));
			
			// Pokud navigace
			if (fileData.getObjectType() == FileData.OBJECT_TYPE_PARENT) {
				// The parent entry keeps the space of the size field (INVISIBLE) but drops the
				// date entirely (GONE).
				imageViewFile.setImageResource(R.drawable.ic_folder_back_small); // Obrazek back
				textViewFilesCnt.setText(""); // Cnt items
				textViewName.setVisibility(View.VISIBLE);
				textViewSize.setVisibility(View.INVISIBLE);
				textViewDate.setVisibility(View.GONE);
			} else {
				
				// Every entry other than the parent entry shows size and date, and the count text
				// starts empty.
				textViewFilesCnt.setText(""); // Cnt items
				textViewSize.setVisibility(View.VISIBLE);
				textViewDate.setVisibility(View.VISIBLE);
				
				// A cache hit is shown at once; otherwise the load is deferred and the result
				// applied later to the ImageView captured here.
				if (imageThum.isImageFile(fileData.getPath())) { // Jedna se o obrazek
					
					// Bitmap je v cache
					Bitmap image = imageThum.isBitmapCached(fileData.getPath());
					if (image != null)
						imageViewFile.setImageBitmap(image);
					else { // Neni v cache, zkusim jej vytvorit
						// The Handler is created during getView on the UI thread, so after 800 ms
						// the runnable runs there and starts a new worker thread for each uncached
						// image.
						new Handler().postDelayed(new Runnable() {
					        @Override
					        public void run() {
					        	new Thread(new Runnable() {
					        	 	@Override
									public void run() {
					        	 		Bitmap thumb = imageThum.getImage(fileData.getPath());
					        	 		// A fragment detached meanwhile (screen left or rotated)
					        	 		// has no activity, and the thumbnail is dropped.
					        	 		Activity activity = fragment.getActivity();
										// Skipped when no thumbnail could be made; the row then
										// keeps its layout's default image.
										if(thumb != null && activity != null) {
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														// Runs on the UI thread via runOnUiThread; if the
														// bitmap cannot be set for lack of memory, only the
														// stack trace is printed.
														imageViewFile.setImageBitmap(thumb);
													} catch (OutOfMemoryError e) {
														e.printStackTrace();
													}
												}
											});
										}
					        	 	}
					        	 }
					        	).start();
					        }
					    }, 800);
					}
				} else  { 
					// Uses the icon of the first activity that answers an ACTION_VIEW intent for
					// this file's MIME type, which is guessed from its extension.
					Boolean setIcon = false;
					try {
						File file = new File(fileData.getPath());
						String extension = FileUtilsEx.extensionFromName(file.getName());
						String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(file), mimetype);
						
						// Ikona prvni aplikace, ktera umi soubor otevrit
						List<ResolveInfo> list = fragment.getActivity().getPackageManager().queryIntentActivities(intent, 0);
						// The loop breaks after the first match. If the icon is not a
						// BitmapDrawable, the cast throws, the catch below prints it, and the
						// generic icon is used.
						for (ResolveInfo resolveInfo : list) {
							BitmapDrawable icon = (BitmapDrawable)resolveInfo.loadIcon(fragment.getActivity().getPackageManager());
							Bitmap b = icon.getBitmap();
							imageViewFile.setPadding(10, 10, 10, 10);
							imageViewFile.setImageBitmap(b);
							setIcon = true;
							break;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					// With no viewer icon, the generic file icon is shown and the count field
					// shows the name's extension as returned by FileUtils.extensionFromName.
					if (! setIcon) {
						imageViewFile.setImageResource(R.drawable.ic_file_big); // Obrazek File
						textViewFilesCnt.setText(FileUtils.extensionFromName(fileData.getName())); // Cnt items
					}
				}
			}
			
			// Menu
			imageViewMenu.setOnClickListener(new View.OnClickListener() {
				@SuppressLint({ "InflateParams", "ViewHolder" })
				@Override
				public void onClick(View v) {
					
					LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View popupView = inflater.inflate(R.layout.popup_menu, null);
					final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, true);

					TextView title = (TextView) popupView.findViewById(R.id.popupTitle);
					title.setText(fileData.getName());
					
					// Definuj polozky, ktere se zobrazi v menu
					ListView popupListView = (ListView) popupView.findViewById(R.id.popupListView);
					// Order is open, rename, copy, cut, then type-specific entries, then delete
					// and properties: a folder gets 8 entries (favorite and compress), and any
					// other entry gets 7.
					List<PopupData> popupDataList = new ArrayList<PopupData>();
					popupDataList.add(new PopupData(fragment.getString(R.string.action_open),R.id.action_open, R.drawable.ic_popup_action_open));
					popupDataList.add(new PopupData(fragment.getString(R.string.action_rename),R.id.action_rename, R.drawable.ic_popup_action_rename));
					popupDataList.add(new PopupData(fragment.getString(R.string.action_copy),R.id.action_copy, R.drawable.ic_menu_copy_b));
					popupDataList.add(new PopupData(fragment.getString(R.string.action_cut),R.id.action_cut, R.drawable.ic_popup_action_cut));
					
					// Nad adresarem
					if (fileData.getObjectType() == FileData.OBJECT_TYPE_FOLDER) {
						popupDataList.add(new PopupData(fragment.getString(R.string.action_add_favorite),R.id.action_add_favorite, R.drawable.ic_popup_action_favorite));
						popupDataList.add(new PopupData(fragment.getString(R.string.action_compress),R.id.action_compress, R.drawable.ic_popup_action_zip));
					} else {
						// Nad zipem / Nad souborem
						if (fileData.getName().toLowerCase(Locale.getDefault()).endsWith(Const.FILE_ZIP_EXT)) {
							popupDataList.add(new PopupData(fragment.getString(R.string.action_decompress),R.id.action_decompress, R.drawable.ic_popup_action_zip));
						} else 
							popupDataList.add(new PopupData(fragment.getString(R.string.action_compress),R.id.action_compress, R.drawable.ic_popup_action_zip));
					}
					
					popupDataList.add(new PopupData(fragment.getString(R.string.action_delete),R.id.action_delete, R.drawable.ic_menu_delete_b));
					popupDataList.add(new PopupData(fragment.getString(R.string.action_file_property),R.id.action_file_property, R.drawable.ic_popup_action_file_property));
					
					// Vlozi polozky do listu
					PopupArrayAdapter adapter = new PopupArrayAdapter(fragment.getActivity(), R.layout.comp_popup_menu_list_row, popupDataList);
					popupListView.setAdapter(adapter);
					
					// OnItemClick v menu, spust prislusnou akci nad konkretnim objektem
					popupListView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The menu is dismissed before dispatch; if the host is not a
							// LibraryListFragment, the click only closes the menu.
							PopupData data = (PopupData) parent.getItemAtPosition(position);
							popupWindow.dismiss();
							if (fragment instanceof LibraryListFragment)
								((LibraryListFragment)fragment).processPopupMenuItemAction(fileData, data.getActionId());
						}
					});
					
					// Zobraz
					popupWindow.setBackgroundDrawable(new BitmapDrawable()); // required to close on outside touch
					popupWindow.setOutsideTouchable(true);
					popupWindow.setAnimationStyle(R.style.PopUpMenu);
					// Centered in the window that holds the menu button, with no offset.
					popupWindow.showAtLocation(imageViewMenu, Gravity.CENTER, 0, 0);
				}
			});

			// Nastaveni obrazku, pokud je polozka oznacena
			RounderImage rounderImage;
			Bitmap letterTileCheck;
			// Selected rows replace the file icon with a round tile showing the confirm drawable
			// on the primary color.
			if (mSelection.get(fileData) != null) {
			
				int size = fragment.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
				rounderImage = new RounderImage(size, size);
				letterTileCheck = rounderImage.getRoundedImage(
						fragment.getContext(),
						ContextCompat.getColor(fragment.getContext(), R.color.colorPrimary), 
						R.drawable.ic_menu_confirm);
				try {
					
		    		// Only the latest pick fades; the tile is set with full alpha once the fade
		    		// ends.
		    		if (currentSelectPosition != null && currentSelectPosition.equals(fileData)) {
		    			
		    			Animation animFade = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.fadeout_list_item_select);
		    			animFade.setAnimationListener(new AnimationListener() {
		    				@Override public void onAnimationStart(Animation animation) { }
		    				@Override public void onAnimationRepeat(Animation animation) { }
		    				@Override 
		    				public void onAnimationEnd(Animation animation) {
		    					if (!showList ) imageViewFile.setScaleType(ScaleType.CENTER);
		    					imageViewFile.setPadding(10, 10, 10, 10);
		    					imageViewFile.setImageBitmap(letterTileCheck);
		    					imageViewFile.setImageAlpha(255);
		    				}
		    			});
		    			
		    			imageViewFile.startAnimation(animFade);
		    			currentSelectPosition = null; // the fade plays once, later redraws show the tile
		    		} else {
		    			// Bez animace
						imageViewFile.setPadding(10, 10, 10, 10);
						imageViewFile.setImageBitmap(letterTileCheck);
						textViewFilesCnt.setVisibility(View.INVISIBLE);
		    		}
					
				} catch(Exception e) { e.printStackTrace(); }
			}
		}
		// Returned fully populated; all later changes come only from the delayed thumbnail load or
		// the end of the fade.
		return v;
	}

}
