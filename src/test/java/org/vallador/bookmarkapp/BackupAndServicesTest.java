/*
 * Robolectric tests that drive the main screen through its overflow menu and the dialogs it opens,
 * checking backups in Const.BACKUP_DIR, Drive backup against a local DriveServer stub, the premium
 * screen, help pages, the ad banner and crash report setup. Most tests start a fresh MainActivity
 * with startMain; the static helpers click the newest AlertDialog, read its message or list, and
 * call idle after each click. clearBackups empties the backup folder before each test, so file
 * counts start from zero.
 */
package org.vallador.bookmarkapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.vallador.bookmarkapp.stubs.DriveServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.vallador.bookmarkapp.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class BackupAndServicesTest {

	@Before
	public void clearBackups() {
		// listFiles gives null when the folder does not exist yet, hence the empty array in the
		// loop.
		File[] files = new File(Const.BACKUP_DIR).listFiles();
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
	}

	/** An encrypted backup file, restored from the list (a later folder is gone), then deleted. */
	@Test
	public void localBackupRestoreAndDelete() throws Exception {
		MainActivity main = startMain();
		// The browser's two folders hidden, so the first row offers New bookmark.
		DbAdapter db = new DbAdapter(app());
		db.open();
		// Setting show to 1 and saving it with updateFolderShow is what hides each of the two
		// folders found by kind.
		for (long kind : new long[] {DbAdapter.KIND_DEFAULT, DbAdapter.KIND_HISTORY}) {
			Folder hidden = db.selectFolderByKind(kind);
			hidden.setShow(1);
			db.updateFolderShow(hidden);
		}
		db.close();
		overflow(main, R.string.action_backup_recovery);
		// In the backup menu, item 0 makes a backup, 1 restores and 2 deletes; ok presses the
		// positive button of the newest dialog.
		pick(0);
		ok();
		File[] files = backups();
		assertEquals(1, files.length);
		String name = files[0].getName();
		// The name is eight digits, an underscore, six digits and .dat, as in 20240115_093000.dat,
		// which the lists show as 2024/01/15 09:30:00.
		assertTrue(name, name.matches("\\d{8}_\\d{6}\\.dat"));
		assertEquals(main.getString(R.string.msg_backup_ok) + name, message());
		// The content must not begin with the SQLite file header, so the backup is not a raw copy
		// of the database.
		assertFalse(isPlainDb(Files.readAllBytes(files[0].toPath())));

		Folder late = addFolder("Late", null);
		// Refreshes the folder list so Late shows before the restore.
		main.foldersFragment.updateFolderList();
		assertTrue(folderTexts(main).contains("Late"));
		showLateBookmark(main);
		// Late becomes the shown folder, so the restore below removes the very folder on screen.
		tapFolder((ListView) main.findViewById(R.id.lsitFolders), late);
		overflow(main, R.string.action_backup_recovery);
		pick(1);
		tapRow(0);
		// Row 0 is the only backup; ok confirms the restore.
		ok();
		assertEquals(main.getString(R.string.msg_recovery_ok), message());
		assertNull(folderNamed("Late"));
		assertFalse(folderTexts(main).contains("Late"));
		assertEquals(0, bookmarkTexts(main).size());
		// The header must name a folder that exists after the restore; the new bookmark below then
		// goes into it.
		Folder shown = folderNamed(((TextView) main.bookmarksFragment.getView().findViewById(R.id.textFolderName)).getText().toString());
		assertNotNull(shown);
		main.bookmarksFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_bookmark));
		CreateBookmarkActivity create = open(main, CreateBookmarkActivity.class);
		((EditText) create.findViewById(R.id.textBookmarkTitle)).setText("After");
		((EditText) create.findViewById(R.id.textBookmarkUrl)).setText("http://after.example.com");
		create.findViewById(R.id.buttonOk).performClick();
		idle();
		returnResult(main, create);
		assertEquals(Arrays.asList("After"), bookmarkTexts(main));
		// The folder's stored count rises to 1, so the bookmark was saved under a folder row that
		// exists.
		assertEquals(1, folder(shown.getKind()).getChildBookmarkCount());

		overflow(main, R.string.action_backup_recovery);
		pick(2);
		tapRow(0);
		ok();
		// Item 2 deletes; after confirming, the backup folder is empty.
		assertEquals(0, backups().length);
	}

	/** Both backup lists: none, or a backup folder that cannot be listed, gives msg_backup_nothing; .dat files only, newest first, dates spelled out; a corrupt one gives msg_recovery_ng. */
	@Test
	public void backupListsAndCorruptRestore() throws Exception {
		MainActivity main = startMain();
		File dir = new File(Const.BACKUP_DIR);
		for (boolean listable : new boolean[] {false, true}) {
			// Removing the folder, then writing a file under its name in the first round, makes
			// listFiles return null; the second round only removes it.
			dir.delete();
			if (!listable) {
				Files.write(dir.toPath(), new byte[0]);
			}
			// Item 1 opens the restore list and item 2 the delete list; both must say nothing is
			// there.
			for (int which = 1; which <= 2; which++) {
				overflow(main, R.string.action_backup_recovery);
				pick(which);
				assertEquals(main.getString(R.string.msg_backup_nothing), message());
				dialog().dismiss();
			}
		}
		// skip.txt is left out by the .dat filter; notes.dat is listed under its own name, having
		// no date to spell out.
		for (String name : new String[] {"20240115_093000.dat", "20240116_101500.dat", "notes.dat", "skip.txt"}) {
			Files.write(new File(Const.BACKUP_DIR, name).toPath(), "not a backup".getBytes(StandardCharsets.UTF_8));
		}
		// Newest first by reversed name order: n sorts after every digit, so notes.dat leads, then
		// 16 January before 15 January.
		List<String> shown = Arrays.asList("notes.dat", "2024/01/16 10:15:00", "2024/01/15 09:30:00");
		// Counting down leaves the restore list open last, so tapRow(1) picks 20240116_101500.dat,
		// whose text is not a backup.
		for (int which = 2; which >= 1; which--) {
			overflow(main, R.string.action_backup_recovery);
			pick(which);
			assertEquals(main.getString(R.string.msg_select_backup), message());
			assertEquals(shown, texts(list(), R.id.text1));
		}
		tapRow(1);
		ok();
		assertEquals(main.getString(R.string.msg_recovery_ng), message());
	}

	/** Without an account both fail with a message; a restore from a Drive without the backup keeps the database; backup stores it encrypted, after a full page of other files, a second backup updates the one file, restore brings it back. */
	@Test
	public void driveBackupAndRestore() throws Exception {
		// A local Drive stub; the finally block stops it even when an assertion fails.
		DriveServer drive = new DriveServer().start();
		try {
			// Stored before startMain so the stub's address is in preferences when the main screen
			// starts.
			prefs().edit().putString(Const.PREFKEY_DRIVE_ROOT_URL, drive.getRootUrl()).commit();
			MainActivity main = startMain();
			// No account exists yet, so backup answers msg_backup_ng and restore msg_recovery_ng.
			driveMenu(main, 0, main.getString(R.string.msg_backup_ng));
			driveRestore(main, main.getString(R.string.msg_recovery_ng));
			// A com.google account in the shadowed AccountManager lets the later Drive steps go
			// ahead.
			shadowOf(AccountManager.get(app())).addAccount(new Account("user@example.com", "com.google"));
			Drive client = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
					.setRootUrl(drive.getRootUrl()).build();
			for (int i = 0; i < 100; i++) {
				client.files().create(new com.google.api.services.drive.model.File().setName("Other" + i),
						new ByteArrayContent("text/plain", new byte[1])).execute();
			}
			// Before any backup, restore reports that none was found and the Unfiled folder is
			// still there.
			driveRestore(main, "No backup data found");
			assertNotNull(folder(DbAdapter.KIND_UNFILED));
			driveMenu(main, 0, "saved");
			addFolder("Kept", null);
			// A second backup after adding Kept must replace the stored file, not add another one.
			driveMenu(main, 0, "saved");
			int backups = 0;
			// A page size of 1000 fetches all 100 other files and the backup in one response, so
			// the count below sees every copy.
			for (com.google.api.services.drive.model.File file : client.files().list().setPageSize(1000).execute().getFiles()) {
				backups += file.getName().equals(Const.BACKUP_FILE_NAME_FOR_GOOGLE_DRIVE) ? 1 : 0;
			}
			assertEquals(1, backups);
			assertFalse(isPlainDb(drive.getContent(Const.BACKUP_FILE_NAME_FOR_GOOGLE_DRIVE)));

			addFolder("Late", null);
			showLateBookmark(main);
			// Late and its bookmark came after the last backup, so the restore drops them and
			// keeps Kept.
			driveRestore(main, "Restore data");
			assertNull(folderNamed("Late"));
			assertTrue(folderTexts(main).contains("Kept"));
			assertEquals(0, bookmarkTexts(main).size());
		} finally {
			drive.stop();
		}
	}

	/** The upgrade screen from the overflow; billing answers unpaid, so msg_purchase_failure and edition 0. */
	@Test
	public void upgradeUnpaidFails() {
		MainActivity main = startMain();
		overflow(main, R.string.action_upgrade_premium);
		AboutPremiumActivity premium = open(main, AboutPremiumActivity.class);
		premium.findViewById(R.id.buttonUpgrade).performClick();
		idle();
		assertEquals(premium.getString(R.string.msg_purchase_failure), message());
		assertEquals(Const.EDITION_STANDARD, prefs().getInt(Const.PREFKEY_EDITION, 0));
	}

	/** Premium edition: no banner on the main screen, no upgrade or cancel button on the upgrade screen. */
	@Test
	public void premiumEditionHidesAdAndUpgrade() {
		prefs().edit().putInt(Const.PREFKEY_EDITION, Const.EDITION_PREMIUM).commit();
		MainActivity main = startMain();
		assertEquals(0, ads(main).getChildCount());
		overflow(main, R.string.action_upgrade_premium);
		AboutPremiumActivity premium = open(main, AboutPremiumActivity.class);
		assertEquals(View.GONE, premium.findViewById(R.id.buttonUpgrade).getVisibility());
		assertEquals(View.GONE, premium.findViewById(R.id.buttonCancel).getVisibility());
	}

	/** Help pages, back/next/top buttons, the indicator following the page, help_00's menu links. */
	@Test
	public void helpPagesButtonsAndLinks() {
		MainActivity main = startMain();
		overflow(main, R.string.action_help);
		HelpActivity help = open(main, HelpActivity.class);
		assertPage(help, 0);
		// Each pair is a button and the page it must lead to; for example menuH4 jumps to page 4
		// and Back then goes to 3.
		int[][] steps = {{R.id.buttonNext, 1}, {R.id.buttonMenu, 0}, {R.id.menuH4, 4}, {R.id.buttonBack, 3},
				{R.id.buttonMenu, 0}, {R.id.menuH2, 2}};
		for (int[] step : steps) {
			help.findViewById(step[0]).performClick();
			idle();
			assertPage(help, step[1]);
		}
	}

	/** The standard edition shows a banner; each folder named 6549 toggles hiding it from the next start. */
	@Test
	public void adBannerAndHidingFolder() {
		MainActivity main = startMain();
		assertTrue(ads(main).getChildAt(0) instanceof AdView);
		createFolder(main, "6549");
		assertTrue(prefs().getBoolean(Const.PREFKEY_HIDE_AD, false));
		// A fresh start reads the preference, so the second MainActivity has an empty ad
		// container.
		assertEquals(0, ads(startMain()).getChildCount());
		// The same name again, from the first screen, flips the preference back, and the next
		// start shows one banner view.
		createFolder(main, "6549");
		assertEquals(1, ads(startMain()).getChildCount());
	}

	/** The application sets ACRA up from its @ReportsCrashes annotation. */
	@Test
	public void crashReportsFromAnnotation() {
		ReportsCrashes annotation = BookmarkAppApplication.class.getAnnotation(ReportsCrashes.class);
		assertNotNull(ACRA.getErrorReporter());
		// mailTo and mode read from ACRA's live configuration must equal the annotation's values.
		assertEquals(annotation.mailTo(), ACRA.getConfig().mailTo());
		assertEquals(annotation.mode(), ACRA.getConfig().mode());
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Opens the overflow through action_overflow, clicks the first row whose text1 matches, and
	 * fails the test if none does.
	 */
	private static void overflow(MainActivity main, int textId) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_overflow));
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.ribbonMenuView1);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (main.getString(textId).equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
				row.performClick();
				idle();
				return;
			}
		}
		fail("no overflow item " + main.getString(textId));
	}

	private static void driveMenu(MainActivity main, int which, String toast) throws InterruptedException {
		overflow(main, R.string.action_data_transfer);
		// Reset after the menu opens and before the pick, so an older toast cannot satisfy await.
		ShadowToast.reset();
		pick(which);
		await(toast);
	}

	private static void driveRestore(MainActivity main, String toast) throws InterruptedException {
		overflow(main, R.string.action_data_transfer);
		pick(1);
		// Here the reset comes after the pick, since the restore is confirmed only when ok is
		// pressed.
		ShadowToast.reset();
		ok();
		await(toast);
	}

	private static void await(String toast) throws InterruptedException {
		// Polls up to 500 times, 20 ms apart (about 10 s), calling idle between, until the newest
		// toast has the expected text; the assert then reports the last text seen.
		for (int i = 0; i < 500 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void pick(int which) {
		shadowOf(dialog()).clickOnItem(which);
		idle();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ListView list() {
		return (ListView) dialog().findViewById(R.id.listViewData);
	}

	private static void tapRow(int position) {
		ListView list = list();
		// Builds the row from the adapter and passes position as both the position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static File[] backups() {
		return new File(Const.BACKUP_DIR).listFiles();
	}

	private static boolean isPlainDb(byte[] content) {
		// ISO_8859_1 maps each byte to one char, so the check reads the raw header bytes.
		return new String(content, StandardCharsets.ISO_8859_1).startsWith("SQLite format 3");
	}

	private static List<String> folderTexts(MainActivity main) {
		return texts((ListView) main.findViewById(R.id.lsitFolders), R.id.textFolderName);
	}

	/** Puts a bookmark made after the backup in Unfiled and shows that folder. */
	private static void showLateBookmark(MainActivity main) {
		addBookmark(folder(DbAdapter.KIND_UNFILED), "Late", "http://late.example.com");
		tapFolder((ListView) main.findViewById(R.id.lsitFolders), folder(DbAdapter.KIND_UNFILED));
		assertEquals(Arrays.asList("Late"), bookmarkTexts(main));
	}

	private static List<String> bookmarkTexts(MainActivity main) {
		return texts((ListView) main.findViewById(R.id.listBookmarks), R.id.textTitle);
	}

	private static ViewGroup ads(MainActivity main) {
		return (ViewGroup) main.findViewById(R.id.adContainer);
	}

	private static void createFolder(MainActivity main, String name) {
		main.findViewById(R.id.buttonNewFolder).performClick();
		CreateFolderActivity create = open(main, CreateFolderActivity.class);
		((EditText) create.findViewById(R.id.textFolderName)).setText(name);
		create.findViewById(R.id.buttonOk).performClick();
		idle();
		returnResult(main, create);
	}

	private static void assertPage(HelpActivity help, int page) {
		assertEquals(page, ((ViewPager) help.findViewById(R.id.pager)).getCurrentItem());
		// The indicator's private position field is read by reflection, since ViewPagerIndicator
		// has no getter for it.
		assertEquals(page, (int) ReflectionHelpers.getField(help.findViewById(R.id.indicator), "position"));
		// Back and Menu are hidden only on page 0, and Next only on page 4.
		int ends = page == 0 ? View.INVISIBLE : View.VISIBLE;
		assertEquals(ends, help.findViewById(R.id.buttonBack).getVisibility());
		assertEquals(ends, help.findViewById(R.id.buttonMenu).getVisibility());
		assertEquals(page == 4 ? View.INVISIBLE : View.VISIBLE, help.findViewById(R.id.buttonNext).getVisibility());
	}
}
