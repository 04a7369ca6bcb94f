/*
 * A plain holder with no checks: each setter stores its argument and each getter returns it, so a
 * new Folder has 0 in every number field and a null folderName until set. Nothing ties the fields
 * together, so changing one leaves the others as they were.
 */
package org.vallador.bookmarkapp;

/**
 * フォルダ
 * 
 * One row of the folders table (see DbAdapter). kind is one of DbAdapter.KIND_*, isOpen one of
 * DbAdapter.ISOPEN_*, show one of DbAdapter.SHOW_*; a top-level folder has level 0 and parent
 * DbAdapter.PARENT_NOTHING.
 */
public class Folder {

	private long id;
	private long kind;
	private long parent;
	private long level;
	private long seq;
	private String folderName;
	private int color;
	private int sortKindBookmark;
	private int isOpen;
	private int show;
	/**
	 * Stored counts, not computed from any list; they change only through their setters.
	 */
	private int childFolderCount;
	private int childBookmarkCount;
	/**
	 * created and updated are plain longs that no setter here fills in; each must be set by the
	 * caller.
	 */
	private long created;
	private long updated;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getKind() {
		return kind;
	}

	public void setKind(long kind) {
		this.kind = kind;
	}

	public long getParent() {
		return parent;
	}

	/**
	 * level and the child counts are not touched here, so moving a folder needs setLevel as well.
	 */
	public void setParent(long parent) {
		this.parent = parent;
	}

	public long getLevel() {
		return level;
	}

	public void setLevel(long level) {
		this.level = level;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getSortKindBookmark() {
		return sortKindBookmark;
	}

	public void setSortKindBookmark(int sortKindBookmark) {
		this.sortKindBookmark = sortKindBookmark;
	}

	public int getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(int isOpen) {
		this.isOpen = isOpen;
	}

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}

	public int getChildFolderCount() {
		return childFolderCount;
	}

	public void setChildFolderCount(int childFolderCount) {
		this.childFolderCount = childFolderCount;
	}

	public int getChildBookmarkCount() {
		return childBookmarkCount;
	}

	public void setChildBookmarkCount(int childBookmarkCount) {
		this.childBookmarkCount = childBookmarkCount;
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
}
