/*
 * Holds one popup menu entry: its label, the action id passed back on click, and the icon resource
 * id, all fixed at construction.
 */
package cz.dortedex.cofile.adapters;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class PopupData {

	private int actionId = -1;
	private String name;
	private int imageId = -1;
	
	
	public PopupData(String name, int actionId, int imageId) {
		this.name = name;
		this.actionId = actionId;
		this.imageId = imageId;
	}


	public String getName() {
		return name;
	}


	public int getActionId() {
		return actionId;
	}


	public int getImageId() {
		return imageId;
	}

	
}
