/*
 * A plain holder with no checks: each setter stores its argument as given and each getter returns
 * it. A new Bookmark therefore has 0 in every number, null in title, url, favIcon, packageName,
 * className and appIcon, and checked false until a setter runs.
 */
package org.vallador.bookmarkapp;

import android.graphics.drawable.Drawable;

/**
 * ブックマーク
 * 
 * One row of the bookmarks table (see DbAdapter), plus two values that are not stored: the icon
 * of the app chosen to open it, and the check mark of a list row.
 */
public class Bookmark {

	private long id;
	/**
	 * folderId is a plain long; no check against any folder is made here, so any value is kept.
	 */
	private long folderId;
	private int tag;
	private long seq;
	private String title;
	private String url;
	/**
	 * The array is stored and handed back as the same reference, never copied, so changing its
	 * bytes after setFavIcon or getFavIcon changes this bookmark too.
	 */
	private byte[] favIcon;
	private int visitNum;
	private long visitDate;
	private int rank;
	private String packageName;
	private String className;
	/**
	 * created and updated are plain longs; no setter here fills them in when other fields change,
	 * so the caller must set them.
	 */
	private long created;
	private long updated;

	// 起動アプリのアイコン(DBには保存しない)
	private Drawable appIcon;
	// リストのチェック状態(DBには保存しない)
	private boolean checked;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public byte[] getFavIcon() {
		return favIcon;
	}

	public void setFavIcon(byte[] favIcon) {
		this.favIcon = favIcon;
	}

	public int getVisitNum() {
		return visitNum;
	}

	public void setVisitNum(int visitNum) {
		this.visitNum = visitNum;
	}

	public long getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(long visitDate) {
		this.visitDate = visitDate;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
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

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Only this field changes; a list showing the row is not told to redraw.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
