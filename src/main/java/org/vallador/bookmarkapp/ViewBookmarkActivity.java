/*
 * Opens a stored bookmark and then closes at once without showing any screen. onCreate reads the
 * BOOKMARK_ID extra, loads the bookmark, builds a VIEW intent through getBookmarkIntent, starts
 * it, records the visit, collapses the status bar and finishes. Each missing input (no intent, no
 * id, no matching bookmark) ends in finish without opening anything.
 */
package org.vallador.bookmarkapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import java.lang.reflect.Method;

public class ViewBookmarkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルなし
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Intentの取得
        Intent intent = getIntent();

        // 受け取ったデータが無い場合、終了
        if (intent == null) {
            finish();
        } else {
            // 渡されたIDが無い場合(-9999)、終了
            long bookmarkId = intent.getLongExtra("BOOKMARK_ID", -9999L);
            // -9999 is the default returned when the extra is absent, so it stands for "no id
            // passed".
            if (bookmarkId == -9999L) {
                finish();
            } else {
                DbAdapter dbAdapter = new DbAdapter(getApplicationContext());
                dbAdapter.open();

                Bookmark bookmark = dbAdapter.selectBookmark(bookmarkId);
                // The database is closed on this path as well as after the visit update below.
                if (bookmark == null) {
                    dbAdapter.close();

                    finish();
                } else {
                    // Bookmarkを開くIntentを取得
                    Intent bookmarkIntent = getBookmarkIntent(bookmark);

                    try {
                        // リンク先を開く
                        startActivity(bookmarkIntent);
                    } catch (Exception e) {
                        // Webブラウザが入っていないなどの例外が発生したときはToastで知らせる
                        Toast.makeText(this, R.string.msg_no_browser, Toast.LENGTH_LONG).show();
                    }

                    // データベースをアップデート
                    dbAdapter.updateBookmarkVisit(bookmark);
                    // The visit is recorded even when startActivity threw and only the toast was
                    // shown.
                    dbAdapter.close();

                    // ステータスバー閉じる、終了
                    closeStatusBar();
                    finish();
                }
            }
        }
    }

    /**
     * ステータスバーを閉じる
     */
    private void closeStatusBar() {
        try {
            Object service = getSystemService ("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapsePanels = null;
            // The status bar manager is reached by reflection: API 17 and later use
            // collapsePanels, API 14 to 16 use collapse.
            if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                collapsePanels = statusbarManager.getMethod("collapsePanels");
            } else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                // 4.0, 4.1
                collapsePanels = statusbarManager.getMethod("collapse");
            }
            // On any other version no method is chosen, invoke throws, and the catch turns the
            // whole call into a no-op.
            collapsePanels.invoke(service);
        } catch (Exception ex){
            // エラー発生時は何もしない
        }
    }

    /**
     * Bookmarkを開くIntentを取得する。
     * ClassNameが設定されていない場合の初期化に対応
     *
     * @param bookmark 開くBookmark
     * @return 指定されたBookmarkに対応したIntent
     */
    private Intent getBookmarkIntent(Bookmark bookmark) {
        if (bookmark == null) {
            return null;
        }

        Intent intent = null;

        // Without a class name the intent is implicit, so the system picks any activity that can
        // view the URI.
        if (bookmark.getClassName() == null) {
            // 内部アプリへの直接遷移はなし
            Uri uri = Uri.parse(bookmark.getUrl());
            if(uri.getScheme() == null){
                uri = Uri.parse("http://" + bookmark.getUrl());
            }

            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            // 特定のアプリ指定時
            Uri uri = Uri.parse(bookmark.getUrl());

            if(uri.getScheme() == null) {
                // スキームが無い場合はhttpを付ける
                uri = Uri.parse("http://" + bookmark.getUrl());
                intent = new Intent(Intent.ACTION_VIEW, uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            // 内部的にアプリを指定して動作させる
            ComponentName component = new ComponentName(bookmark.getPackageName(), bookmark.getClassName());
            // The explicit component sends the URI to the stored package and activity rather than
            // letting the system choose.
            intent.setComponent(component);
        }

        // 新しいタスクで開く
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The NEW_TASK flag is set with setFlags, which replaces any other flags on the intent,
        // and it lets the target start in its own task while this activity finishes.
        return intent;
    }
}
