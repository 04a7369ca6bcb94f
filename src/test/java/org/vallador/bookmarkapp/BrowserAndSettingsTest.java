/*
 * Robolectric tests for the browser-backed folders (kinds 9 and 8), the frequently-used folder
 * (kind 7), sharing a page into the app, the notification folder (kind 5) and the settings
 * screens. start() fills the browser source with two bookmark rows and one history row through
 * TestSupport's browser and browserRow, and only then builds the main screen, so the drawer counts
 * include them. Results are checked through the drawer rows, freshly built list rows, DbAdapter,
 * the shadow notification manager and default shared preferences. The settings tests reach each
 * preference by tapping its row in the preference list.
 */
package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vallador.bookmarkapp.TestSupport.*;

/** The browser's folders, frequently used, sharing, the notification and settings. */
@RunWith(RobolectricTestRunner.class)
public class BrowserAndSettingsTest {

	/**
	 * Set by start(), by startAndGet or by the test itself. list(), row() and folderRowText all
	 * read views from it.
	 */
	private MainActivity main;

	/** Browser bookmarks (kind 9) and history (kind 8) list the provider's rows; kind 9 counts them. */
	@Test
	public void browserFoldersListBrowserRows() {
		start();
		// Alpha and Beta, added with flag 1, are counted in kind 9. Past, added with 0, shows only
		// under kind 8.
		assertEquals("2", folderRowText(9, R.id.textBookmarkNum));
		show(folder(9));
		List<String> titles = titles();
		// Sorted, so the test does not depend on the order the source returns rows in.
		Collections.sort(titles);
		assertEquals(Arrays.asList("Alpha", "Beta"), titles);
		show(folder(8));
		assertEquals(Arrays.asList("Past"), titles());
	}

	/** The checked browser rows are copied into a picked folder; none checked or no folder gives a message. */
	@Test
	public void copiesCheckedBrowserBookmarksIntoFolder() {
		Folder work = addFolder("Work", null);
		start();
		show(folder(9));
		// With nothing checked, the menu item only shows msg_no_bookmarks.
		shadowOf(main).clickMenuItem(R.id.action_multi_regist_bookmark);
		assertEquals(app().getString(R.string.msg_no_bookmarks), latestMessage());
		// Checks only Alpha, so Beta must not be copied.
		row(titles().indexOf("Alpha")).findViewById(R.id.checkBox1).performClick();
		shadowOf(main).clickMenuItem(R.id.action_multi_regist_bookmark);
		CreateMultiBookmarkActivity multi = open(main, CreateMultiBookmarkActivity.class);
		// OK before a folder is picked gives msg_no_tofolder and saves nothing.
		multi.findViewById(R.id.buttonOk).performClick();
		assertEquals(app().getString(R.string.msg_no_tofolder), latestMessage());
		multi.findViewById(R.id.buttonSelectFolder).performClick();
		SelectFolderActivity picker = open(multi, SelectFolderActivity.class);
		tapFolder((ListView) picker.findViewById(R.id.lsitFolders), work);
		picker.findViewById(R.id.buttonOk).performClick();
		returnResult(multi, picker);
		multi.findViewById(R.id.buttonOk).performClick();
		returnResult(main, multi);
		assertTrue(multi.isFinishing());
		// The copy is stored as id 1. There is no id 2, so exactly one row was copied.
		Bookmark copy = bookmark(1);
		assertEquals(work.getId(), copy.getFolderId());
		assertEquals("http://a.example", copy.getUrl());
		assertNull(bookmark(2));
		assertEquals("1", folderRowText(0, R.id.textBookmarkNum));
	}

	/** "New bookmark" on a browser row prefills the form; the browser-bookmark picker replaces it, with search. */
	@Test
	public void copiesOneAndPicksOneWithSearch() {
		start();
		show(folder(9));
		// The target view is null; only Alpha's position is given.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, titles().indexOf("Alpha"), 0);
		main.bookmarksFragment.onContextItemSelected(new RoboMenuItem(14) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		CreateBookmarkActivity create = open(main, CreateBookmarkActivity.class);
		assertEquals("Alpha", text(create, R.id.textBookmarkTitle));
		assertEquals("http://a.example", text(create, R.id.textBookmarkUrl));
		// The prefilled form starts in folder(6).
		assertEquals(folder(6).getFolderName(), text(create, R.id.textFolderName));

		create.findViewById(R.id.buttonCreateFromBookmark).performClick();
		SelectBookmarkActivity select = open(create, SelectBookmarkActivity.class);
		ListView list = (ListView) select.findViewById(R.id.listView1);
		// Each word must match the title or the URL, whatever the case. "beta B.EXAMPLE" keeps
		// Beta, and no row has both "beta" and "a.example". An empty query shows both rows again.
		select.onQueryTextChange("beta B.EXAMPLE");
		assertEquals(Arrays.asList("Beta"), texts(list, R.id.textTitle));
		select.onQueryTextChange("beta a.example");
		assertEquals(0, list.getAdapter().getCount());
		select.onQueryTextChange("");
		assertEquals(2, list.getAdapter().getCount());
		select.onQueryTextChange("BETA");
		// After "BETA", Beta is the only row, at position 0. Picking it replaces the form's title
		// and URL.
		list.performItemClick(null, 0, 0);
		returnResult(create, select);
		assertEquals("Beta", text(create, R.id.textBookmarkTitle));
		create.findViewById(R.id.buttonOk).performClick();
		Bookmark saved = bookmark(1);
		assertEquals("http://b.example", saved.getUrl());
		assertEquals(folder(6).getId(), saved.getFolderId());
	}

	/** The frequently used folder lists the ten most visited, most first, and counts at most ten. */
	@Test
	public void frequentlyUsedShowsTenMostVisited() {
		Folder unfiled = startAndGet(6);
		// Twelve bookmarks, B0 to B11, each with as many visits as its number.
		for (int i = 0; i <= 11; i++) {
			visits(addBookmark(unfiled, "B" + i, "http://b" + i + ".example"), i);
		}
		// Rebuilt so the drawer reads the counts after the visits. Eleven have visits, but the
		// count stops at 10, and B1 and B0 are left out.
		main = startMain();
		assertEquals("10", folderRowText(7, R.id.textBookmarkNum));
		show(folder(7));
		assertEquals(Arrays.asList("B11", "B10", "B9", "B8", "B7", "B6", "B5", "B4", "B3", "B2"), titles());
	}

	/** DbAdapter's counts and the frequently-used query: visits over 0, most first; clearing visits empties it. */
	@Test
	public void dbAdapterCountsAndFrequentlyUsed() {
		// No main screen here; DbAdapter is checked on its own.
		Folder unfiled = addFolder("Unfiled", null);
		Folder work = addFolder("Work", null);
		addFolder("Sub", work);
		visits(addBookmark(unfiled, "Once", "u1"), 1);
		visits(addBookmark(unfiled, "Never", "u2"), 0);
		visits(addBookmark(work, "Often", "u3"), 5);
		DbAdapter db = new DbAdapter(app());
		db.open();
		// Never has 0 visits but still counts in Unfiled's 2. Only Once (1) and Often (5) are
		// frequently used, with Often first.
		assertEquals(2, db.countBookmarks(unfiled.getId()));
		assertEquals(1, db.countBookmarks(work.getId()));
		assertEquals(1, db.countChildFolder(work.getId()));
		assertEquals(0, db.countChildFolder(unfiled.getId()));
		assertEquals(2, db.getFrequentlyBookmarkCount());
		Cursor c = db.selectFrequentlyBookmarks();
		assertTrue(c.moveToNext());
		assertEquals("Often", DbAdapter.getBookmarkFromCursor(c).getTitle());
		assertTrue(c.moveToNext());
		assertEquals("Once", DbAdapter.getBookmarkFromCursor(c).getTitle());
		assertFalse(c.moveToNext());
		c.close();
		// Clearing only resets visits. Both bookmarks remain, and the frequently-used count drops
		// to 0.
		db.clearAllBookmarkVisitNum();
		assertEquals(0, db.getFrequentlyBookmarkCount());
		assertEquals(2, db.countBookmarks(unfiled.getId()));
		db.close();
	}

	/** A page shared from another app becomes a bookmark in Unfiled, with a toast, and the screen closes. */
	@Test
	public void sharedPageBecomesUnfiledBookmark() {
		browser();
		// The subject becomes the title and the text becomes the URL.
		Intent send = new Intent(app(), MainActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Shared page").putExtra(Intent.EXTRA_TEXT, "http://shared.example");
		main = startMain(send);
		CreateBookmarkActivity create = open(main, CreateBookmarkActivity.class);
		assertEquals("Shared page", text(create, R.id.textBookmarkTitle));
		assertEquals("http://shared.example", text(create, R.id.textBookmarkUrl));
		create.findViewById(R.id.buttonOk).performClick();
		// The toast names the title and the main screen finishes. The bookmark is stored as id 1
		// in folder(6).
		returnResult(main, create);
		assertEquals(app().getString(R.string.msg_bookmark_created, "Shared page"), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertEquals(folder(6).getId(), bookmark(1).getFolderId());
		assertEquals("http://shared.example", bookmark(1).getUrl());
	}

	/** The launcher notification; the notification folder's bookmarks on it; tapping one opens it and counts the visit. */
	@Test
	public void notificationShowsFolderBookmarksAndOpensThem() {
		Folder notify = startAndGet(5);
		Bookmark note = addBookmark(notify, "Note", "note.example");
		// A notification is already posted, but with a layout other than R.layout.notification.
		assertNotEquals(R.layout.notification, notification().contentView.getLayoutId());
		show(notify);
		View area = main.findViewById(R.id.notifyMngArea);
		// The notification controls are visible while this folder is shown.
		assertEquals(View.VISIBLE, area.getVisibility());

		// Showing stores the preference as true and switches the notification to the bookmark
		// layout. The RemoteViews are inflated to read the first title.
		area.findViewById(R.id.buttonShowNotify).performClick();
		assertTrue(pref(R.string.key_bookmark_on_notify));
		assertEquals(R.layout.notification, notification().contentView.getLayoutId());
		View shown = notification().contentView.apply(app(), null);
		assertEquals("Note", ((TextView) shown.findViewById(R.id.title1)).getText().toString());
		// FLAG_NO_CREATE only returns an existing PendingIntent, matched on the intent without its
		// extras. Its saved intent carries the bookmark id.
		PendingIntent tap = PendingIntent.getActivity(app(), 0, new Intent(app(), ViewBookmarkActivity.class),
				PendingIntent.FLAG_NO_CREATE);
		Intent view = shadowOf(tap).getSavedIntent();
		assertEquals(note.getId(), view.getLongExtra("BOOKMARK_ID", -1));
		// A new main screen keeps the bookmark layout, because the preference persists.
		startMain();
		assertEquals(R.layout.notification, notification().contentView.getLayoutId());

		ViewBookmarkActivity opened = Robolectric.buildActivity(ViewBookmarkActivity.class, view).setup().get();
		Intent page = shadowOf(opened).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://note.example", page.getDataString());
		assertEquals(1, bookmark(note.getId()).getVisitNum());
		assertTrue(opened.isFinishing());

		// For an unknown id, the viewer starts nothing and still finishes.
		ViewBookmarkActivity missing = Robolectric.buildActivity(ViewBookmarkActivity.class,
				new Intent().putExtra("BOOKMARK_ID", 999L)).setup().get();
		assertNull(shadowOf(missing).getNextStartedActivity());
		assertTrue(missing.isFinishing());

		// Hiding sets the preference to false and switches the notification back to the other
		// layout.
		area.findViewById(R.id.buttonHideNotify).performClick();
		assertFalse(pref(R.string.key_bookmark_on_notify));
		assertNotEquals(R.layout.notification, notification().contentView.getLayoutId());
	}

	/** The status-bar setting removes and puts the notification; About shows name and version; a tablet-mode change relaunches the main screen. */
	@Test
	public void settingsStatusBarAboutAndTabletRelaunch() {
		main = startMain();
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = controller.get();
		idle();
		// The notification is up after startMain. The first click removes it and the second posts
		// it again.
		clickPreference(settings, R.string.key_statusbar_launch);
		assertNull(notification());
		clickPreference(settings, R.string.key_statusbar_launch);
		assertNotNull(notification());

		clickPreference(settings, R.string.key_about_me);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.app_name), shadowOf(about).getTitle().toString());
		assertEquals("Version 1.0", shadowOf(about).getMessage().toString());

		clickPreference(settings, R.string.key_display);
		assertEquals(SettingDispActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Only after the settings screen is destroyed is the relaunch intent found, with exactly
		// NEW_TASK and CLEAR_TOP. The main screen it starts has no drawer layout.
		clickPreference(settings, R.string.key_mode_tablet);
		controller.pause().stop().destroy();
		Intent relaunch = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
		assertNull(startMain(relaunch).findViewById(R.id.drawer_layout));
	}

	/** Display options hide visits and rating in the rows; clearing visit counts after confirming sets all to 0. */
	@Test
	public void displayOptionsAndClearingVisits() {
		// The controller is kept so the main screen can be paused while the display settings
		// change and resumed afterwards.
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		idle();
		Folder unfiled = folder(6);
		visits(addBookmark(unfiled, "Seen", "http://seen.example"), 3);
		show(unfiled);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.textVisit).getVisibility());
		mainController.pause();

		SettingDispActivity disp = Robolectric.setupActivity(SettingDispActivity.class);
		idle();
		// These two clicks turn off the visit and rating display. Clearing visits waits for
		// confirmation, so the count is still 3 until the positive button is pressed.
		clickPreference(disp, R.string.key_display_visitnum);
		clickPreference(disp, R.string.key_display_rank);
		clickPreference(disp, R.string.key_clear_visitnum);
		assertEquals(3, bookmark(1).getVisitNum());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, bookmark(1).getVisitNum());
		assertEquals(app().getString(R.string.msg_clear_visitnum_done), ShadowToast.getTextOfLatestToast());

		// After resuming, newly built rows hide both views.
		mainController.resume();
		idle();
		View row = row(0);
		assertEquals(View.GONE, row.findViewById(R.id.textVisit).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.ratingBar1).getVisibility());
	}

	private void start() {
		// The source is filled before startMain, so the first drawer load sees the rows.
		browser();
		browserRow("Alpha", "http://a.example", 1);
		browserRow("Beta", "http://b.example", 1);
		browserRow("Past", "http://h.example", 0);
		main = startMain();
	}

	private Folder startAndGet(long kind) {
		browser();
		main = startMain();
		return folder(kind);
	}

	private void show(Folder folder) {
		tapFolder((ListView) main.findViewById(R.id.lsitFolders), folder);
	}

	/** The text of one view in the first folder row of the given kind. */
	private String folderRowText(long kind, int viewId) {
		ListView list = (ListView) main.findViewById(R.id.lsitFolders);
		for (int i = 0; i < list.getCount(); i++) {
			// Each drawer item is a tree entry wrapping a Folder, matched on its kind. If none
			// matches, the method throws an AssertionError.
			if (((Folder) ((BaseTreeAdapter.TreeEntry) list.getItemAtPosition(i)).getData()).getKind() == kind) {
				return ((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString();
			}
		}
		throw new AssertionError("no folder row of kind " + kind);
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.listBookmarks);
	}

	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private List<String> titles() {
		return texts(list(), R.id.textTitle);
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing is posted under the app's notification id.
		return shadowOf(nm).getNotification(AppNotification.NOTIFICATION_ID);
	}

	private static boolean pref(int keyId) {
		// False when the key was never stored.
		return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(app().getString(keyId), false);
	}

	/** Taps the preference's row in the settings list, as a user does. */
	@SuppressWarnings("deprecation")
	private static void clickPreference(PreferenceActivity activity, int keyId) {
		Preference preference = activity.findPreference(activity.getString(keyId));
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The row is matched by identity with the preference object, clicked, and queued work
			// is run. If the preference is not listed, the method throws an AssertionError.
			if (list.getItemAtPosition(i) == preference) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row for " + preference.getKey());
	}
}
