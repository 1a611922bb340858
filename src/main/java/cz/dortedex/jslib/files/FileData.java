/*
 * Holds one entry of a file listing (a parent link, a folder or a file) with its name, path, size,
 * creation value, selection flag and image id, and sorts entries by name. Instances can be sent
 * through an Android Parcel. writeToParcel and the private Parcel constructor must handle fields
 * in the same order. The File object and subObjectCount are not in the parcel, so a restored copy
 * has a null file and a count of 0.
 */
package cz.dortedex.jslib.files;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

@SuppressLint("DefaultLocale") public class FileData implements Comparable<FileData>, Parcelable {

	/**
	 * Values for objectType; the code here only stores and returns them and never checks them.
	 */
	public static final int OBJECT_TYPE_PARENT = 0;
	public static final int OBJECT_TYPE_FOLDER = 1;
	public static final int OBJECT_TYPE_FILE = 2;
	
	private String name;
	private String path;
	private File file;
	private Long size;
	private Long created;
	private int objectType;
	private int subObjectCount = 0;
	private Boolean selected;
	private int imageId = -1;
	
	/**
	 * Reads back in exactly the order writeToParcel writes: name, size, created, path, objectType,
	 * imageId, selected.
	 */
	private FileData(Parcel in) {
		name         = in.readString();
		size         = in.readLong();
		created      = in.readLong();
		path         = in.readString();
		objectType   = in.readInt();
		imageId      = in.readInt();
		
		// The flag travels as an int; only 1 gives true, so any other value reads as false.
		int isSelected = in.readInt();
		selected = false;
		if (isSelected == 1)selected = true;
	}
	
	public FileData(File file, String name, String path, Long size, Long created, int objectType) {
		this.file = file;
		this.name = name;
		this.path = path;
		this.size = size;
		this.created = created;
		this.objectType = objectType;
		selected = false;
	}
	
	public FileData(String name, String path, Long size, Long created, int objectType) {
		this.name = name;
		this.path = path;
		this.size = size;
		this.created = created;
		this.objectType = objectType;
		selected = false;
	}

	public FileData(String name, String path, Long size, Long created, int objectType, int subObjectCount) {
		this.name = name;
		this.path = path;
		this.size = size;
		this.created = created;
		this.objectType = objectType;
		this.subObjectCount = subObjectCount;
		selected = false;
	}
	
	/**
	 * Only the constructor that takes a File sets file, so on objects from the other constructors
	 * or from a parcel this call throws NullPointerException.
	 */
	public String getParent() {return file.getParent();} 
	public File getFile() {return file;}
	public String getName() {return name;} 
	public String getPath() {return path;}
	public Long getSize() {return size;}
	public Long getCreated() {return created;}
	public int getObjectType() {return objectType;}
	public int getSubObjectCount() {return subObjectCount;}
	public Boolean getSelected() {return selected;}
	@SuppressLint("DefaultLocale") public void setSelected(Boolean selected) {this.selected = selected;};
	public int getImageId() {return imageId;}
	public void setImageId(int imageId) {this.imageId = imageId;}
	
	
	
	/**
	 * Compares case-insensitively, so "b.txt" sorts after "A.txt". A null name on this object
	 * throws IllegalArgumentException, and a null name on o throws NullPointerException.
	 */
	@SuppressLint("DefaultLocale") @Override public int compareTo(FileData o) {
		if (name != null) {
			return name.toLowerCase().compareTo(o.getName().toLowerCase()); 
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeLong(size);
		dest.writeLong(created);
		dest.writeString(path);
		dest.writeInt(objectType);
		dest.writeInt(imageId);
		if (selected)dest.writeInt(1);
		else dest.writeInt(0);
	}

	public static final Parcelable.Creator<FileData> CREATOR = new Parcelable.Creator<FileData>() {
		@Override
		public FileData createFromParcel(Parcel in) {
			return new FileData(in);
		}

		@Override
		public FileData[] newArray(int size) {
			return new FileData[size];
		}
	};
	
}
