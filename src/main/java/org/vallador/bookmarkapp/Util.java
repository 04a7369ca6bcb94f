/*
 * Static helpers used across the app: date formatting for display and for file names, lookup of an
 * installed activity's label, icon and update time, stream copying, and preparing the backup
 * directory path. Each method works only on its arguments and the shared constants it reads; none
 * keeps state between calls.
 */
package org.vallador.bookmarkapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * <ul>
 * <li>クラス名：Util</li>
 * <li>説明　　：共通ユーティリティ</li>
 * </ul>
 */
public class Util {

    /**
     * 日時(yyyy-MM-dd HH:mm:ss)のフォーマットをする
     *
     * @param lDate unix時間
     * @return フォーマットされた日時文字列
     */
    public static String formatDate(long lDate) {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // callers; it formats in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dDate = new Date(lDate);

        return df.format(dDate);
    }

    /**
     * 日時(yyyyMMdd_HHmmss)のフォーマットをする
     *
     * @param lDate unix時間
     * @return フォーマットされた日時文字列
     */
    public static String formatDateForFilename(long lDate) {
        // The pattern has no spaces or colons, so the result can be used inside a file name.
        SimpleDateFormat dfFile = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date dDate = new Date(lDate);

        return dfFile.format(dDate);
    }

    /**
     * デバイスにインストールされているパッケージの情報をAppInfoクラスに格納して返す
     *
     * @param package_name パッケージ名
     * @param class_name クラス名
     * @return AppInfoクラスのインスタンス
     */
    public static AppInfo getAppInfo(final Context context, final String package_name, final String class_name) {
        // A null package or class name returns null without querying the package manager.
        if (package_name == null || class_name == null) {
            return null;
        }

        // アプリケーション名取得
        PackageManager packageManager = context.getPackageManager();

        // インテントを作成
        Intent intent = new Intent();

        // お目当てのコンポーネントを指定
        ComponentName componentName = new ComponentName(package_name, class_name);
        intent.setComponent(componentName);

        // インテントでつかまえる
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        ResolveInfo info = null;
        AppInfo appInfo = null;
        // The resolved activities are scanned from last to first, and the first one whose package
        // and activity name both match exactly is used; if none matches, the method returns null.
        for (int i = infoList.size() - 1; i >= 0; i--) {
            info = infoList.get(i);
            if (package_name.equals(info.activityInfo.applicationInfo.packageName)) {
                if (class_name.equals(info.activityInfo.name)) {
                    appInfo = new AppInfo();
                    appInfo.setTitle(info.loadLabel(packageManager));
                    appInfo.setPackageName(info.activityInfo.applicationInfo.packageName);
                    appInfo.setClassName(info.activityInfo.name);
                    appInfo.setIcon(info.activityInfo.loadIcon(packageManager));

                    // DirからaddUpdateTimeを取得する
                    String apkPath = info.activityInfo.applicationInfo.publicSourceDir;
                    // The update date is taken from the installed package file at the
                    // application's public source path.
                    appInfo.setUpdateDateFromDir(apkPath);

                    break;
                }
            }
        }

        return appInfo;
    }

    /**
     * InputStreamからOutputStreamに対してデータのコピーを行う。
     * コピー後、両方のストリームを閉じる。
     *
     * @return コピーしたバイト数
     */
    public static int copyFile(InputStream in, OutputStream out) throws IOException {
        // Reads in 4KB chunks. The count is an int, so a copy over 2GB would overflow it. Both
        // streams are closed also when a read or write throws.
        byte[] buffer = new byte[4096];
        int readcount = 0;
        int readsize = 0;
        try {
            while(-1 != (readsize = in.read(buffer))) {
                out.write(buffer, 0, readsize);
                readcount += readsize;
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        return readcount;
    }

    /**
     * バックアップ場所を取得する(末尾に"/"で終わるように調整済み)
     */
    public static String getBackupDir() {
        // A directory without a trailing slash gets one appended and one already ending in "/" is
        // returned unchanged, so callers can append a file name directly.
        if (Const.BACKUP_DIR.endsWith("/")) {
            return Const.BACKUP_DIR;
        } else {
            return Const.BACKUP_DIR + "/";
        }
    }

    public static void checkDir(String pathStr) {
        try {
            final File file = new File(pathStr);

            // The boolean from mkdirs is not checked and any exception is caught, so the method
            // returns nothing to tell whether the directory exists afterwards.
            if(!file.exists()) {
                // mkdirsで親フォルダも含めて作成する
                file.mkdirs();
            }
        } catch (Exception e) {
        }
    }
}
