/*
 * Carries a file's name, size and date across Android component boundaries as a Parcelable;
 * CREATOR rebuilds instances through the Parcel constructor.
 */
package com.renveren.gnssloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DataFile implements Parcelable {
	public String nameFile;
	public int sizeFile;
	public Date dateFile;
	
	DataFile() {
		nameFile = "";
		sizeFile = 0;
		dateFile = null;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(nameFile);
	    dest.writeInt(sizeFile);
	    dest.writeSerializable(dateFile);
	}
	
	public static final Parcelable.Creator<DataFile> CREATOR
	    = new Parcelable.Creator<DataFile>() {
	    public DataFile createFromParcel(Parcel in) {
	        return new DataFile(in);
	    }

	    public DataFile[] newArray(int size) {
	        return new DataFile[size];
	    }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
	 * misaligns every field after the change.
	 */
	DataFile(Parcel in) {
		nameFile = in.readString();
		sizeFile = in.readInt();
		dateFile = (Date)in.readSerializable();
	}
}
