/*
 * Turns a list of PopupData into menu rows, each showing the entry's label and icon;
 * LibraryAdapter uses it for its per-file popup menu.
 */
package cz.dortedex.cofile.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dortedex.cofile.R;

import java.util.List;

public class PopupArrayAdapter extends ArrayAdapter<PopupData> {

	private List<PopupData> items;	
	Activity mainActivity;
	int resourceId;
	
	public PopupArrayAdapter(Activity mainActivity, int resourceId, List<PopupData> items) {
		super(mainActivity, resourceId, items);
		this.mainActivity = mainActivity;
		this.resourceId = resourceId;
		this.items = items;
	}
	
	@Override
	public PopupData getItem(int i) {
		return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated per call; the label is set only when the layout has the TextView,
		// while the icon is set unconditionally.
		LayoutInflater vi = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(resourceId, null);
		PopupData popupData = items.get(position);

		if (popupData != null) {
			
			TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
			if (textViewName != null)
				textViewName.setText(popupData.getName());
			
			ImageView imageViewFile = (ImageView) v.findViewById(R.id.imageView);
			imageViewFile.setImageResource(popupData.getImageId());
			
		}

		return v;
	}
}
