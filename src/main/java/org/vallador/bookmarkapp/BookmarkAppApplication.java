/*
 * Application class that starts ACRA crash reporting and keeps static holders for the current
 * AppInfo, bookmark, folders, create or update modes, and selected bookmarks. Because the fields
 * are static, every activity in the process shares them, and they are lost when the process ends.
 * It also fetches a bookmark's favicon by loading the bookmark's URL in an off-screen WebView
 * whose chrome client receives that bookmark. updateFavIcon stores the icon as PNG bytes in the
 * database, then notifies the single registered listener.
 */
package org.vallador.bookmarkapp;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA shows a dialog with these string resources and sends reports by mail to the configured
 * address.
 */
@ReportsCrashes(
        formKey = "", mode = ReportingInteractionMode.DIALOG, resDialogText = R.string.acra_dialog_text, resDialogTitle = R.string.acra_dialog_title, resDialogCommentPrompt = R.string.acra_dialog_comment_prompt,
        mailTo = "crash-reports@mail.example")
public class BookmarkAppApplication extends Application {

    private static AppInfo appInfo;

    private static Bookmark bookmark;

    private static Folder folder;
    /**
     * folderMode and bookmarkMode take MODE_CREATE or MODE_UPDATE, and read as 0 until set.
     */
    private static int folderMode;

    private static int bookmarkMode;

    private static Folder updateFolder;

    private static Folder createdFolder;

    private static List<Bookmark> selectedBookmarks;

    public final static int MODE_CREATE = 1;
    public final static int MODE_UPDATE = 2;

    /**
     * Only one listener is held. Setting another replaces it, and null stops notifications.
     */
    private static OnFavIconUpdatedListener onFavIconUpdatedListener;

    public static void setOnFavIconUpdatedListener(OnFavIconUpdatedListener listener) {
        onFavIconUpdatedListener = listener;
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    public static void setAppInfo(AppInfo appInfo) {
        BookmarkAppApplication.appInfo = appInfo;
    }

    public static Bookmark getBookmark() {
        return bookmark;
    }

    public static void setBookmark(Bookmark bookmark) {
        BookmarkAppApplication.bookmark = bookmark;
    }

    public static Folder getFolder() {
        return folder;
    }

    public static void setFolder(Folder folder) {
        BookmarkAppApplication.folder = folder;
    }

    public static int getFolderMode() {
        return folderMode;
    }

    public static void setFolderMode(int folderMode) {
        BookmarkAppApplication.folderMode = folderMode;
    }

    public static int getBookmarkMode() {
        return bookmarkMode;
    }

    public static void setBookmarkMode(int bookmarkMode) {
        BookmarkAppApplication.bookmarkMode = bookmarkMode;
    }

    public static Folder getUpdateFolder() {
        return updateFolder;
    }

    public static void setUpdateFolder(Folder updateFolder) {
        BookmarkAppApplication.updateFolder = updateFolder;
    }

    public static Folder getCreatedFolder() {
        return createdFolder;
    }

    public static void setCreatedFolder(Folder createdFolder) {
        BookmarkAppApplication.createdFolder = createdFolder;
    }

    public static List<Bookmark> getSelectedBookmarks() {
        return selectedBookmarks;
    }

    public static void setSelectedBookmarks(List<Bookmark> selectedBookmarks) {
        BookmarkAppApplication.selectedBookmarks = selectedBookmarks;
    }

    public static void getFavIcon(final Context context, final Bookmark bookmark) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one. The WebView is then created and loaded on that thread once the current
        // message finishes.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                WebView webView = new WebView(context);
                webView.setWebChromeClient(new MyWebChromeClient(context, bookmark));
                webView.setWebViewClient(new WebViewClient());

                String url = bookmark.getUrl();
                Uri uri = Uri.parse(url);
                if (uri.getScheme() == null) {
                    url = "http://" + bookmark.getUrl();
                }
                webView.loadUrl(url);
            }
        });
    }

    public static void updateFavIcon(Context context, Bookmark bookmark, Bitmap favicon) {
        // A null bitmap is ignored: nothing is stored and the listener is not called.
        if (favicon != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect. The bytes are the ones
            // AppNotification later decodes with BitmapFactory.
            favicon.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bookmark.setFavIcon(baos.toByteArray());

            // A fresh adapter is opened for this single update and closed right after, before the
            // listener runs.
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            dbAdapter.updateBookmarkFavIcon(bookmark);
            dbAdapter.close();
            if (onFavIconUpdatedListener != null) {
                onFavIconUpdatedListener.onFavIconUpdated(bookmark);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in Application.onCreate so the crash handler is installed before any activity
        // starts.
        ACRA.init(this);
    }

    private void customOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Uses reflection to set ViewConfiguration's hidden sHasPermanentMenuKey to false, so
            // the device reports no hardware menu key and the action bar shows its overflow menu.
            // If this fails, the stack trace is printed and the failure is ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for screens that need to redraw a bookmark once its favicon has been saved.
     */
    public interface OnFavIconUpdatedListener {
        public void onFavIconUpdated(Bookmark bookmark);
    }
}
