/*
 * Lists every activity that can open an http URL so the user can pick one browser, plus a final
 * entry for choosing none. onCreate starts LoadTask, which shows a blocking progress dialog and
 * builds appList on a background thread from a package manager query. It sorts the results, then
 * binds them to the ListView through AppListAdapter on the UI thread. Tapping a row stores that
 * AppInfo through BookmarkAppApplication.setAppInfo and finishes with RESULT_OK, so the caller
 * reads the choice from there rather than from a result intent.
 */
package org.vallador.bookmarkapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectBrowserActivity extends ActionBarActivity implements AdapterView.OnItemClickListener{


    /**
     * Filled by LoadTask off the UI thread and read by the adapter and onItemClick; positions
     * match list rows one to one because the adapter wraps this same list.
     */
    private List<AppInfo> appList;
    private AppListAdapter appListAdapter;
    private ListView listView;
    private LoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// A value of 0 under the DISPLAY_SHOW_TITLE mask clears only the title flag, so the action
		// bar stays but shows no title text.
		getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        setContentView(R.layout.activity_select_app);

        listView = (ListView)findViewById(R.id.listApps);
        listView.setOnItemClickListener(this);

        // Loading runs only on creation; rows cannot be tapped until onPostExecute sets the
        // adapter.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Position indexes appList directly; the last position is always the no-browser entry,
        // whose class name is null.
        AppInfo appInfo = appList.get(position);
        BookmarkAppApplication.setAppInfo(appInfo);

        // No data intent is returned; the selection travels only through the application-level
        // setter above.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A screen left while loading closes the progress dialog with it; the later dismiss in
        // onPostExecute then does nothing.
        loadTask.mProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Keeps its own reference to the list it was built with, so getView reads the same objects
     * onItemClick later returns.
     */
    private class AppListAdapter extends ArrayAdapter<AppInfo> {

        private List<AppInfo> items;
        private LayoutInflater inflater;

        public AppListAdapter(Context context, int textViewResourceId, List<AppInfo> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Rows are recycled, so inflation happens only when no convertView is handed in.
            if(view==null) {
                view = inflater.inflate(R.layout.row_apps, null);
            }

            AppInfo appInfo = items.get(position);
            if(appInfo!=null) {

                // The icon area is made visible on every bind, so a recycled row always shows it.
                view.findViewById(R.id.appIconArea).setVisibility(View.VISIBLE);
                ImageView icon = (ImageView)view.findViewById(R.id.appIcon);
                icon.setImageDrawable(appInfo.getIcon());

                TextView text = (TextView)view.findViewById(R.id.textView);
                if(text!=null) {
                    text.setTypeface(Typeface.DEFAULT_BOLD);
                    text.setText(appInfo.getTitle());
                }
            }

            return view;

        }

    }


    private class LoadTask extends AsyncTask<Void,Void,Void> {

        /**
         * Created in the constructor, which runs on the thread that builds the task, here the UI
         * thread in onCreate.
         */
        private ProgressDialog mProgressDialog;

        LoadTask() {
            mProgressDialog = new ProgressDialog(SelectBrowserActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //表示
            mProgressDialog.setMessage("Loading..");
            // Not cancelable, so the user cannot dismiss it before the list exists; it stays up
            // until onPostExecute, or until onDestroy if the screen goes first.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            //インストール済みのアプリケーション一覧を取得
            //ブラウザを抽出する
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            // An ACTION_VIEW intent for an http URI matches apps that handle web links;
            // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
            // start could launch.
            List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);


            int iCount = 0;
            AppInfo appInfo = null;
            // A new list replaces any previous one; it is written here off the UI thread and read
            // on the UI thread only after onPostExecute.
            appList = new ArrayList<AppInfo>();
            for(iCount=0; iCount<apps.size(); iCount++) {
                ResolveInfo info = apps.get(iCount);
                appInfo = new AppInfo();
                appInfo.setTitle(info.loadLabel(getPackageManager()));

                // Package name and activity class name together identify the exact activity to
                // launch later.
                appInfo.setPackageName(info.activityInfo.applicationInfo.packageName);

                //アプリ起動に必要な情報をセット
                appInfo.setClassName(info.activityInfo.name);

                appInfo.setIcon(info.activityInfo.loadIcon(getPackageManager()));

                //更新日付
                String apkPath = info.activityInfo.applicationInfo.publicSourceDir;
                // Passes the path of the installed APK, from which the AppInfo derives its update
                // date.
                appInfo.setUpdateDateFromDir(apkPath);

                appList.add(appInfo);
            }

            //Set sort
            Collections.sort(appList, new AppInfoComparator());

            //ブラウザを選択しない()
            appInfo = new AppInfo();
            // Appended after sorting, so the no-browser choice always stays last regardless of the
            // comparator.
            appInfo.setTitle(getString(R.string.msg_not_select_browser));
            appInfo.setClassName(null);
            appList.add(appInfo);


            //表示
            this.onProgressUpdate();

            return null;
        }

        protected void onProgressUpdate(Void... unused) {}

        @Override
        protected final void onPostExecute(final Void unused) {

            // Runs on the UI thread after doInBackground returns, so appList is complete when
            // wrapped.
            appListAdapter = new AppListAdapter(SelectBrowserActivity.this, R.layout.row_apps, appList);
            listView.setAdapter(appListAdapter);

            // Dismissed only after the adapter is set, so the list never appears empty behind a
            // closed dialog.
            mProgressDialog.dismiss();
        }
    }

}
