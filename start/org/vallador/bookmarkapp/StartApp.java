/*
 * Seeds the host side before the activity exists, then reads the result. The provider is
 * registered, a com.google account is added to the shadow AccountManager, and a local
 * DriveServer's root URL is committed to the default preferences, all before setup() builds
 * MainActivity. Once the main looper is drained, each list's rows are rebuilt through its adapter
 * and printed. The decor view is then drawn into a bitmap and saved as a PNG.
 */
package org.vallador.bookmarkapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.vallador.bookmarkapp.stubs.BrowserProvider;
import org.vallador.bookmarkapp.stubs.DriveServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (the browser's bookmark provider, a Google account, the Drive
 * replacement), builds MainActivity as on a first start, prints the rows on screen and writes
 * target/start.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildContentProvider(BrowserProvider.class).create(BrowserProvider.AUTHORITY);
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		DriveServer drive = new DriveServer().start();
		// commit() writes synchronously, so the root URL is stored before the activity below is
		// built.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(Const.PREFKEY_DRIVE_ROOT_URL, drive.getRootUrl()).commit();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the messages already posted to the main looper, such as callbacks posted through a
		// main-thread Handler, so the lists are read only after that work has landed.
		shadowOf(activity.getMainLooper()).idle();

		System.out.println("Folders:");
		print((ListView) activity.findViewById(R.id.lsitFolders), R.id.textFolderName, R.id.textBookmarkNum);
		System.out.println("Bookmarks:");
		print((ListView) activity.findViewById(R.id.listBookmarks), R.id.textTitle, R.id.textUrl);

		View window = activity.getWindow().getDecorView();
		// The decor view gets its size from the layout pass done during setup(); a zero width or
		// height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window written to target/start.png");
		drive.stop();
	}

	private static void print(ListView list, int firstId, int secondId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row from its data rather than
			// return the row on screen, so rows outside the visible area are printed too.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(firstId)).getText()
					+ "  " + ((TextView) row.findViewById(secondId)).getText());
		}
	}
}
