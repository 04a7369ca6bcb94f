package org.vallador.bookmarkapp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Browser;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vallador.bookmarkapp.stubs.BrowserProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the tests share: the host's part (as the start does it), the main screen, rows put in
 * the app's tables, and the hand-over between a screen and the one it starts for a result.
 */
final class TestSupport {

	private TestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers the browser's bookmark provider stand-in under authority "browser". */
	static void browser() {
		Robolectric.buildContentProvider(BrowserProvider.class).create(BrowserProvider.AUTHORITY);
	}

	/** A row of the browser's provider: bookmark 1 is a bookmark, 0 a history entry. */
	static void browserRow(String title, String url, int bookmark) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("bookmark", bookmark);
		values.put("date", System.currentTimeMillis());
		app().getContentResolver().insert(Browser.BOOKMARKS_URI, values);
	}

	static MainActivity startMain() {
		return startMain(new Intent(app(), MainActivity.class));
	}

	static MainActivity startMain(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static Folder folder(long kind) {
		DbAdapter db = new DbAdapter(app());
		db.open();
		Folder folder = db.selectFolderByKind(kind);
		db.close();
		return folder;
	}

	static Folder folderNamed(String name) {
		for (Folder folder : folders()) {
			if (name.equals(folder.getFolderName())) {
				return folder;
			}
		}
		return null;
	}

	static List<Folder> folders() {
		List<Folder> list = new ArrayList<Folder>();
		SQLiteDatabase db = app().openOrCreateDatabase(DbAdapter.DATABASE_NAME, 0, null);
		Cursor c = db.query(DbAdapter.TABLE_FOLDERS, null, null, null, null, null, null);
		while (c.moveToNext()) {
			list.add(DbAdapter.getFolderFromCursor(c));
		}
		c.close();
		db.close();
		return list;
	}

	/** A user folder (kind 0) under parent, or at the top level when parent is null. */
	static Folder addFolder(String name, Folder parent) {
		long now = System.currentTimeMillis();
		Folder folder = new Folder();
		folder.setParent(parent == null ? DbAdapter.PARENT_NOTHING : parent.getId());
		folder.setLevel(parent == null ? 0L : parent.getLevel() + 1L);
		folder.setFolderName(name);
		folder.setIsOpen(DbAdapter.ISOPEN_CLOSE);
		folder.setCreated(now);
		folder.setUpdated(now);
		DbAdapter db = new DbAdapter(app());
		db.open();
		folder.setId(db.insertFolder(folder));
		if (parent != null) {
			parent.setChildFolderCount(db.countChildFolder(parent.getId()));
			db.updateParentFolder(parent);
		}
		db.close();
		return folder;
	}

	static Bookmark addBookmark(Folder folder, String title, String url) {
		long now = System.currentTimeMillis();
		Bookmark bookmark = new Bookmark();
		bookmark.setFolderId(folder.getId());
		bookmark.setTitle(title);
		bookmark.setUrl(url);
		bookmark.setCreated(now);
		bookmark.setUpdated(now);
		DbAdapter db = new DbAdapter(app());
		db.open();
		bookmark.setId(db.insertBookmark(bookmark));
		db.close();
		return bookmark;
	}

	static void visits(Bookmark bookmark, int count) {
		SQLiteDatabase db = app().openOrCreateDatabase(DbAdapter.DATABASE_NAME, 0, null);
		db.execSQL("update bookmarks set visitNum = " + count + " where _id = " + bookmark.getId());
		db.close();
	}

	static Bookmark bookmark(long id) {
		DbAdapter db = new DbAdapter(app());
		db.open();
		Bookmark bookmark = db.selectBookmark(id);
		db.close();
		return bookmark;
	}

	/** The texts of one view in each row of a list, as the adapter binds them. */
	static List<String> texts(ListView list, int viewId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(viewId)).getText().toString());
		}
		return texts;
	}

	/** Builds the screen that from started last, checking that it is of the class given. */
	static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Hands the result that screen finished with back to from, as Android does. */
	static void returnResult(Activity from, Activity screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String latestMessage() {
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps the folder's row in a folder list, as a user picks a folder. */
	static void tapFolder(ListView list, Folder folder) {
		for (int i = 0; i < list.getCount(); i++) {
			Folder row = (Folder) ((BaseTreeAdapter.TreeEntry) list.getItemAtPosition(i)).getData();
			if (row.getId() == folder.getId()) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row for " + folder.getFolderName());
	}

	/** Taps the expand area of the named folder's row, as a user opens or closes a folder. */
	static void toggle(ListView list, String name) {
		int position = texts(list, R.id.textFolderName).indexOf(name);
		list.getAdapter().getView(position, null, list).findViewById(R.id.ioArea).performClick();
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}
}
