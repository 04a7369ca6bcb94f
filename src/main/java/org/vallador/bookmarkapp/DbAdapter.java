/*
 * Stores folders and bookmarks in one SQLite database and converts between table rows and Folder
 * or Bookmark objects. A caller builds it with a Context, calls open() before any query or write
 * and close() when done; every query and write goes through the db handle that open() sets.
 * Inserts and full updates write every mapped column from the model, while the narrow update
 * methods change one or a few columns of the row whose _id matches the model's id. Single-row
 * selects return an object and close their cursor, whereas list selects return an open Cursor that
 * the caller reads with getFolderFromCursor or getBookmarkFromCursor and must close.
 */
package org.vallador.bookmarkapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * Bookmark SQLite Adapter
 * 
 * フォルダテーブルおよびブックマークテーブル
 *
 */
public class DbAdapter {
	
	// フォルダ
	public static final long KIND_FOLDER  = 0L;
	// 通知
	public static final long KIND_NOTIFY = 5L;
	// 未分類
	public static final long KIND_UNFILED = 6L;
	// よく使うブックマーク
	public static final long KIND_FREQUENTLY = 7L;
	// 履歴
	public static final long KIND_HISTORY = 8L;
	// 新しいブックマークを追加する場所
	public static final long KIND_DEFAULT = 9L;
	
	// ブックマークの親は存在しない
	public static final long PARENT_NOTHING  = -9999888L;
	
	// フォルダの開閉状態　開いている
	public static final int ISOPEN_OPEN  = 1;
	// フォルダの開閉状態　閉じている
	public static final int ISOPEN_CLOSE = 2;
	
	// フォルダの表示状態　表示
	public static final int SHOW_VISIBLE   = 0;
	// フォルダの表示状態　非表示
	public static final int SHOW_INVISIBLE = 1;
	
	// テーブル名称
	public static final String TABLE = "TABLE";
	// テーブル：フォルダ
	public static final String TABLE_FOLDERS   = "folders";
	// テーブル：ブックマーク
	public static final String TABLE_BOOKMARKS = "bookmarks";
	
	// データベースADAPTEのコンテキスト情報格納
	private Context context;
	
	// データベースヘルパー
	private DbHelper dbHelper;
	// データベース
	private SQLiteDatabase db;
	
	/**
	 * File name handed to SQLiteOpenHelper; the same name always opens the same database file for
	 * this app.
	 */
	public static final String DATABASE_NAME = "bookmarkappdata";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to choose between
	 * onCreate and onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// テーブル作成(フォルダ)
	private static final String CREATE_TABLE_FOLDERS =
			"create table folders ("
			+ "_id integer primary key autoincrement, "
			+ "kind integer, "
			+ "parent integer, "
			+ "level integer, "
			+ "seq integer, "
			+ "folderName text, "
			+ "color integer, "
			+ "sortKindBookmark integer, "
			+ "isOpen integer, "
			+ "show integer, "
			+ "childFolderCount integer, "
			+ "childBookmarkCount integer, "
			+ "item1 text, "
			+ "item2 text, "
			+ "item3 text, "
			+ "num1 integer, "
			+ "num2 integer, "
			+ "num3 integer, "
			+ "created integer, "
			+ "updated integer);";

	// テーブル作成(ブックマーク)
	private static final String CREATE_TABLE_BOOKMARKS =
			"create table bookmarks ("
			+ "_id integer primary key autoincrement, "
			+ "folderId integer, "
			+ "tag integer, "
			+ "seq integer, "
			+ "title text, "
			+ "url text, "
			+ "favIcon blob, "
			+ "visitNum integer, "
			+ "visitDate integer, "
			+ "rank integer, "
			+ "packageName text, "
			+ "className text, "
			+ "item1 text, "
			+ "item2 text, "
			+ "item3 text, "
			+ "num1 integer, "
			+ "num2 integer, "
			+ "num3 integer, "
			+ "created integer, "
			+ "updated integer);";
	
	// 共通のカラム説明
	public static final String COL_ROWID = "_id";
	/**
	 * The rank column exists only in the bookmarks table.
	 */
	public static final String COL_RANK = "rank";
	/**
	 * Both tables have created and updated, but this class never fills them itself; it stores
	 * whatever the model carries.
	 */
	public static final String COL_CREATED = "created";
	public static final String COL_UPDATED = "updated";

	// カラム説明(フォルダ)
	public static final String COL_KIND = "kind";
	/**
	 * Holds the _id of the parent folder row; selectFolderChildren and countChildFolder match on
	 * it.
	 */
	public static final String COL_PARENT = "parent";
	/**
	 * Depth in the folder tree; selectFoldersByLevel filters on it.
	 */
	public static final String COL_LEVEL = "level";
	/**
	 * Shared by both tables and used as the main sort key in the folder and bookmark list queries,
	 * with created breaking ties between equal seq values.
	 */
	public static final String COL_SEQ = "seq";
	public static final String COL_FOLDERNAME = "folderName";
	public static final String COL_COLOR = "color";
	/**
	 * Stores one of the SORT_KIND_ values for the bookmarks in that folder.
	 */
	public static final String COL_SORT_KIND_BOOKMARK = "sortKindBookmark";
	/**
	 * Holds ISOPEN_OPEN or ISOPEN_CLOSE.
	 */
	public static final String COL_ISOPEN = "isOpen";
	/**
	 * Holds SHOW_VISIBLE or SHOW_INVISIBLE.
	 */
	public static final String COL_SHOW = "show";
	/**
	 * These two counts are stored values, not computed by SQL; they only change when a caller
	 * recounts with countChildFolder and countBookmarks and writes the result with
	 * updateParentFolder.
	 */
	public static final String COL_CHILD_FOLDER_COUNT = "childFolderCount";
	public static final String COL_CHILD_BOOKMARK_COUNT = "childBookmarkCount";
	
	// カラム説明(ブックマーク)
	public static final String COL_FOLDERID = "folderId";
	public static final String COL_TAG = "tag";
	public static final String COL_TITLE = "title";
	public static final String COL_URL = "url";
	/**
	 * Raw image bytes stored as a blob, or null when there is no icon.
	 */
	public static final String COL_FAVICON = "favIcon";
	/**
	 * Raised by one on each updateBookmarkVisit; any value above 0 puts the bookmark in the
	 * frequently-used query and count.
	 */
	public static final String COL_VISITNUM = "visitNum";
	/**
	 * Time in milliseconds from Calendar.getTimeInMillis, set by updateBookmarkVisit.
	 */
	public static final String COL_VISITDATE = "visitDate";
	public static final String COL_PACKAGENAME = "packageName";
	public static final String COL_CLASSNAME = "className";

	// カラム一覧
	private static final String[] TABLE_FOLDERS_ITEMS = new String[]{
		COL_ROWID,
		COL_KIND,
		COL_PARENT,
		COL_LEVEL,
		COL_SEQ,
		COL_FOLDERNAME,
		COL_COLOR,
		COL_SORT_KIND_BOOKMARK,
		COL_ISOPEN,
		COL_SHOW,
		COL_CHILD_FOLDER_COUNT,
		COL_CHILD_BOOKMARK_COUNT,
		COL_CREATED,
		COL_UPDATED
	};
	
	/**
	 * Projection for bookmark queries; the item and num columns are left out, and the order does
	 * not matter because getBookmarkFromCursor finds each column by name.
	 */
	private static final String[] TABLE_BOOKMARKS_ITEMS = new String[]{
		COL_ROWID,
		COL_FOLDERID,
		COL_SEQ,
		COL_TAG,
		COL_TITLE,
		COL_URL,
		COL_FAVICON,
		COL_VISITNUM,
		COL_VISITDATE,
		COL_RANK,
		COL_PACKAGENAME,
		COL_CLASSNAME,
		COL_CREATED,
		COL_UPDATED
	};
	
	// ブックマークのソートの種類
	public static final int SORT_KIND_CREATE_DATE         = 0;
	/**
	 * These values are stored in the sortKindBookmark column; each _REV value follows its forward
	 * kind, and SORT_KIND_SEQ uses the manual seq order.
	 */
	public static final int SORT_KIND_CREATE_DATE_REV     = 1;
	public static final int SORT_KIND_TITLE               = 2;
	public static final int SORT_KIND_TITLE_REV           = 3;
	public static final int SORT_KIND_RANK                = 4;
	public static final int SORT_KIND_RANK_REV            = 5;
	public static final int SORT_KIND_VISITNUM            = 6;
	public static final int SORT_KIND_VISITNUM_REV        = 7;
	public static final int SORT_KIND_SEQ                 = 8;

	/**
	 * データベースヘルパー
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			// No CursorFactory is passed, so the default cursors are used.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file has no tables yet, and creates both tables in one
			// step.
			db.execSQL(CREATE_TABLE_FOLDERS);
			db.execSQL(CREATE_TABLE_BOOKMARKS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
	
	/**
	 * コンストラクタ
	 * 
	 * DBAdaptを生成する
	 * 
	 * @param context コンテキスト
	 */
	public DbAdapter(Context context) {
		// Only the context is kept here; the helper and database are created later by open().
		this.context = context;
	}
	
	/**
	 * データベースを開く
	 * 既に開いている場合は一度閉じてから開き直す
	 * @throws SQLException DBが開けないとき
	 */
	public void open() throws SQLException {
		// A second open() closes the old handle first, so the adapter never holds two open handles
		// at once.
		if (db != null) {
			if (db.isOpen()) {
				db.close();
			}
		}
		
		dbHelper = new DbHelper(context);
		// On first use this creates the file and runs onCreate; if the database cannot be opened,
		// an SQLException subclass propagates to the caller.
		db = dbHelper.getWritableDatabase();
	}
	/**
	 * データベースを閉じる
	 */
	public void close() {
		// Must follow open(), because dbHelper and db stay null until open() sets them.
		dbHelper.close();
		db.close();
	}
	
	/**
	 * データベースＩＤを元に、フォルダを削除する
	 * @param rowId フォルダID
	 */
	public long deleteFolder(long rowId) {
		// Returns the number of rows deleted, 0 if no folder has this id; child folders and
		// bookmarks in the folder are left in place.
		return db.delete(TABLE_FOLDERS, COL_ROWID + "=" + rowId, null);
	}
	
	/**
	 * フォルダを挿入する
	 */
	public long insertFolder(Folder folder) {
		// _id is left out so SQLite assigns the next autoincrement value.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_KIND , folder.getKind());
		initialValues.put(COL_PARENT, folder.getParent());
		initialValues.put(COL_LEVEL, folder.getLevel());
		initialValues.put(COL_SEQ, folder.getSeq());
		initialValues.put(COL_FOLDERNAME, folder.getFolderName());
		initialValues.put(COL_COLOR, folder.getColor());
		initialValues.put(COL_SORT_KIND_BOOKMARK, folder.getSortKindBookmark());
		initialValues.put(COL_ISOPEN, folder.getIsOpen());
		initialValues.put(COL_SHOW, folder.getShow());
		initialValues.put(COL_CHILD_FOLDER_COUNT, folder.getChildFolderCount());
		initialValues.put(COL_CHILD_BOOKMARK_COUNT, folder.getChildBookmarkCount());
		initialValues.put(COL_CREATED, folder.getCreated());
		initialValues.put(COL_UPDATED, folder.getUpdated());

		// Returns the new row's _id, or -1 if the insert fails.
		return db.insert(TABLE_FOLDERS, null, initialValues);
	}

	/**
	 * フォルダを更新する
	 * フォルダIDは変更しないこと！
	 * @param folder フォルダ
	 */
	public void updateFolder(Folder folder) {
		// Rewrites every mapped column of the row whose _id equals folder.getId(); if no row
		// matches, nothing changes and no error is raised.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_KIND , folder.getKind());
		initialValues.put(COL_SORT_KIND_BOOKMARK, folder.getSortKindBookmark());
		initialValues.put(COL_PARENT, folder.getParent());
		initialValues.put(COL_LEVEL, folder.getLevel());
		initialValues.put(COL_SEQ, folder.getSeq());
		initialValues.put(COL_FOLDERNAME, folder.getFolderName());
		initialValues.put(COL_COLOR, folder.getColor());
		initialValues.put(COL_SORT_KIND_BOOKMARK, folder.getSortKindBookmark());
		initialValues.put(COL_ISOPEN, folder.getIsOpen());
		initialValues.put(COL_SHOW, folder.getShow());
		initialValues.put(COL_CHILD_FOLDER_COUNT, folder.getChildFolderCount());
		initialValues.put(COL_CHILD_BOOKMARK_COUNT, folder.getChildBookmarkCount());
		initialValues.put(COL_CREATED, folder.getCreated());
		initialValues.put(COL_UPDATED, folder.getUpdated());

		db.update(TABLE_FOLDERS, initialValues, COL_ROWID + "=" + folder.getId(), null);
	}

	/**
	 * フォルダのソートキーを更新する
	 * フォルダIDは変更しないこと！
	 * @param folder フォルダ
	 */
	public void updateFolderSeq(Folder folder) {
		// Only seq is written, so the other columns of the row keep their stored values.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_SEQ, folder.getSeq());

		db.update(TABLE_FOLDERS, initialValues, COL_ROWID + "=" + folder.getId(), null);
	}

	/**
	 * フォルダのブックマーク表示順を更新する
	 * フォルダIDは変更しないこと！
	 * @param folder フォルダ
	 */
	public void updateFolderSortKindBookmark(Folder folder) {
		// Only sortKindBookmark is written.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_SORT_KIND_BOOKMARK, folder.getSortKindBookmark());

		db.update(TABLE_FOLDERS, initialValues, COL_ROWID + "=" + folder.getId(), null);
	}
	
	/**
	 * ブックマークを挿入する
	 */
	public long insertBookmark(Bookmark bookmark) {
		// Each mapped column is copied from the model; _id is assigned by SQLite.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_FOLDERID, bookmark.getFolderId());
		initialValues.put(COL_TAG, bookmark.getTag());
		initialValues.put(COL_SEQ, bookmark.getSeq());
		initialValues.put(COL_TITLE, bookmark.getTitle());
		initialValues.put(COL_URL, bookmark.getUrl());
		initialValues.put(COL_FAVICON, bookmark.getFavIcon());
		initialValues.put(COL_VISITNUM, bookmark.getVisitNum());
		initialValues.put(COL_VISITDATE, bookmark.getVisitDate());
		initialValues.put(COL_RANK, bookmark.getRank());
		initialValues.put(COL_PACKAGENAME, bookmark.getPackageName());
		initialValues.put(COL_CLASSNAME, bookmark.getClassName());
		initialValues.put(COL_CREATED, bookmark.getCreated());
		initialValues.put(COL_UPDATED, bookmark.getUpdated());

		// Returns the new bookmark _id, or -1 if the insert fails.
		return db.insert(TABLE_BOOKMARKS, null, initialValues);
	}

	/**
	 * ブックマークを更新する
	 * ブックマークIDは変更しないこと！
	 * @param bookmark ブックマーク
	 */
	public void updateBookmark(Bookmark bookmark) {
		// Full rewrite keyed on bookmark.getId(); visit count and date are also overwritten with
		// the model's values.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_FOLDERID, bookmark.getFolderId());
		initialValues.put(COL_TAG, bookmark.getTag());
		initialValues.put(COL_SEQ, bookmark.getSeq());
		initialValues.put(COL_TITLE, bookmark.getTitle());
		initialValues.put(COL_URL, bookmark.getUrl());
		initialValues.put(COL_FAVICON, bookmark.getFavIcon());
		initialValues.put(COL_VISITNUM, bookmark.getVisitNum());
		initialValues.put(COL_VISITDATE, bookmark.getVisitDate());
		initialValues.put(COL_RANK, bookmark.getRank());
		initialValues.put(COL_PACKAGENAME, bookmark.getPackageName());
		initialValues.put(COL_CLASSNAME, bookmark.getClassName());
		initialValues.put(COL_CREATED, bookmark.getCreated());
		initialValues.put(COL_UPDATED, bookmark.getUpdated());
		

		db.update(TABLE_BOOKMARKS, initialValues, COL_ROWID + "=" + bookmark.getId(), null);
	}

	/**
	 * ブックマークのフォルダIDを更新する
	 * ブックマークIDは変更しないこと！
	 * @param bookmark ブックマーク
	 */
	public void updateBookmarkFolderId(Bookmark bookmark) {
		// Moves the bookmark to another folder; the stored child counts of both folders stay as
		// they were until a caller recounts them.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_FOLDERID, bookmark.getFolderId());

		db.update(TABLE_BOOKMARKS, initialValues, COL_ROWID + "=" + bookmark.getId(), null);
	}

	/**
	 * ブックマークのFavicon画像を更新する
	 * ブックマークIDは変更しないこと！
	 * @param bookmark ブックマーク
	 */
	public void updateBookmarkFavIcon(Bookmark bookmark) {
		// Only the icon bytes change; a null icon stores SQL NULL.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_FAVICON, bookmark.getFavIcon());

		db.update(TABLE_BOOKMARKS, initialValues, COL_ROWID + "=" + bookmark.getId(), null);
	}

	/**
	 * ブックマークのソートキーを更新する
	 * ブックマークIDは変更しないこと！
	 * @param bookmark ブックマーク
	 */
	public void updateBookmarkSeq(Bookmark bookmark) {
		// Only seq changes, which changes the bookmark's place in selectBookmarks results.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_SEQ, bookmark.getSeq());

		db.update(TABLE_BOOKMARKS, initialValues, COL_ROWID + "=" + bookmark.getId(), null);
	}
	
	/**
	 * ブックマークの訪問回数、訪問日を更新する
	 * ブックマークIDは変更しないこと！
	 * @param bookmark ブックマーク
	 */
	public void updateBookmarkVisit(Bookmark bookmark) {
		// Reloads the stored row, so the count goes up from the stored value rather than from
		// whatever the caller's object holds; only the id of the argument is used.
		Bookmark storedBookmark = selectBookmark(bookmark.getId());
		// An id with no row ends the call without any write.
		if (storedBookmark == null) {
			return;
		}
		
		Calendar cal = Calendar.getInstance();
		// Current wall-clock time in milliseconds, which becomes the new visitDate.
		long now = cal.getTimeInMillis();
		
		storedBookmark.setVisitDate(now);
		// Example: a stored visitNum of 3 becomes 4, and visitDate becomes the current time.
		storedBookmark.setVisitNum(storedBookmark.getVisitNum() + 1);

		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_VISITNUM, storedBookmark.getVisitNum());
		initialValues.put(COL_VISITDATE, storedBookmark.getVisitDate());

		// Only visitNum and visitDate are written; all other columns keep their stored values.
		db.update(TABLE_BOOKMARKS, initialValues, COL_ROWID + "=" + storedBookmark.getId(), null);
	}

	/**
	 * フォルダの子フォルダ数、子ブックマーク数、開閉状態をアップデートする
	 * @param folder フォルダ
	 */
	public void updateParentFolder(Folder folder) {
		// Writes both child counts and isOpen together; the caller must have computed the counts
		// beforehand.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_CHILD_FOLDER_COUNT, folder.getChildFolderCount());
		initialValues.put(COL_CHILD_BOOKMARK_COUNT, folder.getChildBookmarkCount());
		initialValues.put(COL_ISOPEN, folder.getIsOpen());
		
		db.update(TABLE_FOLDERS, initialValues, COL_ROWID + "=" + folder.getId(), null);
	}

	/**
	 * フォルダの開閉状態を更新する
	 * 他の項目は見ない
	 * @param folder 対象フォルダ
	 */
	public void updateFolderIsOpen(Folder folder) {
		// Changes only isOpen of the one row with this folder's id.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_ISOPEN, folder.getIsOpen());

		db.update(TABLE_FOLDERS, initialValues, COL_ROWID + "=" + folder.getId(), null);
	}

	/**
	 * 種別がフォルダである全フォルダの開閉状態を更新する
	 * 他の項目は見ない
	 * @param isOpen 開閉フラグ
	 */
	public void updateFolderIsOpen(int isOpen) {
		// Applies to every row with kind KIND_FOLDER at once; rows of the other kinds keep their
		// isOpen.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_ISOPEN, isOpen);

		db.update(TABLE_FOLDERS, initialValues, COL_KIND + "=" + KIND_FOLDER, null);
	}

	/**
	 * フォルダの表示状態を更新する
	 * 他の項目は見ない
	 * @param folder 対象フォルダ
	 */
	public void updateFolderShow(Folder folder) {
		// Changes only the show column of this folder's row.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_SHOW, folder.getShow());

		db.update(TABLE_FOLDERS, initialValues, COL_ROWID + "=" + folder.getId(), null);
	}

	/**
	 * フォルダを1件検索する
	 * @return　対象フォルダ
	 */
	public Folder selectFolderByKind(long kind) {
		// Returns the first row with this kind, or null if there is none; the query has no ORDER
		// BY, so if several rows share the kind, SQLite decides which one comes first.
		Folder folder = null;
		
		// The kind is bound as a string argument; the integer affinity of the column makes SQLite
		// compare it as a number.
		String where = DbAdapter.COL_KIND + " = ?";
		String[] params = {"" + kind};
		Cursor c = db.query(DbAdapter.TABLE_FOLDERS, TABLE_FOLDERS_ITEMS, where, params,
				null, null, null);
		try {
			if (c.moveToFirst()) {
				// フォルダ情報作成
				folder = getFolderFromCursor(c);
			} 
		} finally {
			// The cursor is closed in finally, so it is released even if building the Folder
			// throws.
			c.close();
		}
		return folder;
		
	}
	
	/**
	 * フォルダを1件検索する
	 * @return　対象フォルダ
	 */
	public Folder selectFolder(long id) {
		// Looks up by primary key, so at most one row matches; returns null when none does.
		Folder folder = null;
		
		String where = DbAdapter.COL_ROWID + " = ?";
		String[] params = {"" + id};
		Cursor c = db.query(DbAdapter.TABLE_FOLDERS, TABLE_FOLDERS_ITEMS, where, params,
				null, null, null);
		try {
			if (c.moveToFirst()) {
				// フォルダ情報作成
				folder = getFolderFromCursor(c);
			} 
		} finally {
			c.close();
		}
		return folder;
		
	}
	
	/**
	 * 指定したレベルのフォルダを検索する
	 * @param level レベル
	 * @return 対象フォルダのカーソル
	 */
	public Cursor selectFoldersByLevel(long level) {
		// where句
		String where = COL_LEVEL + " = ?";
		// The Cursor is returned open and sorted by seq then created; the caller must close it.
		String[] params = {"" + level};
		
		// クエリ発行
		Cursor c = db.query(TABLE_FOLDERS, TABLE_FOLDERS_ITEMS, 
				where, params, null, null, "seq, created");
		
		return c;
	}
	
	/**
	 * 指定したフォルダの子フォルダを取得する
	 * @param id 親フォルダのID
	 * @return 結果カーソル
	 */
	public Cursor selectFolderChildren(long id) {
		// where句
		String where = COL_PARENT + " = ?";
		// Matches only direct children through parent, not deeper descendants.
		String[] params = {"" + id};
		
		// クエリ発行
		Cursor c = db.query(DbAdapter.TABLE_FOLDERS, TABLE_FOLDERS_ITEMS, 
				where, params, null, null, "seq,created");
		
		return c;
	}
	
	/**
	 * フォルダの件数を取得する
	 * @return 取得フォルダ数
	 */
	public int countFolder() {
		// SQL文組み立て
		String sql = "select count(" + COL_ROWID + ") from " + TABLE_FOLDERS; 
		
		// クエリ発行
		Cursor c = db.rawQuery(sql, null);
		// count() always returns exactly one row, so the 0 fallback is only a guard.
		try {
			// 見つかったらカウント
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			c.close();
		}
		return 0;
	}
	
	/**
	 * フォルダの子フォルダ件数を取得する
	 * @param parent 親フォルダのID
	 * @return 子フォルダ数
	 */
	public int countChildFolder(long parent) {
		// SQL文組み立て
		String[] params = {"" + parent};
		// Counts rows whose parent is the given id; an id with no children yields 0.
		String sql = "select count(" + COL_ROWID + ") from " + TABLE_FOLDERS 
				+ " where " + COL_PARENT + " = ?"; 
		
		// クエリ発行
		Cursor c = db.rawQuery(sql, params);
		try {
			// 見つかったらカウント
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			c.close();
		}
		return 0;
	}

	/**
	 * カーソルからフォルダ情報を作成する
	 * @param c フォルダカーソル
	 * @return フォルダ情報
	 */
	public static Folder getFolderFromCursor(Cursor c) {
		// Reads the cursor's current row, so the caller must position the cursor first; columns
		// are looked up by name, and NULL numeric columns come back as 0.
		Folder folder = new Folder();
		folder.setId(c.getLong(c.getColumnIndex(COL_ROWID)));
		folder.setKind(c.getLong(c.getColumnIndex(COL_KIND)));
		folder.setParent(c.getLong(c.getColumnIndex(COL_PARENT)));
		folder.setLevel(c.getLong(c.getColumnIndex(COL_LEVEL)));
		folder.setSeq(c.getLong(c.getColumnIndex(COL_SEQ)));
		folder.setFolderName(c.getString(c.getColumnIndex(COL_FOLDERNAME)));
		folder.setColor(c.getInt(c.getColumnIndex(COL_COLOR)));
		folder.setSortKindBookmark(c.getInt(c.getColumnIndex(COL_SORT_KIND_BOOKMARK)));
		folder.setIsOpen(c.getInt(c.getColumnIndex(COL_ISOPEN)));
		folder.setShow(c.getInt(c.getColumnIndex(COL_SHOW)));
		folder.setChildFolderCount(c.getInt(c.getColumnIndex(COL_CHILD_FOLDER_COUNT)));
		folder.setChildBookmarkCount(c.getInt(c.getColumnIndex(COL_CHILD_BOOKMARK_COUNT)));
		folder.setCreated(c.getLong(c.getColumnIndex(COL_CREATED)));
		folder.setUpdated(c.getLong(c.getColumnIndex(COL_UPDATED)));
	
		return folder;
	}
	
	/**
	 * フォルダIDからブックマークを取得する
	 * @param folderId 親フォルダID
	 * @return ブックマークカーソル
	 */
	public Cursor selectBookmarks(long folderId) {
		// Returns an open Cursor of the folder's bookmarks ordered by seq, then created.
		String where = COL_FOLDERID + " = ?";
		String[] params = {"" + folderId};

		// クエリ発行
		Cursor c = db.query(DbAdapter.TABLE_BOOKMARKS, TABLE_BOOKMARKS_ITEMS, 
				where, params, null, null, "seq,created");
		
		return c;
	}
	
	/**
	 * 訪問回数が１以上あるブックマークを取得する
	 * @return ブックマークカーソル
	 */
	public Cursor selectFrequentlyBookmarks() {
		// Only bookmarks visited at least once; example: counts 5, 2 and 2 give the 5 first, then
		// the two 2s with the earlier-created one first.
		String where = COL_VISITNUM + " > 0";
		
		// クエリ発行
		Cursor c = db.query(DbAdapter.TABLE_BOOKMARKS, TABLE_BOOKMARKS_ITEMS,
				where, null, null, null, COL_VISITNUM + " desc," + COL_CREATED);

		return c;
	}
	
	/**
	 * ブックマークのID指定でレコードを1件取得する
	 * @param id ブックマークID
	 * @return ブックマーク
	 */
	public Bookmark selectBookmark(long id) {
		// SQL文組み立て
		Bookmark bookmark = null;
		// The order clause has no effect because the _id match returns at most one row.
		String where = DbAdapter.COL_ROWID + " = ?";
		String[] params = {"" + id};
		
		Cursor c = db.query(DbAdapter.TABLE_BOOKMARKS, TABLE_BOOKMARKS_ITEMS, where, params,
				null, null, "seq,created");

		try {
			if (c.moveToFirst()) {
				bookmark = getBookmarkFromCursor(c);
			}
		} finally {
			c.close();
		}
		return bookmark;
	}
	
	/**
	 * カーソルからブックマーク情報を作成する
	 * @param c ブックマークカーソル
	 * @return ブックマーク情報
	 */
	public static Bookmark getBookmarkFromCursor(Cursor c) {
		// Reads the current row by column name; favIcon comes back as the stored bytes, or null.
		Bookmark bookmark = new Bookmark();
		bookmark.setId(c.getLong(c.getColumnIndex(COL_ROWID)));
		bookmark.setFolderId(c.getLong(c.getColumnIndex(COL_FOLDERID)));
		bookmark.setTag(c.getInt(c.getColumnIndex(COL_TAG)));
		bookmark.setSeq(c.getLong(c.getColumnIndex(COL_SEQ)));
		bookmark.setTitle(c.getString(c.getColumnIndex(COL_TITLE)));
		bookmark.setUrl(c.getString(c.getColumnIndex(COL_URL)));
		bookmark.setFavIcon(c.getBlob(c.getColumnIndex(COL_FAVICON)));
		bookmark.setVisitNum(c.getInt(c.getColumnIndex(COL_VISITNUM)));
		bookmark.setVisitDate(c.getLong(c.getColumnIndex(COL_VISITDATE)));
		bookmark.setRank(c.getInt(c.getColumnIndex(COL_RANK)));
		bookmark.setPackageName(c.getString(c.getColumnIndex(COL_PACKAGENAME)));
		bookmark.setClassName(c.getString(c.getColumnIndex(COL_CLASSNAME)));
		bookmark.setCreated(c.getLong(c.getColumnIndex(COL_CREATED)));
		bookmark.setUpdated(c.getLong(c.getColumnIndex(COL_UPDATED)));

		return bookmark;
	}	
 
	/**
	 * データベースIDを元に、ブックマークを削除する
	 * @param rowId ブックマークID
	 */
	public long deleteBookmark(long rowId) {
		// Returns the number of rows removed, 0 for an unknown id; the folder's stored counts are
		// left unchanged.
		return db.delete(TABLE_BOOKMARKS, COL_ROWID + "=" + rowId, null);
	}

	/**
	 * 親フォルダIDを元に、配下のブックマークを削除する
	 * @param parent フォルダID
	 */
	public long deleteChildBookmarks(long parent) {
		// Removes only bookmarks whose folderId is this folder, not those in its subfolders.
		return db.delete(TABLE_BOOKMARKS, COL_FOLDERID + "=" + parent, null);
	}
	
	/**
	 * ブックマークの件数を取得する
	 * @param folderId フォルダID
	 * @return ブックマーク数
	 */
	public int countBookmarks(long folderId) {
		// SQL文組み立て
		String[] params = {"" + folderId};
		// Counts live rows for the folder, unlike the stored childBookmarkCount column.
		String sql = "select count(" + COL_ROWID + ") from " + TABLE_BOOKMARKS 
				+ " where " + COL_FOLDERID + " = ?"; 
		
		// クエリ発行
		Cursor c = db.rawQuery(sql, params);
		try {
			// 見つかったらカウント
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			c.close();
		}
		return 0;
	}

	/**
	 * よく使うブックマークの件数を検索する
	 * 訪問回数が１以上あるものを対象とする
	 * @return ブックマーク数
	 */
	public int getFrequentlyBookmarkCount() {
		// Uses the same visitNum > 0 filter as selectFrequentlyBookmarks, so the result equals
		// that cursor's row count; the ORDER BY does not change a single count row.
		int retVal = 0;
		
		// SQL文組み立て
		String sql = "select count(" + COL_ROWID + ") from " + TABLE_BOOKMARKS 
				+ " where " + COL_VISITNUM + " > 0 order by " + COL_VISITNUM + " desc," + COL_CREATED; 
		
		// クエリ発行
		Cursor c = db.rawQuery(sql, null);
		try {
			// 見つかったらカウント
			if (c.moveToFirst()) {
				retVal = c.getInt(0);
			}
		} finally {
			c.close();
		}
		return retVal;
	}

	/**
	 * 全ブックマークの訪問回数をクリアする
	 */
	public void clearAllBookmarkVisitNum() {
		// Passing null as the where clause updates every bookmark; visitDate is kept, and
		// selectFrequentlyBookmarks returns nothing until a bookmark is visited again.
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_VISITNUM, 0);

		db.update(TABLE_BOOKMARKS, initialValues, null, null);
	}
}
