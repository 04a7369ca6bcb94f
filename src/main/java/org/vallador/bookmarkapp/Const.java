/*
 * Holds the app's shared constants: preference key names, in-app purchase identifiers, the folders
 * on external storage used for backups, the edition codes and an SDK level limit.
 */
package org.vallador.bookmarkapp;

import android.os.Environment;

public class Const {

	public static final String PREFKEY_INIT_INSTALLED = "PREFKEY_INIT_INSTALLED";
	
	public static final String PREFKEY_SELECTED_FOLDER_ID = "PREFKEY_SELECTED_FOLDER_ID";
		
	public static final String PREFKEY_FOLDER_POSITION = "PREFKEY_FOLDER_POSITION";

	public static final String PREFKEY_FOLDER_POSITION_Y = "PREFKEY_FOLDER_POSITION_Y";

	public static final String PREFKEY_EDITION = "PREFKEY_EDITION";

	public static final String PREFKEY_HIDE_AD = "PREFKEY_HIDE_AD";

	/** Root URL of the Drive service GoogleDrive talks to (default Drive.DEFAULT_ROOT_URL). */
	public static final String PREFKEY_DRIVE_ROOT_URL = "PREFKEY_DRIVE_ROOT_URL";

	public static final String SKU_PREMIUM = "premium";
	public static final String SKU_PREMIUM_SUBSCRIPTION = "";
	
	/**
	 * Built once when the class loads, from the external storage root. The trailing slashes let
	 * BACKUP_DIR nest under APP_DIR and let file names be appended directly.
	 */
	public static final String APP_DIR = Environment.getExternalStorageDirectory().toString() + "/BookmarkApp/";
	public static final String BACKUP_DIR = APP_DIR + "backup/";
	public static final String BACKUP_FILE_NAME_FOR_GOOGLE_DRIVE = "BookmarkAppBackupData";

	/**
	 * Edition codes 0 and 1 tell the standard edition from the premium one.
	 */
	public static final int EDITION_STANDARD = 0;
	public static final int EDITION_PREMIUM = 1;

	public static final int LIMIT_SDK = android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

}
