/*
 * Singleton holding fixed storage root paths to search. getInstance adds the four entries once,
 * when it first creates the instance.
 */
package com.telrilia.camera.manager;

import java.util.ArrayList;

public class SearchDirListManager {
	private static SearchDirListManager mSearchDirListManager = null;
	private static ArrayList<String> dirlist = new ArrayList();

	public static SearchDirListManager getInstance(){
		if (mSearchDirListManager == null){
			mSearchDirListManager = new SearchDirListManager();
			dirlist.add("/storage/");
			dirlist.add("/mnt/m_internal_storage");
			dirlist.add("/mnt/");
			dirlist.add("/UsbStorage/");
		}
		return mSearchDirListManager;
	}

	/**
	 * Returns the shared list itself, so changes made by callers persist.
	 */
	public ArrayList<String> getDirList(){
		return dirlist;
	}
}
