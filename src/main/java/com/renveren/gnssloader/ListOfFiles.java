/*
 * Collects file entries and compares their count with an expected count to tell when a listing is
 * finished. Callers set the expected count with setClaimedFile, append one entry per file with Add
 * and poll processIsCompleted; every method except get locks on the instance.
 */
package com.renveren.gnssloader;

import java.util.ArrayList;
import java.util.Date;

public class ListOfFiles
{
	private static final String TAG = "ListOfFiles";
	private ArrayList<DataFile> mDataFiles;
	private int mClaimedNumberOfFiles;
	
	ListOfFiles()
	{
		mDataFiles = new ArrayList<DataFile>();
		mClaimedNumberOfFiles = 0;
	}

	public void clear()
	{
		synchronized(this)
		{
			mDataFiles.clear();
			mClaimedNumberOfFiles = 0;
		}
	}
	void setClaimedFile(int aClaimedNumberOfFiles)
	{
		synchronized(this)
		{
			mClaimedNumberOfFiles = aClaimedNumberOfFiles;
		}
	}

	void Add(String nameFile, int sizeFile, Date dateFile)
	{
		synchronized(this)
		{
			DataFile file = new DataFile();
			file.nameFile = nameFile;
			file.sizeFile = sizeFile;
			file.dateFile = dateFile;
			mDataFiles.add(file);
		}
	}

	ArrayList<DataFile> get()
	{
		// Returns the live list itself, outside the lock that the other methods hold.
		return mDataFiles;
	}

	void remove(int index)
	{
		synchronized(this)
		{
			try
			{
				// An out-of-range index is ignored and the list stays unchanged.
				mDataFiles.remove(index);
			}
			catch (IndexOutOfBoundsException e) {}
		}
	}
	
	synchronized DataFile getLastData()
	{
		DataFile lastData = null;
		int numberOfFile = mDataFiles.size();
		
		if (numberOfFile > 0)
		{
			lastData = mDataFiles.get(0);
			for(int i = 1; i < numberOfFile; ++i)
			{
				// Only a strictly later date replaces the current pick, so among equal dates the
				// earliest-added entry wins.
				if (mDataFiles.get(i).dateFile.after(lastData.dateFile))
				{
					lastData = mDataFiles.get(i);
				}
			}
		}
		
		return lastData;
	}

	boolean processIsCompleted()
	{
		synchronized(this)
		{
			return (mClaimedNumberOfFiles == mDataFiles.size());
		}
	}

}
