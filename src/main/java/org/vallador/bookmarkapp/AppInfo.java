package org.vallador.bookmarkapp;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Date;

/**
 * アプリ情報
 * 
 * An installed activity that can open a bookmark: its label, icon, the package and class that
 * start it, and the date its APK was last updated.
 */
public class AppInfo {

	private CharSequence title;
	private String packageName;
	private String className;
	private Drawable icon;
	private Date updateDate;

	public CharSequence getTitle() {
		return title;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	/**
	 * 更新日付をAPKファイルの更新日時から設定する
	 * @param apkPath インストールされたAPKのパス
	 */
	public void setUpdateDateFromDir(String apkPath) {
		// lastModified is 0 for a file that does not exist, which gives the epoch.
		File apkFile = new File(apkPath);
		updateDate = new Date(apkFile.lastModified());
	}
}
