/*
 * Exercises the folder screens end to end under Robolectric: each test puts rows straight into the
 * app database, starts the main screen, and acts the way a user would. It uses buttons,
 * context-menu items built by contextItem, the folder picker, and drags. Screens that the main
 * screen starts are built with open(), which only peeks at the started-activity queue. Their
 * results go back with returnResult(), which pops that intent, so each open must be paired with
 * one returnResult in order. After each step the tests check both the stored folders and bookmarks
 * and the rows the adapters bind. The database and default preferences persist across startMain
 * calls within a test, which is what the restart checks depend on.
 */
package org.vallador.bookmarkapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vallador.bookmarkapp.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

	/**
	 * Item ids handed to the folders fragment's onContextItemSelected; they must equal the ids
	 * that handler dispatches on, or the call does nothing.
	 */
	private static final int CREATE_SUB = 1, EDIT = 2, DELETE = 3, MOVE = 4, SHORTCUT = 5;

	/** Built-in folders, first-run guide, the first folder's bookmarks; tablet layout by setting. */
	@Test
	public void startShowsBuiltInFoldersGuideAndBookmarksAndTabletLayout() {
		// The provider has to be registered before the main screen starts so that the startup sees
		// this single bookmark row (bookmark flag 1); the asserts below expect it as the first
		// folder's only bookmark.
		browser();
		browserRow("Example", "http://example.com/", 1);
		MainActivity main = startMain();
		List<String> builtIn = Arrays.asList(str(R.string.default_folder_name), str(R.string.history_name),
				str(R.string.unfiled_folder_name), str(R.string.frequently_folder_name), str(R.string.notify_folder_name));
		// texts() binds every adapter position through getView, so rows outside the visible area
		// are compared too.
		assertEquals(builtIn, texts(folderList(main), R.id.textFolderName));
		// A folder row must exist for each of these five kinds; folder() looks each one up by its
		// kind column.
		for (long kind : new long[] {9, 8, 6, 7, 5}) {
			assertNotNull(folder(kind));
		}
		assertEquals("1", texts(folderList(main), R.id.textBookmarkNum).get(0));
		assertEquals(Arrays.asList("Example"), texts(bookmarkList(main), R.id.textTitle));
		assertNotNull(main.findViewById(R.id.drawer_layout));
		// The guide is a view added to the window manager, not to the activity layout, so guide()
		// looks for it through the window manager shadow's view list.
		View guide = guide(main);
		assertNotNull(guide);
		// Clicking the guide removes it from the window, which is why the next lookup returns
		// null.
		guide.performClick();
		assertNull(guide(main));

		// commit() writes synchronously, so the setting is already stored when the second
		// startMain reads it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(str(R.string.key_mode_tablet), true).commit();
		MainActivity tablet = startMain();
		// The tablet layout has no drawer, yet the same folder rows still appear.
		assertNull(tablet.findViewById(R.id.drawer_layout));
		assertEquals(builtIn, texts(folderList(tablet), R.id.textFolderName));
		assertNull(guide(tablet));
	}

	/** New-folder button and "create subfolder"; an empty name is refused. */
	@Test
	public void createFolderAndSubfolder() {
		MainActivity main = startMain();
		main.findViewById(R.id.buttonNewFolder).performClick();
		CreateFolderActivity create = open(main, CreateFolderActivity.class);
		// Opened from the new-folder button, the form has no parent and shows the "nothing" title.
		assertEquals(str(R.string.title_parent_folder_nothing), text(create, R.id.textParentFolderName));
		create.findViewById(R.id.buttonOk).performClick();
		assertRefused(R.string.msg_empty_foldername);
		// After a refusal the form must stay open so the user can correct the name.
		assertFalse(create.isFinishing());
		((EditText) create.findViewById(R.id.textFolderName)).setText("Work");
		create.findViewById(R.id.textColorRed).performClick();
		create.findViewById(R.id.buttonOk).performClick();
		// Delivers the form's result to main's onActivityResult; only after this do the database
		// and the drawer reflect the new folder.
		returnResult(main, create);

		Folder work = folderNamed("Work");
		// Kind 0 marks a user folder, as opposed to the built-in kinds.
		assertEquals(0L, work.getKind());
		assertEquals(DbAdapter.PARENT_NOTHING, work.getParent());
		assertEquals(app().getResources().getColor(R.color.folder_red), work.getColor());
		assertTrue(texts(folderList(main), R.id.textFolderName).contains("Work"));
		// The bookmarks pane switches to the folder that was just created.
		assertEquals("Work", text(main.bookmarksFragment.getView(), R.id.textFolderName));

		addBookmark(work, "In work", "http://work.example/");
		// position() is the row index in the drawer adapter; contextItem hands it to the handler
		// as the selected row.
		main.foldersFragment.onContextItemSelected(contextItem(CREATE_SUB, position(folderList(main), "Work")));
		create = open(main, CreateFolderActivity.class);
		assertEquals("Work", text(create, R.id.textParentFolderName));
		((EditText) create.findViewById(R.id.textFolderName)).setText("Sub");
		create.findViewById(R.id.buttonOk).performClick();
		returnResult(main, create);
		Folder sub = folderNamed("Sub");
		assertEquals(work.getId(), sub.getParent());
		// The level is the parent's level plus one: Work is at 0, so Sub is at 1.
		assertEquals(1L, sub.getLevel());
		assertEquals(1, folderNamed("Work").getChildFolderCount());
		assertEquals(1, folderNamed("Work").getChildBookmarkCount());
	}

	/** Context Edit changes name, colour and parent (through the picker). */
	@Test
	public void editFolderNameColourAndParent() {
		Folder home = addFolder("Home", null);
		addFolder("Old", null);
		MainActivity main = startMain();
		main.foldersFragment.onContextItemSelected(contextItem(EDIT, position(folderList(main), "Old")));
		// The activity is built here instead of with open() so that the controller can recreate
		// it. peekNextStartedActivity leaves the intent queued, so returnResult below can still
		// pop it.
		ActivityController<CreateFolderActivity> form =
				Robolectric.buildActivity(CreateFolderActivity.class, shadowOf(main).peekNextStartedActivity()).setup();
		assertEquals("Old", text(form.get(), R.id.textFolderName));
		((EditText) form.get().findViewById(R.id.textFolderName)).setText("New");
		// Turning the device keeps what was typed.
		CreateFolderActivity edit = form.recreate().get();
		assertEquals("New", text(edit, R.id.textFolderName));
		edit.findViewById(R.id.textColorGreen).performClick();
		edit.findViewById(R.id.buttonSelectFolder).performClick();
		// The picker is started by the edit form, not by main, so pick() reads the queue of edit.
		pick(edit, "Home");
		assertEquals("Home", text(edit, R.id.textParentFolderName));
		edit.findViewById(R.id.buttonOk).performClick();
		// edit is the recreated instance; its result is what main receives.
		returnResult(main, edit);

		Folder folder = folderNamed("New");
		assertEquals(home.getId(), folder.getParent());
		assertEquals(1L, folder.getLevel());
		assertEquals(app().getResources().getColor(R.color.folder_green), folder.getColor());
		assertEquals(1, folderNamed("Home").getChildFolderCount());
		List<String> rows = texts(folderList(main), R.id.textFolderName);
		// The moved folder must be listed directly after its new parent in the drawer rows.
		assertEquals("New", rows.get(rows.indexOf("Home") + 1));

		// Back to the top level: the old parent counts it no more.
		main.foldersFragment.onContextItemSelected(contextItem(EDIT, position(folderList(main), "New")));
		edit = open(main, CreateFolderActivity.class);
		edit.findViewById(R.id.buttonSelectFolder).performClick();
		// Choosing the "nothing" row in the picker moves the folder back to the top level.
		pick(edit, main.getString(R.string.title_parent_folder_nothing));
		edit.findViewById(R.id.buttonOk).performClick();
		returnResult(main, edit);
		assertEquals(0L, folderNamed("New").getLevel());
		// The child-folder count of the old parent drops from 1 to 0 once the folder leaves it.
		assertEquals(0, folderNamed("Home").getChildFolderCount());
	}

	/** Context Delete + confirm removes the folder, its subfolders and their bookmarks. */
	@Test
	public void deleteFolderWithSubfoldersAndBookmarks() {
		Folder a = addFolder("A", null);
		Folder b = addFolder("B", a);
		Folder keep = addFolder("Keep", null);
		long inA = addBookmark(a, "a", "http://a/").getId();
		long inB = addBookmark(b, "b", "http://b/").getId();
		long kept = addBookmark(keep, "k", "http://k/").getId();
		MainActivity main = startMain();
		main.foldersFragment.onContextItemSelected(contextItem(DELETE, position(folderList(main), "A")));
		// Idling lets the confirmation dialog show before it is looked up.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message is formatted with the folder's name.
		assertEquals(app().getString(R.string.msg_delete_folder_and_subfolder, "A"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertNull(folderNamed("A"));
		assertNull(folderNamed("B"));
		// Bookmarks in A and in its subfolder B are removed with their folders; the bookmark in
		// Keep is untouched.
		assertNull(bookmark(inA));
		assertNull(bookmark(inB));
		assertNotNull(bookmark(kept));
		assertFalse(texts(folderList(main), R.id.textFolderName).contains("A"));
	}

	/** Context Move through the folder picker re-parents the folder; the old parent keeps its bookmark count. */
	@Test
	public void moveFolderThroughPicker() {
		Folder a = addFolder("A", null);
		Folder c = addFolder("C", null);
		addFolder("B", c);
		addBookmark(c, "In C", "http://c.example/");
		MainActivity main = startMain();
		// C starts collapsed, so B has no row until C is expanded; without this, position() would
		// return -1.
		toggle(folderList(main), "C");
		main.foldersFragment.onContextItemSelected(contextItem(MOVE, position(folderList(main), "B")));
		// Move starts the picker from main itself, so pick() reads main's queue.
		pick(main, "A");

		Folder b = folderNamed("B");
		assertEquals(a.getId(), b.getParent());
		assertEquals(1L, b.getLevel());
		assertEquals(1, folderNamed("A").getChildFolderCount());
		// Only the folder moves: C keeps its own bookmark, so its bookmark count stays 1.
		assertEquals(1, folderNamed("C").getChildBookmarkCount());
		// The rows are expected to start with A followed by its new child B.
		assertEquals(Arrays.asList("A", "B"), texts(folderList(main), R.id.textFolderName).subList(0, 2));

		main.foldersFragment.onContextItemSelected(contextItem(MOVE, position(folderList(main), "B")));
		pick(main, main.getString(R.string.title_parent_folder_nothing));
		assertEquals(0L, folderNamed("B").getLevel());
		assertEquals(0, folderNamed("A").getChildFolderCount());
	}

	/** The shortcut broadcast, and MainActivity started from it shows that folder. */
	@Test
	public void shortcutBroadcastAndStartFromIt() {
		addFolder("A", null);
		Folder b = addFolder("B", null);
		addBookmark(b, "In B", "http://b.example/");
		MainActivity main = startMain();
		// The shortcut item first asks for confirmation; the positive button sends the broadcast.
		main.foldersFragment.onContextItemSelected(contextItem(SHORTCUT, position(folderList(main), "B")));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The newest broadcast is taken, in case earlier steps sent others.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("B", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// A default of 0 makes the assertion fail if the FOLDER_ID extra is missing.
		assertEquals(b.getId(), target.getLongExtra("FOLDER_ID", 0));

		// Starting from the shortcut's intent must open folder B with its bookmark in the
		// bookmarks pane.
		MainActivity fromShortcut = startMain(target);
		assertEquals("B", text(fromShortcut.bookmarksFragment.getView(), R.id.textFolderName));
		assertEquals(Arrays.asList("In B"), texts(bookmarkList(fromShortcut), R.id.textTitle));
	}

	/** Dragging a row by its grip reorders the folders; OK saves seq and the drawer follows. */
	@Test
	public void sortFoldersByDrag() {
		addFolder("A", null);
		addFolder("B", null);
		MainActivity main = startMain();
		main.findViewById(R.id.buttonSortFolder).performClick();
		SortFolderActivity sort = open(main, SortFolderActivity.class);
		ListView list = (ListView) sort.findViewById(R.id.lsitFolders);
		// Drags row 0 (A) onto row 2, so A ends at index 2 and B moves up to index 0.
		drag(list, 0, 2);
		List<String> order = texts(list, R.id.textFolderName);
		assertEquals("B", order.get(0));
		assertEquals("A", order.get(2));
		sort.findViewById(R.id.buttonOk).performClick();
		returnResult(main, sort);

		// seq is saved one-based from the list position: B at index 0 gets 1, A at index 2 gets 3.
		assertEquals(3L, folderNamed("A").getSeq());
		assertEquals(1L, folderNamed("B").getSeq());
		// The drawer takes the same order as the sort screen.
		assertEquals(order, texts(folderList(main), R.id.textFolderName));
	}

	/** Unticked top-level folders are hidden (frequently used counts at most ten); unticking all is refused. */
	@Test
	public void showOrHideTopLevelFolders() {
		Folder a = addFolder("A", null);
		for (int i = 0; i < 11; i++) {
			// Eleven bookmarks, each with one visit, all count as frequently used.
			visits(addBookmark(a, "B" + i, "http://b" + i + ".example/"), 1);
		}
		MainActivity main = startMain();
		main.findViewById(R.id.buttonShowFolder).performClick();
		ShowFolderActivity show = open(main, ShowFolderActivity.class);
		ListView list = (ListView) show.findViewById(R.id.lsitFolders);
		// Six rows: folder A plus the five built-in folders.
		assertEquals(6, list.getChildCount());
		// Eleven bookmarks qualify, but the frequently-used row shows 10 because that folder is
		// capped at ten.
		assertEquals("10", texts(list, R.id.textBookmarkNum).get(position(list, str(R.string.frequently_folder_name))));
		// All boxes start ticked, so clicking each one unticks them all.
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getChildAt(i).findViewById(R.id.checkBox1).performClick();
		}
		show.findViewById(R.id.buttonOk).performClick();
		assertRefused(R.string.msg_no_select_folder);
		assertFalse(show.isFinishing());
		// Ticks every row again except A, leaving only A hidden.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (!"A".equals(text(list.getChildAt(i), R.id.textFolderName))) {
				list.getChildAt(i).findViewById(R.id.checkBox1).performClick();
			}
		}
		show.findViewById(R.id.buttonOk).performClick();
		returnResult(main, show);

		// A, left unticked, stores 1 in the show column; the still-ticked unfiled folder stores 0.
		assertEquals(1, folderNamed("A").getShow());
		assertEquals(0, folder(DbAdapter.KIND_UNFILED).getShow());
		List<String> rows = texts(folderList(main), R.id.textFolderName);
		assertFalse(rows.contains("A"));
		// A is gone from the drawer, leaving the five built-in rows.
		assertEquals(5, rows.size());
	}

	/** Tapping a row's expand area shows or hides its subfolders (a leaf row reusing its view toggles nothing); the state survives a restart. */
	@Test
	public void expandAndCollapseIsKept() {
		addFolder("B", addFolder("A", null));
		MainActivity main = startMain();
		// B is created closed under a closed A, so B has no row yet.
		assertFalse(texts(folderList(main), R.id.textFolderName).contains("B"));
		toggle(folderList(main), "A");
		assertEquals(Arrays.asList("A", "B"), texts(folderList(main), R.id.textFolderName).subList(0, 2));
		// Expanding is written to the database at once, not only kept in the adapter.
		assertEquals(DbAdapter.ISOPEN_OPEN, folderNamed("A").getIsOpen());
		ListView list = folderList(main);
		// Binds position 1 (the leaf B) into the view made for A. The click must act on B's row,
		// which has nothing to toggle, and must not act on A; so A stays open.
		View recycled = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, recycled, list).findViewById(R.id.ioArea).performClick();
		assertEquals(DbAdapter.ISOPEN_OPEN, folderNamed("A").getIsOpen());

		// A fresh activity reads the open state back from the database, so B is visible again
		// without any tap.
		MainActivity again = startMain();
		assertTrue(texts(folderList(again), R.id.textFolderName).contains("B"));
		toggle(folderList(again), "A");
		assertFalse(texts(folderList(again), R.id.textFolderName).contains("B"));
		assertEquals(DbAdapter.ISOPEN_CLOSE, folderNamed("A").getIsOpen());
		// A third start confirms that the collapse was stored as well.
		assertFalse(texts(folderList(startMain()), R.id.textFolderName).contains("B"));
	}

	/** Tree rows: a subfolder shows only when every ancestor is expanded, depth-first in order, indented by depth. */
	@Test
	public void treeRowsFollowExpansionOrderAndDepth() {
		Folder a = addFolder("A", null);
		Folder b = addFolder("B", a);
		addFolder("D", b);
		addFolder("C", a);
		// B is marked open only in the database; it stays hidden until its ancestor A is opened
		// too.
		b.setIsOpen(DbAdapter.ISOPEN_OPEN);
		DbAdapter db = new DbAdapter(app());
		db.open();
		db.updateFolderIsOpen(b);
		db.close();
		MainActivity main = startMain();
		ListView list = folderList(main);
		List<String> rows = texts(list, R.id.textFolderName);
		// With A closed, none of its descendants appear, even though B itself is open.
		assertFalse(rows.contains("B") || rows.contains("C") || rows.contains("D"));

		toggle(list, "A");
		// Rows are depth-first: B's open child D comes before B's sibling C.
		assertEquals(Arrays.asList("A", "B", "D", "C"), texts(list, R.id.textFolderName).subList(0, 4));
		float density = app().getResources().getDisplayMetrics().density;
		int[] depths = {0, 1, 2, 1};
		for (int i = 0; i < depths.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Indent is (depth*12+1)*density, truncated; for example, depth 2 at density 1.5 gives
			// 25*1.5 = 37.5, which becomes 37.
			assertEquals((int) ((depths[i] * 12 + 1) * density),
					((ViewGroup.MarginLayoutParams) row.findViewById(R.id.textFolderColor).getLayoutParams()).leftMargin);
		}
	}

	/** A parent inside the folder itself (itself or a descendant) is refused by Move and by Edit. */
	@Test
	public void parentInsideTheFolderItselfIsRefused() {
		Folder a = addFolder("A", null);
		addFolder("C", addFolder("B", a));
		MainActivity main = startMain();
		// C is a descendant of A (A > B > C), and A is the folder itself; Move must refuse both.
		for (String target : new String[] {"C", "A"}) {
			main.foldersFragment.onContextItemSelected(contextItem(MOVE, position(folderList(main), "A")));
			pick(main, target);
			assertRefused(R.string.msg_bad_parentfolder);
		}
		main.foldersFragment.onContextItemSelected(contextItem(EDIT, position(folderList(main), "A")));
		CreateFolderActivity edit = open(main, CreateFolderActivity.class);
		// Both refusals happen in the same edit form, which must stay open and retry.
		for (String target : new String[] {"C", "A"}) {
			edit.findViewById(R.id.buttonSelectFolder).performClick();
			pick(edit, target);
			edit.findViewById(R.id.buttonOk).performClick();
			assertRefused(R.string.msg_bad_parentfolder);
		}
		assertFalse(edit.isFinishing());
		// Neither attempt changed A's stored parent or level.
		assertEquals(DbAdapter.PARENT_NOTHING, folderNamed("A").getParent());
		assertEquals(0L, folderNamed("A").getLevel());
	}

	private static String str(int id) {
		return app().getString(id);
	}

	/**
	 * A text() declared in this class shadows TestSupport's statically imported one; this version
	 * searches the decor view.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static ListView folderList(MainActivity main) {
		return (ListView) main.foldersFragment.getView().findViewById(R.id.lsitFolders);
	}

	private static ListView bookmarkList(MainActivity main) {
		return (ListView) main.bookmarksFragment.getView().findViewById(R.id.listBookmarks);
	}

	/**
	 * Returns -1 when the name has no row, for example under a collapsed parent.
	 */
	private static int position(ListView list, String name) {
		return texts(list, R.id.textFolderName).indexOf(name);
	}

	/**
	 * The menu info carries the row as both position and id and has no target view, so the handler
	 * must work from the position alone.
	 */
	private static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/**
	 * The refusal dialog must be showing with exactly this message; it is then dismissed, so that
	 * the next getLatestAlertDialog finds a new dialog.
	 */
	private static void assertRefused(int message) {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(str(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks a folder in the picker that from started last (expanding rows on the way), and taps OK. */
	private static void pick(Activity from, String name) {
		SelectFolderActivity picker = open(from, SelectFolderActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.lsitFolders);
		// The loop has no end test and stops only on a match, so the name must be reachable by
		// expanding rows. Expanding row i inserts its children right after it, so the search goes
		// depth-first.
		for (int i = 0; ; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row, R.id.textFolderName))) {
				list.performItemClick(row, i, i);
				break;
			}
			BaseTreeAdapter.TreeEntry entry = (BaseTreeAdapter.TreeEntry) list.getItemAtPosition(i);
			// Only closed rows with children are tapped, because tapping an open row would
			// collapse it and hide the target.
			if (entry.hasChild() && !entry.isExpanded()) {
				row.findViewById(R.id.ioArea).performClick();
			}
		}
		picker.findViewById(R.id.buttonOk).performClick();
		// Hands the picker's result back to the screen that started it, and pops that screen's
		// queued intent.
		returnResult(from, picker);
	}

	/** The first-run bookmarks guide on the window, or null. */
	private static View guide(Activity activity) {
		// Scans every view the window manager shadow holds and matches by the guide's text.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			if (view instanceof TextView && str(R.string.guide_bookmarks).equals(((TextView) view).getText().toString())) {
				return view;
			}
		}
		return null;
	}

	private static void drag(ListView list, int from, int to) {
		View grip = list.getChildAt(from).findViewById(R.id.sortGrip);
		int[] listAt = new int[2];
		int[] gripAt = new int[2];
		list.getLocationInWindow(listAt);
		grip.getLocationInWindow(gripAt);
		// Window positions are turned into list-local coordinates at the grip's centre, since
		// dispatchTouchEvent on the list expects those.
		float x = gripAt[0] - listAt[0] + grip.getWidth() / 2f;
		float y = gripAt[1] - listAt[1] + grip.getHeight() / 2f;
		View target = list.getChildAt(to);
		// The move and the release land on the vertical centre of the target row.
		float toY = target.getTop() + target.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_MOVE, x, toY);
		touch(list, MotionEvent.ACTION_UP, x, toY);
	}
}
