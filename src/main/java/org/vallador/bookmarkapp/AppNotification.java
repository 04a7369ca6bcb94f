/*
 * Builds and posts the app's single ongoing status-bar notification, which opens MainActivity.
 * putNotice builds it with createNotification and posts it under NOTIFICATION_ID, so each call
 * replaces the previous one; removeNotice cancels it. In the bookmark modes on API 15 and above, a
 * custom layout with four shortcut slots is used. The slots are first blanked, then filled from
 * getBookmarkList, which reads the folder of kind KIND_NOTIFY and sorts it by that folder's
 * bookmark sort setting.
 */
package org.vallador.bookmarkapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppNotification {

    /**
     * MODE_STANDARD keeps the plain layout. MODE_SHOW_BOOKMARK fills the slots with bookmarks.
     * MODE_CLEAR_BOOKMARK uses the custom layout with all four slots left blank.
     */
    public static final int MODE_STANDARD = 1;
    public static final int MODE_SHOW_BOOKMARK = 2;
    public static final int MODE_CLEAR_BOOKMARK = 3;

    public final static int NOTIFICATION_ID = 2130979609;

    private static Notification createNotification(Context context, int mode) {
        Notification notification = new Notification(R.drawable.app_icon, "", System.currentTimeMillis());

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("FROM_NOTIFICATION", "FROM_NOTIFICATION");
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one. The extra
        // tells MainActivity it was opened from here.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with CANCEL_CURRENT replaces any earlier pending intent for MainActivity.
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.notification_text), appIntent);

        // NO_CLEAR and ONGOING_EVENT keep the notification from being swiped away or cleared by
        // the user, so removeNotice is the way it goes away.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.number = 0;

        // In standard mode, or below API 15, the layout set by setLatestEventInfo stays in place.
        if (mode != MODE_STANDARD && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
            contentView.setImageViewResource(R.id.icon, R.drawable.app_icon);

            int[] icons = { R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4 };
            int[] iconBacks = { R.id.iconBack1, R.id.iconBack2, R.id.iconBack3, R.id.iconBack4 };
            int[] titles = { R.id.title1, R.id.title2, R.id.title3, R.id.title4 };

            List<Bookmark> bookmarkList = getBookmarkList(context, mode);

            // Each of the four slots is reset to a dummy icon, an empty title and the MainActivity
            // intent. Slots with no bookmark then look empty and still open the app.
            for (int i = 0; i < titles.length; i++) {
                contentView.setOnClickPendingIntent(iconBacks[i], appIntent);
                contentView.setOnClickPendingIntent(icons[i], appIntent);

                contentView.setImageViewResource(icons[i], R.drawable.icon_dummy);
                contentView.setImageViewResource(iconBacks[i], R.drawable.icon_dummy);
                contentView.setTextViewText(titles[i], "");
            }

            if (bookmarkList != null) {
                for (int i = 0; i < bookmarkList.size(); i++) {
                    Bookmark bookmark = bookmarkList.get(i);

                    Intent viewIntent = new Intent(context, ViewBookmarkActivity.class);
                    viewIntent.putExtra("BOOKMARK_ID", bookmark.getId());
                    // Pending intents that differ only in extras count as the same one. The
                    // per-slot request code i keeps each slot's BOOKMARK_ID separate, and
                    // UPDATE_CURRENT refreshes that extra on each rebuild.
                    PendingIntent pIntent = PendingIntent.getActivity(context, i, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    contentView.setOnClickPendingIntent(iconBacks[i], pIntent);
                    contentView.setOnClickPendingIntent(icons[i], pIntent);

                    // The stored favicon bytes are decoded into the icon. A bookmark without a
                    // favicon gets the no_favicon placeholder.
                    byte[] bytes = bookmark.getFavIcon();
                    if (bytes != null) {
                        contentView.setImageViewBitmap(icons[i], BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    } else {
                        contentView.setImageViewResource(icons[i], R.drawable.no_favicon);
                    }

                    contentView.setImageViewResource(iconBacks[i], R.drawable.bg_bookmark);
                    contentView.setTextViewText(titles[i], bookmark.getTitle());

                    // The arrays hold four slots, so the loop stops after index 3. For example,
                    // with six bookmarks, slots 0 to 3 are filled and the loop breaks at i = 3.
                    if (i >= 3) {
                        break;
                    }
                }
            }

            notification.contentView = contentView;
        }

        return notification;
    }

    private static List<Bookmark> getBookmarkList(Context context, int mode) {
        List<Bookmark> bookmarkList;

        // Returning null leaves every slot blank. The same happens when no notify folder exists.
        if (mode == MODE_CLEAR_BOOKMARK) {
            bookmarkList = null;
        } else {
            bookmarkList = new ArrayList<Bookmark>();

            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            Folder folder = dbAdapter.selectFolderByKind(DbAdapter.KIND_NOTIFY);
            if (folder == null) {
                bookmarkList = null;
                dbAdapter.close();
            } else {
                Cursor c = dbAdapter.selectBookmarks(folder.getId());

                // The cursor is walked by its count, so an empty folder yields an empty list and
                // blank slots.
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    Bookmark bookmark = DbAdapter.getBookmarkFromCursor(c);

                    // If the bookmark's package and class resolve to app info, that app's icon is
                    // attached to the bookmark.
                    AppInfo appInfo = Util.getAppInfo(context, bookmark.getPackageName(), bookmark.getClassName());
                    if (appInfo != null) {
                        bookmark.setAppIcon(appInfo.getIcon());
                    }

                    bookmarkList.add(bookmark);
                    c.moveToNext();
                }
                c.close();

                dbAdapter.close();

                if (folder != null) {
                    // The list is sorted with the folder's own bookmark sort kind, so the slots
                    // show bookmarks in the same order as the folder.
                    BookmarkComparator comparator = new BookmarkComparator();
                    comparator.setSortKind(folder.getSortKindBookmark());
                    Collections.sort(bookmarkList, comparator);
                }
            }
        }

        return bookmarkList;
    }

    public static void putNotice(Context context, int mode) {
        // Any failure while building or posting is caught and ignored, so the caller sees no error
        // and the shown notification stays as it was.
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = createNotification(context, mode);
            nm.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {

        }
    }

    public static void removeNotice(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
        } catch (Exception e) {

        }
    }
}
