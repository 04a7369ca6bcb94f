/*
 * Robolectric tests that drive the bookmark screens the way a user would. They call the main
 * activity's BookmarksFragment option and long-press handlers directly, hand each screen it starts
 * to TestSupport's open helper, fill in and confirm that screen, and then pass its result back
 * with returnResult. Every test except the comparator test calls start() first, because the
 * helpers below read the main, fragment and unfiled fields it sets. Checks read the stored rows
 * back through DbAdapter and the titles drawn in freshly built list rows. The comparator test runs
 * BookmarkComparator on its own, over sort kinds 0 to 8.
 */
package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vallador.bookmarkapp.TestSupport.addBookmark;
import static org.vallador.bookmarkapp.TestSupport.addFolder;
import static org.vallador.bookmarkapp.TestSupport.app;
import static org.vallador.bookmarkapp.TestSupport.folder;
import static org.vallador.bookmarkapp.TestSupport.folderNamed;
import static org.vallador.bookmarkapp.TestSupport.idle;
import static org.vallador.bookmarkapp.TestSupport.open;
import static org.vallador.bookmarkapp.TestSupport.latestMessage;
import static org.vallador.bookmarkapp.TestSupport.returnResult;
import static org.vallador.bookmarkapp.TestSupport.tapFolder;
import static org.vallador.bookmarkapp.TestSupport.text;
import static org.vallador.bookmarkapp.TestSupport.touch;

/** Create, edit, delete, move, open, search and sort bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/** The long-press menu's item ids in BookmarksFragment. */
	private static final int EDIT = 11, DELETE = 12, MOVE = 13;

	/**
	 * Set by start(); show, newBookmark and the list helpers all read it, so they fail if start()
	 * has not run.
	 */
	private MainActivity main;
	/**
	 * The fragment found under R.id.bookmarksFragment. menu, context, sortBy and list() all go
	 * through it.
	 */
	private BookmarksFragment fragment;
	/**
	 * folder(6). newBookmark always opens the form from here, and the delete and sort tests check
	 * its counts and sort kind.
	 */
	private Folder unfiled;

	/** Records the WebView the app loads a page in, so its WebChromeClient can be driven. */
	@Implements(WebView.class)
	public static class IconWebView extends ShadowWebView {
		/**
		 * Static, so it outlives a test. The favicon test sets it to null before start() so that
		 * it only sees a WebView loaded in that test.
		 */
		static IconWebView last;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			// Recorded after the shadow's own load, so getLastLoadedUrl on it already returns this
			// url.
			last = this;
		}
	}

	/** The host cannot load the framework's spinner drawable, so the progress dialog shows empty. */
	@Implements(ProgressDialog.class)
	public static class PlainProgressDialog extends ShadowProgressDialog {
		/**
		 * An empty body, so nothing is built on create. The test still finds the dialog reported
		 * as showing.
		 */
		@Implementation
		protected void onCreate(Bundle savedInstanceState) {
		}
	}

	/** Title, URL, picked folder, rating and browser app are stored; the fetched favicon too. */
	@Test
	@Config(shadows = { IconWebView.class, PlainProgressDialog.class })
	public void createsBookmarkWithFolderRatingAppAndFavicon() {
		// Registers one activity so that the app's browser list has exactly one entry to pick.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.addActivityIfNotPresent(browser).applicationInfo.publicSourceDir = "/data/app/browser.apk";
		// With ACTION_VIEW, the DEFAULT category and the http scheme, an http view intent resolves
		// to the registered activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		pm.addIntentFilterForActivity(browser, filter);
		// Leaving the browser list while it loads closes its progress dialog with it.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		// The executor set above only collects runnables, so the background load never runs and
		// the progress dialog stays up until the screen is destroyed.
		ActivityController<SelectBrowserActivity> loading = Robolectric.buildActivity(SelectBrowserActivity.class).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		loading.pause().stop().destroy();
		assertFalse(progress.isShowing());
		// From here on, each AsyncTask runs inline as soon as it is executed, so the later screens
		// finish loading at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Work is added before start(), so it already exists when the main screen first loads its
		// folders.
		Folder work = addFolder("Work", null);
		// Clears any WebView recorded by an earlier test.
		IconWebView.last = null;
		start();
		CreateBookmarkActivity create = newBookmark("Example", "example.com");
		((RatingBar) create.findViewById(R.id.ratingBar1)).setRating(4);

		// The folder picker is opened from the form, a row is tapped, and OK is pressed.
		// returnResult then delivers the picked folder back to the form.
		create.findViewById(R.id.buttonSelectFolder).performClick();
		SelectFolderActivity picker = open(create, SelectFolderActivity.class);
		tapFolder((ListView) picker.findViewById(R.id.lsitFolders), work);
		picker.findViewById(R.id.buttonOk).performClick();
		returnResult(create, picker);
		assertEquals("Work", text(create, R.id.textFolderName));

		create.findViewById(R.id.buttonSelectApp).performClick();
		SelectBrowserActivity apps = open(create, SelectBrowserActivity.class);
		((ListView) apps.findViewById(R.id.listApps)).performItemClick(null, 0, 0);
		returnResult(create, apps);
		create.findViewById(R.id.buttonOk).performClick();
		// Runs the pending main-looper work from saving before the result goes back to main.
		idle();
		returnResult(main, create);

		Bookmark saved = bookmarksIn(work).get(0);
		assertEquals("Example", saved.getTitle());
		assertEquals("example.com", saved.getUrl());
		assertEquals(4, saved.getRank());
		assertEquals(browser.getClassName(), saved.getClassName());
		assertEquals(browser.getPackageName(), saved.getPackageName());
		assertEquals(1, folderNamed("Work").getChildBookmarkCount());
		assertEquals("http://example.com", IconWebView.last.getLastLoadedUrl());
		assertNull(saved.getFavIcon());
		// The favicon stays null until the WebChromeClient receives an icon. A 16x16 bitmap is
		// delivered here, and the bookmark is then read again from the database.
		IconWebView.last.getWebChromeClient().onReceivedIcon(null, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		assertNotNull(bookmarksIn(work).get(0).getFavIcon());
	}

	/** A bookmark goes into a folder made on the spot (picking a browser bookmark: see BrowserAndSettingsTest). */
	@Test
	public void createsBookmarkInNewFolder() {
		start();
		CreateBookmarkActivity create = newBookmark("Robolectric", "http://robolectric.org");
		// The folder created in the sub-screen comes back to the form, and saving stores the
		// bookmark in it, as folderNamed("Reading") shows.
		create.findViewById(R.id.buttonNewFolder).performClick();
		CreateFolderActivity newFolder = open(create, CreateFolderActivity.class);
		((EditText) newFolder.findViewById(R.id.textFolderName)).setText("Reading");
		newFolder.findViewById(R.id.buttonOk).performClick();
		returnResult(create, newFolder);
		create.findViewById(R.id.buttonOk).performClick();
		idle();

		List<Bookmark> saved = bookmarksIn(folderNamed("Reading"));
		assertEquals(1, saved.size());
		assertEquals("http://robolectric.org", saved.get(0).getUrl());
	}

	/** Edit in the long-press menu opens the bookmark in the form and saves the change. */
	@Test
	public void editsBookmark() {
		start();
		Bookmark old = addBookmark(unfiled, "Old", "http://old.example.com");
		show(unfiled);
		// Position 0 is the only bookmark in Unfiled.
		context(EDIT, 0);
		// The controller is built by hand from the queued intent, rather than through open, so
		// that it can be recreated below.
		ActivityController<CreateBookmarkActivity> form =
				Robolectric.buildActivity(CreateBookmarkActivity.class, shadowOf(main).peekNextStartedActivity()).setup();
		assertEquals("Old", text(form.get(), R.id.textBookmarkTitle));
		((EditText) form.get().findViewById(R.id.textBookmarkTitle)).setText("New");
		// Turning the device keeps what was typed.
		CreateBookmarkActivity edit = form.recreate().get();
		assertEquals("New", text(edit, R.id.textBookmarkTitle));
		edit.findViewById(R.id.buttonOk).performClick();
		idle();
		returnResult(main, edit);

		// Read back by id, so the existing row was changed rather than a new one added.
		assertEquals("New", TestSupport.bookmark(old.getId()).getTitle());
		assertEquals(Arrays.asList("New"), titles());
	}

	/** One bookmark deleted from its long-press menu, then the checked ones from the menu. */
	@Test
	public void deletesOneBookmarkThenTheCheckedOnes() {
		start();
		Bookmark a = addBookmark(unfiled, "A", "http://a.example.com");
		addBookmark(unfiled, "B", "http://b.example.com");
		addBookmark(unfiled, "C", "http://c.example.com");
		show(unfiled);
		// The position is looked up by title because the list is in its sort order, not
		// necessarily in the order the bookmarks were added.
		context(DELETE, titles().indexOf("A"));
		// Nothing is deleted until the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(TestSupport.bookmark(a.getId()));
		assertEquals(Arrays.asList("B", "C"), titles());

		// Checking a row is done by tapping its left area. The delete screen below then lists only
		// the checked bookmark B.
		check("B");
		menu(R.id.action_delete_bookmark);
		DeleteBookmarksActivity delete = open(main, DeleteBookmarksActivity.class);
		assertEquals(Arrays.asList("B"), TestSupport.texts((ListView) delete.findViewById(R.id.listBookmarks), R.id.textTitle));
		delete.findViewById(R.id.buttonOk).performClick();
		returnResult(main, delete);
		assertEquals(Arrays.asList("C"), titles());
		// Three bookmarks minus A and B leaves Unfiled's stored count at 1.
		assertEquals(1, folder(6).getChildBookmarkCount());
	}

	/** One bookmark moved through the folder picker, then the checked ones; the expanded source stays expanded. */
	@Test
	public void movesOneBookmarkThenTheCheckedOnes() {
		Folder work = addFolder("Work", null);
		Folder source = addFolder("Source", null);
		addFolder("Sub", source);
		start();
		addBookmark(source, "A", "http://a.example.com");
		addBookmark(source, "B", "http://b.example.com");
		addBookmark(source, "C", "http://c.example.com");
		// Source has a child folder, so it can be expanded. The last assertion checks that moving
		// bookmarks out of it leaves it open.
		TestSupport.toggle((ListView) main.findViewById(R.id.lsitFolders), "Source");
		show(source);
		context(MOVE, titles().indexOf("A"));
		SelectFolderActivity picker = open(main, SelectFolderActivity.class);
		tapFolder((ListView) picker.findViewById(R.id.lsitFolders), work);
		picker.findViewById(R.id.buttonOk).performClick();
		returnResult(main, picker);
		// A has left the list after the first move. After the second, Work holds A and B (count 2)
		// and Source keeps C (count 1).
		assertEquals(Arrays.asList("B", "C"), titles());

		check("B");
		menu(R.id.action_move_bookmark);
		MoveBookmarkActivity move = open(main, MoveBookmarkActivity.class);
		move.findViewById(R.id.buttonSelectFolder).performClick();
		picker = open(move, SelectFolderActivity.class);
		tapFolder((ListView) picker.findViewById(R.id.lsitFolders), work);
		picker.findViewById(R.id.buttonOk).performClick();
		returnResult(move, picker);
		assertEquals("Work", text(move, R.id.textFolderName));
		move.findViewById(R.id.buttonOk).performClick();
		returnResult(main, move);

		assertEquals(Arrays.asList("C"), titles());
		assertEquals(Arrays.asList("A", "B"), titlesOf(bookmarksIn(work)));
		assertEquals(2, folderNamed("Work").getChildBookmarkCount());
		assertEquals(1, folderNamed("Source").getChildBookmarkCount());
		assertEquals(DbAdapter.ISOPEN_OPEN, folderNamed("Source").getIsOpen());
	}

	/** A tap opens the URL (http added) and counts a visit; the app icon opens its chosen app. */
	@Test
	public void opensBookmarkCountingVisitsAndInItsApp() {
		start();
		Bookmark b = addBookmark(unfiled, "Example", "example.com");
		// The app is set on the object and written back with updateBookmark, so the row the list
		// loads carries it.
		b.setPackageName("com.example.browser");
		b.setClassName("com.example.browser.Main");
		DbAdapter db = new DbAdapter(app());
		db.open();
		db.updateBookmark(b);
		db.close();
		show(unfiled);

		list().performItemClick(null, 0, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com", opened.getDataString());
		assertNull(opened.getComponent());
		assertEquals(1, TestSupport.bookmark(b.getId()).getVisitNum());
		// The visit count shown in the row is updated in place after the tap.
		assertEquals("Visits: 1", TestSupport.texts(list(), R.id.textVisit).get(0));

		// The icon area instead targets the stored package and class. It counts a second visit,
		// for 2.
		row(0).findViewById(R.id.iconArea).performClick();
		opened = shadowOf(main).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.browser", "com.example.browser.Main"), opened.getComponent());
		assertEquals("http://example.com", opened.getDataString());
		assertEquals(2, TestSupport.bookmark(b.getId()).getVisitNum());
	}

	/** Every search word (ideographic spaces split too, any case) must be in title or URL. */
	@Test
	public void searchesShownBookmarks() {
		start();
		addBookmark(unfiled, "Daily News", "http://news.example.com/sport");
		addBookmark(unfiled, "Weather", "http://weather.example.com");
		addBookmark(unfiled, "Sport results", "http://scores.example.org");
		show(unfiled);
		View searchArea = fragment.getView().findViewById(R.id.saearchArea);
		// The search bar is hidden until the search menu item is chosen.
		assertEquals(View.GONE, searchArea.getVisibility());
		menu(R.id.action_search_bookmark);
		assertEquals(View.VISIBLE, searchArea.getVisibility());

		// Daily News has "news" in its title and "sport" in its URL. Sport results lacks "news",
		// and Weather has neither word, so only one row is left.
		search("news sport", "Daily News");
		// The ideographic space splits the text into "SCORES" and "results". "scores" matches
		// Sport results' URL whatever the case, and "results" matches its title.
		search("SCORES\u3000results", "Sport results");
		// Clearing the search shows all three rows again.
		fragment.getView().findViewById(R.id.buttonSearceClear).performClick();
		assertEquals(3, titles().size());
	}

	/** Sorting by title from the sort dialog, then manual order by drag, is shown and saved. */
	@Test
	public void sortsBookmarksByTitleThenByDrag() {
		start();
		// Added in the order b, C, a, so only a case-insensitive title sort gives a, b, C.
		addBookmark(unfiled, "b", "http://b.example.com");
		addBookmark(unfiled, "C", "http://c.example.com");
		Bookmark a = addBookmark(unfiled, "a", "http://a.example.com");
		show(unfiled);
		sortBy("Title (A to Z)");
		assertEquals(Arrays.asList("a", "b", "C"), titles());
		// The chosen kind, 2, is stored on the folder, and the header shows "Title".
		assertEquals(2, folder(6).getSortKindBookmark());
		assertEquals("Title", text(main, R.id.textSort));

		// Manual order opens the drag screen instead of sorting in place.
		sortBy("Manual order");
		SortBookmarkActivity sort = open(main, SortBookmarkActivity.class);
		ListView rows = (ListView) sort.findViewById(R.id.lsitFolders);
		// The touch point is the grip's centre in list coordinates: its window position, minus the
		// list's window position, plus half its size.
		View grip = rows.getChildAt(0).findViewById(R.id.sortGrip);
		int[] list = new int[2], at = new int[2];
		rows.getLocationInWindow(list);
		grip.getLocationInWindow(at);
		float x = at[0] - list[0] + grip.getWidth() / 2f;
		float y = at[1] - list[1] + grip.getHeight() / 2f;
		// The drop point is the vertical middle of the third row, so the first row (a) moves to
		// the end, giving b, C, a.
		float to = rows.getChildAt(2).getTop() + rows.getChildAt(2).getHeight() / 2f;
		touch(rows, MotionEvent.ACTION_DOWN, x, y);
		touch(rows, MotionEvent.ACTION_MOVE, x, to);
		touch(rows, MotionEvent.ACTION_UP, x, to);
		sort.findViewById(R.id.buttonOk).performClick();
		returnResult(main, sort);

		assertEquals(Arrays.asList("b", "C", "a"), titles());
		// a is now third in the manual order, and its stored seq is 3. The folder's sort kind
		// becomes 8.
		assertEquals(3, TestSupport.bookmark(a.getId()).getSeq());
		assertEquals(8, folder(6).getSortKindBookmark());
		assertEquals("Manual", text(main, R.id.textSort));
	}

	/** Each sort kind orders by its own field and direction, titles ignoring case. */
	@Test
	public void comparatorOrdersEachSortKind() {
		// The arguments are title, created, rank, visits and seq. Each field is set so that no two
		// bookmarks tie.
		Bookmark x = bookmark("apple", 2, 1, 3, 2);
		Bookmark y = bookmark("Banana", 1, 3, 2, 3);
		Bookmark z = bookmark("cherry", 3, 2, 1, 1);
		// One order per kind. 0 and 1 are created up and down (y1 x2 z3). 2 and 3 are title up and
		// down ignoring case: apple, Banana, cherry; "Banana" before "apple" would give yxz. 4 and
		// 5 are rank high-first and low-first (y3 z2 x1). 6 and 7 are visits high-first and
		// low-first (x3 y2 z1). 8 is seq ascending (z1 x2 y3).
		String[] expected = { "yxz", "zxy", "xyz", "zyx", "yzx", "xzy", "xyz", "zyx", "zxy" };
		for (int kind = 0; kind <= 8; kind++) {
			List<Bookmark> list = new ArrayList<Bookmark>(Arrays.asList(x, y, z));
			// A new comparator for each kind, so no setting carries over from the previous one.
			BookmarkComparator comparator = new BookmarkComparator();
			comparator.setSortKind(kind);
			Collections.sort(list, comparator);
			String order = "";
			for (Bookmark b : list) {
				order += b == x ? "x" : b == y ? "y" : "z";
			}
			assertEquals("sort kind " + kind, expected[kind], order);
		}
	}

	/** Mistakes refused with a message: empty title or URL, nothing checked, no target folder. */
	@Test
	public void refusesEmptyFieldsNothingCheckedAndNoTargetFolder() {
		start();
		Bookmark a = addBookmark(unfiled, "A", "http://a.example.com");
		show(unfiled);
		// With nothing checked, delete and move only show a message and start no screen.
		menu(R.id.action_delete_bookmark);
		assertEquals("Check the bookmarks to delete.", latestMessage());
		menu(R.id.action_move_bookmark);
		assertEquals("Check the bookmarks to move.", latestMessage());
		assertNull(shadowOf(main).peekNextStartedActivity());

		check("A");
		menu(R.id.action_move_bookmark);
		MoveBookmarkActivity move = open(main, MoveBookmarkActivity.class);
		// OK with no folder picked keeps the screen open and leaves the bookmark in Unfiled.
		move.findViewById(R.id.buttonOk).performClick();
		assertEquals("Select the folder to move to.", latestMessage());
		assertFalse(move.isFinishing());
		assertEquals(unfiled.getId(), TestSupport.bookmark(a.getId()).getFolderId());
		move.findViewById(R.id.buttonCancel).performClick();
		returnResult(main, move);

		// The title is left empty first, then the URL. Each attempt is refused, and Unfiled still
		// holds only bookmark A.
		CreateBookmarkActivity create = newBookmark("", "http://example.com");
		create.findViewById(R.id.buttonOk).performClick();
		assertEquals("Enter a title.", latestMessage());
		((EditText) create.findViewById(R.id.textBookmarkTitle)).setText("Example");
		((EditText) create.findViewById(R.id.textBookmarkUrl)).setText("");
		create.findViewById(R.id.buttonOk).performClick();
		assertEquals("Enter a URL.", latestMessage());
		assertFalse(create.isFinishing());
		assertEquals(1, bookmarksIn(unfiled).size());
	}

	/**
	 * Builds the main screen, then looks up the fragment and Unfiled, which the other helpers
	 * depend on.
	 */
	private void start() {
		main = TestSupport.startMain();
		fragment = (BookmarksFragment) main.getSupportFragmentManager().findFragmentById(R.id.bookmarksFragment);
		unfiled = folder(6);
	}

	/** Shows the folder as a user does: taps its row in the folders drawer. */
	private void show(Folder folder) {
		tapFolder((ListView) main.findViewById(R.id.lsitFolders), folder);
	}

	/** Opens the new-bookmark form from Unfiled with title and URL typed in. */
	private CreateBookmarkActivity newBookmark(String title, String url) {
		// Showing Unfiled first makes it the folder the form starts from.
		show(unfiled);
		menu(R.id.action_new_bookmark);
		CreateBookmarkActivity create = open(main, CreateBookmarkActivity.class);
		((EditText) create.findViewById(R.id.textBookmarkTitle)).setText(title);
		((EditText) create.findViewById(R.id.textBookmarkUrl)).setText(url);
		return create;
	}

	private void menu(int id) {
		// The fragment's handler is called directly with a fake item carrying only the id, and
		// queued work is then run.
		fragment.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private void context(int id, int position) {
		// The fragment reads the position from the menu info. The target view is a freshly built
		// row and the id is 0.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(position), position, 0);
		// The anonymous subclass supplies the menu info, which the fake item would not otherwise
		// return.
		fragment.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
	}

	private void sortBy(String label) {
		// Tapping the sort area opens a dialog. The item whose text equals the label is clicked;
		// if no item matches, nothing is clicked.
		fragment.getView().findViewById(R.id.sortArea).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = (ListView) shadowOf(dialog).getView();
		for (int i = 0; i < choices.getCount(); i++) {
			if (label.equals(TestSupport.texts(choices, R.id.text1).get(i))) {
				choices.performItemClick(null, i, i);
			}
		}
		idle();
	}

	private void search(String words, String... shown) {
		((EditText) fragment.getView().findViewById(R.id.textSearchWords)).setText(words);
		assertEquals(Arrays.asList(shown), titles());
	}

	private void check(String title) {
		// Looks the row up by its current title and taps its left area, which checks the row.
		row(titles().indexOf(title)).findViewById(R.id.leftArea).performClick();
	}

	private ListView list() {
		return (ListView) fragment.getView().findViewById(R.id.listBookmarks);
	}

	private View row(int position) {
		// A null convertView makes the adapter build a new row on each call, not return the one on
		// screen.
		return list().getAdapter().getView(position, null, list());
	}

	private List<String> titles() {
		return TestSupport.texts(list(), R.id.textTitle);
	}


	private static List<Bookmark> bookmarksIn(Folder folder) {
		// Reads the folder's stored bookmarks in cursor order, opening and closing its own
		// DbAdapter.
		List<Bookmark> list = new ArrayList<Bookmark>();
		DbAdapter db = new DbAdapter(app());
		db.open();
		Cursor c = db.selectBookmarks(folder.getId());
		while (c.moveToNext()) {
			list.add(DbAdapter.getBookmarkFromCursor(c));
		}
		c.close();
		db.close();
		return list;
	}

	private static List<String> titlesOf(List<Bookmark> bookmarks) {
		List<String> titles = new ArrayList<String>();
		for (Bookmark b : bookmarks) {
			titles.add(b.getTitle());
		}
		return titles;
	}

	private static Bookmark bookmark(String title, long created, int rank, int visits, long seq) {
		// An unsaved bookmark with only the fields the comparator reads.
		Bookmark b = new Bookmark();
		b.setTitle(title);
		b.setCreated(created);
		b.setRank(rank);
		b.setVisitNum(visits);
		b.setSeq(seq);
		return b;
	}
}
