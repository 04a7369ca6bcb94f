/*
 * Lets the user enter a bookmark's title, URL, folder, linked app and rating, then either inserts
 * a new row or rewrites an existing one, depending on the mode stored in BookmarkAppApplication.
 * onCreateView settles the target folder from the arguments, falling back to the unfiled folder.
 * viewInit wires the buttons and, in update mode, loads the shared bookmark into the fields.
 * Sub-screens for folder, app and source bookmark report back through onActivityResult, which
 * reads their choice from BookmarkAppApplication rather than from the returned intent. Saving
 * recounts the affected folders and closes the activity with RESULT_OK.
 */
package org.vallador.bookmarkapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Calendar;

public class CreateBookmarkFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes let onActivityResult tell which sub-screen returned, so each must differ from
     * the others.
     */
    private static final int REQUEST_SELECT_FOLDER = 500;
    private static final int REQUEST_SELECT_BROWSER = 501;
    private static final int REQUEST_SELECT_BOOKMARK = 502;
    private static final int REQUEST_CREATE_FOLDER = 503;

    private Button buttonOk;
    private Button buttonCancel;
    private Button buttonSelectFolder;
    private Button buttonNewFolder;
    private Button buttonSelectApp;
    private Button buttonCreateFromBookmark;
    private Button buttonCreateFromHistory;
    private TextView textFolderName;

    private EditText textBookmarkTitle;
    private EditText textBookmarkUrl;

    private ImageView appIcon;
    private TextView textAppName;
    private RatingBar ratingBar1;

    /**
     * parentFolder is where the bookmark is saved. orgParentFolder keeps the folder that was set
     * when the view was built, so an update that moves the bookmark can also recount the folder it
     * left.
     */
    private Folder parentFolder = null;
    private Folder orgParentFolder = null;
    /**
     * Set by picking an app, or by loading an update bookmark whose app still resolves. When it is
     * null, an update clears the stored package and class name, and a create leaves them unset.
     */
    private AppInfo appInfo;

    private int bookmarkMode;
    private Bookmark bookmark;

    // 自動取り込み時のみ
    private byte[] favIcon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The mode is read from the application object, so the caller must set it before this
        // screen starts. It picks the title here, the field loading in viewInit and the save path
        // in onClick.
        bookmarkMode = BookmarkAppApplication.getBookmarkMode();
        if (bookmarkMode == BookmarkAppApplication.MODE_UPDATE) {
            // Fragmentのタイトル変更
            ((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(getString(R.string.title_update_bookmark));
        }
        else {
            // Fragmentのタイトル変更
            ((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(getString(R.string.title_create_bookmark));
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            String folderSelectedFlg = bundle.getString("FOLDER_SELECTED");
            if (folderSelectedFlg != null) {
                if ("FOLDER_SELECTED".equals(folderSelectedFlg)) {
                    long kind = bundle.getLong("FOLDER_KIND", DbAdapter.KIND_FOLDER);
                    // Only ordinary and notify folders are accepted as the target. Any other kind,
                    // or no folder at all, leaves parentFolder null and triggers the fallback
                    // below.
                    if (kind == DbAdapter.KIND_FOLDER || kind == DbAdapter.KIND_NOTIFY) {
                        parentFolder = new Folder();
                        parentFolder.setKind(kind);
                        parentFolder.setId(bundle.getLong("FOLDER_ID", 0));
                        parentFolder.setFolderName(bundle.getString("FOLDER_NAME"));
                    }
                }
            }
        }
        // viewInit shows parentFolder's name at once, so the folder must be settled before the
        // layout is inflated.
        if (parentFolder == null) {
            // デフォルトのフォルダを取得
            DbAdapter dbAdapter = new DbAdapter(getActivity());
            dbAdapter.open();
            parentFolder = dbAdapter.selectFolderByKind(DbAdapter.KIND_UNFILED);
            dbAdapter.close();
        }

        // The two fields hold the same object reference. updateBookmark compares them by identity
        // to see whether a different folder was picked.
        orgParentFolder = parentFolder;

        View view =  inflater.inflate(R.layout.fragment_create_bookmark, null);
        this.viewInit(view);

        // Prefilled values are applied after viewInit and only in create mode, so they never
        // overwrite the stored values loaded for an update.
        if (bookmarkMode == BookmarkAppApplication.MODE_CREATE && bundle != null) {
            String title = bundle.getString("BOOKMARK_TITLE");
            String url = bundle.getString("BOOKMARK_URL");
            favIcon = bundle.getByteArray("BOOKMARK_FAV_ICON");
            if (title != null) {
                textBookmarkTitle.setText(title);
            }
            if (url != null) {
                textBookmarkUrl.setText(url);
            }
        }

        return view;
    }


    /**
     * Binds the views and registers this fragment as the one click listener for every button;
     * onClick tells the buttons apart by reference.
     */
    private void viewInit(View view) {

        buttonOk = (Button) view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        buttonCreateFromBookmark = (Button) view.findViewById(R.id.buttonCreateFromBookmark);
        buttonCreateFromBookmark.setOnClickListener(this);
        buttonCreateFromHistory = (Button) view.findViewById(R.id.buttonCreateFromHistory);
        buttonCreateFromHistory.setOnClickListener(this);
        buttonSelectFolder = (Button) view.findViewById(R.id.buttonSelectFolder);
        buttonSelectFolder.setOnClickListener(this);
        buttonNewFolder = (Button) view.findViewById(R.id.buttonNewFolder);
        buttonNewFolder.setOnClickListener(this);
        buttonSelectApp = (Button) view.findViewById(R.id.buttonSelectApp);
        buttonSelectApp.setOnClickListener(this);

        appIcon = (ImageView) view.findViewById(R.id.appIcon);
        textAppName = (TextView) view.findViewById(R.id.textAppName);
        textFolderName = (TextView) view.findViewById(R.id.textFolderName);
        textFolderName.setText(parentFolder.getFolderName());
        ratingBar1 = (RatingBar) view.findViewById(R.id.ratingBar1);

        textBookmarkTitle = (EditText) view.findViewById(R.id.textBookmarkTitle);
        textBookmarkUrl = (EditText) view.findViewById(R.id.textBookmarkUrl);

        // In update mode the bookmark to edit comes from the application object. Its favicon is
        // not loaded here, so updateBookmark keeps the stored icon unless a new one is picked.
        if (bookmarkMode == BookmarkAppApplication.MODE_UPDATE) {

            bookmark = BookmarkAppApplication.getBookmark();

            // ブックマークの初期値をセット
            textBookmarkTitle.setText(bookmark.getTitle());
            textBookmarkUrl.setText(bookmark.getUrl());

            // The app is looked up only when a class name is stored. If it no longer resolves, the
            // icon and name stay blank and appInfo stays null, so saving removes the app link.
            if (bookmark.getClassName() != null) {
                // ブラウザーを想定
                appInfo = Util.getAppInfo(getActivity(), bookmark.getPackageName(), bookmark.getClassName());
                if (appInfo != null) {
                    // appInfoがnullの場合は、アプリが削除されていることも考えられる
                    appIcon.setImageDrawable(appInfo.getIcon());
                    textAppName.setText(appInfo.getTitle());
                }
            }

            ratingBar1.setRating(bookmark.getRank());
        }
    }


    @Override
    public void onClick(View v) {

        // Saving happens only after checkInput passes. Otherwise the warning dialog shows and the
        // screen stays open for correction.
        if (v == buttonOk) {
            if (this.checkInput() == true) {
                if (bookmarkMode == BookmarkAppApplication.MODE_UPDATE) {
                    this.updateBookmark();
                }
                else {
                    this.createBookmark();
                }
            }
        }
        else if (v == buttonCancel) {
            getActivity().finish();
        }
        else if (v == buttonCreateFromBookmark) {
            // ブックマークからブックマークを作成
            Intent intent = new Intent(getActivity(), SelectBookmarkActivity.class);
            startActivityForResult(intent, REQUEST_SELECT_BOOKMARK);
        }
        else if (v == buttonCreateFromHistory) {
            // 履歴からの作成は未対応
        }
        else if (v == buttonSelectApp) {
            // アプリを選択
            Intent intent = new Intent(getActivity(), SelectBrowserActivity.class);
            startActivityForResult(intent, REQUEST_SELECT_BROWSER);
        }
        else if (v == buttonSelectFolder) {
            //フォルダ選択画面を呼び出す
            Intent intent = new Intent(getActivity(), SelectFolderActivity.class);
            // The current folder id is sent along with the marker extra. The folder the user picks
            // comes back through BookmarkAppApplication.getFolder in onActivityResult.
            intent.putExtra("ACTIVITY_MODE", SelectFolderActivity.MODE_CREATE_BOOKMARK);
            intent.putExtra("TITLE", getString(R.string.title_select_folder));
            if (parentFolder != null) {
                intent.putExtra("FOLDER_SELECTED", "FOLDER_SELECTED");
                intent.putExtra("FOLDER_ID", parentFolder.getId());
            }
            //アイテムを選択して戻ってきた時にメインを検知する為に
            startActivityForResult(intent, REQUEST_SELECT_FOLDER);
        }
        else if (v == buttonNewFolder){
            //新規フォルダを作成する画面を呼び出す
            Intent intent = new Intent(getActivity(), CreateFolderActivity.class);
            // The new folder is placed under the current folder only when that is an ordinary
            // folder; for notify or unfiled targets null is passed. The create screen reads both
            // the mode and the parent from BookmarkAppApplication, so both are set before it
            // starts.
            Folder folder = null;
            if (parentFolder != null) {
                if (parentFolder.getKind() == DbAdapter.KIND_FOLDER) {
                    folder = parentFolder;
                }
            }
            BookmarkAppApplication.setFolderMode(BookmarkAppApplication.MODE_CREATE);
            BookmarkAppApplication.setFolder(folder);
            //アイテムを選択して戻ってきた時にメインを検知する為に
            startActivityForResult(intent, REQUEST_CREATE_FOLDER);
        }
    }


    /**
     * Writes the edited fields onto the shared bookmark object itself and saves it. It then
     * recounts the folders, requests the favicon and finishes with RESULT_OK and no data. Only
     * updated is stamped with now; created keeps its loaded value.
     */
    private void updateBookmark() {

        // DBを更新する
        long now = Calendar.getInstance().getTimeInMillis();
        DbAdapter dbAdapter = new DbAdapter(getActivity());
        dbAdapter.open();
        Bookmark bookmark = this.bookmark;
        bookmark.setFolderId(parentFolder.getId());
        bookmark.setTitle(textBookmarkTitle.getText().toString());
        bookmark.setUrl(textBookmarkUrl.getText().toString());
        // Without a newly picked favicon, the stored one is left as it is.
        if (favIcon != null) {
            // データ取り込み時のみ
            bookmark.setFavIcon(favIcon);
        }
        // The rating is truncated to an int, so a rating of 3.5 is stored as 3.
        bookmark.setRank((int) ratingBar1.getRating());
        bookmark.setUpdated(now);
        // Clearing package and class when no app is chosen removes an earlier link.
        if (appInfo != null) {
            bookmark.setPackageName(appInfo.getPackageName());
            bookmark.setClassName(appInfo.getClassName());
        }
        else {
            bookmark.setPackageName(null);
            bookmark.setClassName(null);
        }
        dbAdapter.updateBookmark(bookmark);

        // 親フォルダの子要素数を更新する
        if (this.parentFolder != null) {

            this.updateParentFolder(dbAdapter, this.parentFolder);

            if (this.parentFolder != this.orgParentFolder) {
                this.updateParentFolder(dbAdapter, this.orgParentFolder);
            }
        }

        // The adapter is closed before the favicon request and before the activity finishes.
        dbAdapter.close();

        // お気に入りアイコンを取得する
        BookmarkAppApplication.getFavIcon(getActivity().getApplicationContext(), bookmark);

        // この画面を閉じる前にメインアクティビティにOKコードを返す
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }


    /**
     * Builds a fresh bookmark with created and updated both set to the same now. It stores the row
     * id returned by the insert on the object, so the bookmark passed to the favicon request
     * carries its id.
     */
    private void createBookmark() {

        // DBを更新する
        long now = Calendar.getInstance().getTimeInMillis();
        DbAdapter dbAdapter = new DbAdapter(getActivity());
        dbAdapter.open();
        Bookmark bookmark = new Bookmark();
        bookmark.setFolderId(parentFolder.getId());
        bookmark.setTitle(textBookmarkTitle.getText().toString());
        bookmark.setUrl(textBookmarkUrl.getText().toString());
        // favIcon is null here unless it came from the launching arguments or from a picked source
        // bookmark.
        bookmark.setFavIcon(favIcon);
        bookmark.setRank((int) ratingBar1.getRating());
        bookmark.setCreated(now);
        bookmark.setUpdated(now);
        // Without an app, the package and class fields are simply not set.
        if (appInfo != null) {
            bookmark.setPackageName(appInfo.getPackageName());
            bookmark.setClassName(appInfo.getClassName());
        }
        long bookmarkId = dbAdapter.insertBookmark(bookmark);
        bookmark.setId(bookmarkId);

        // 親フォルダの子要素数を更新する
        if (this.parentFolder != null) {
            // Only the target folder is recounted, since a new bookmark has no earlier folder.
            this.updateParentFolder(dbAdapter, this.parentFolder);
        }

        dbAdapter.close();


        // お気に入りアイコンを取得する
        BookmarkAppApplication.getFavIcon(getActivity().getApplicationContext(), bookmark);

        // この画面を閉じる前にメインアクティビティにOKコードを返す
        Intent intent = new Intent();
        // The saved title is returned to the caller under BOOKMARK_TITLE in the result intent.
        Bundle bundle = new Bundle();
        bundle.putString("BOOKMARK_TITLE", bookmark.getTitle());
        intent.putExtras(bundle);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

    }


    /**
     * Recomputes the folder's child folder and bookmark counts from the database, so it must run
     * after the bookmark row is written. The open state is reloaded from the stored row, so the
     * open flag this in-memory folder carries does not overwrite the saved one.
     */
    private void updateParentFolder(DbAdapter dbAdapter, Folder parentFolder) {
        // 親フォルダの子要素数を更新する
        int folderChildrenNum = dbAdapter.countChildFolder(parentFolder.getId());
        int bookmarkChildrenNum = dbAdapter.countBookmarks(parentFolder.getId());
        parentFolder.setChildFolderCount(folderChildrenNum);
        parentFolder.setChildBookmarkCount(bookmarkChildrenNum);
        parentFolder.setIsOpen(dbAdapter.selectFolder(parentFolder.getId()).getIsOpen());
        dbAdapter.updateParentFolder(parentFolder);
    }


    /**
     * Returns true only when both fields are non-empty. The title is checked first, so at most one
     * dialog shows per tap. Text made only of spaces counts as filled in.
     */
    private boolean checkInput() {

        boolean result = false;
        if (textBookmarkTitle.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.msg_empty_bookmark_title))
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            })
                    .show();
        }
        else if (textBookmarkUrl.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.msg_empty_bookmark_url))
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            })
                    .show();
        }
        else {
            result = true;
        }
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result other than RESULT_OK, such as backing out of a picker, leaves the form
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_BROWSER) {
                // The picker's choice is read from the application object. A null choice, or one
                // without a class name, clears the app and its display, so saving stores no link.
                appInfo = BookmarkAppApplication.getAppInfo();
                if (appInfo == null) {
                    appIcon.setImageDrawable(null);
                    textAppName.setText("");
                }
                else {
                    if (appInfo.getClassName() == null) {
                        appIcon.setImageDrawable(null);
                        textAppName.setText("");
                        appInfo = null;
                    }
                    else {
                        appIcon.setImageDrawable(appInfo.getIcon());
                        textAppName.setText(appInfo.getTitle());
                    }
                }
            }
            else if (requestCode == REQUEST_SELECT_BOOKMARK) {
                // Copies the title, URL and favicon from the chosen bookmark. The favicon replaces
                // any earlier one even when it is null; in update mode a null favicon then keeps
                // the stored icon.
                Bookmark bookmark = BookmarkAppApplication.getBookmark();
                if (bookmark != null) {
                    textBookmarkTitle.setText(bookmark.getTitle());
                    textBookmarkUrl.setText(bookmark.getUrl());
                    favIcon = bookmark.getFavIcon(); // 場合によってnullとなる可能性はある
                }
            }
            else if (requestCode == REQUEST_SELECT_FOLDER) {
                // Both the folder picker and folder creation replace parentFolder but leave
                // orgParentFolder, so an update still recounts the folder the bookmark started in.
                parentFolder = BookmarkAppApplication.getFolder();
                textFolderName.setText(parentFolder.getFolderName());
            }
            else if (requestCode == REQUEST_CREATE_FOLDER) {
                parentFolder = BookmarkAppApplication.getCreatedFolder();
                textFolderName.setText(parentFolder.getFolderName());
            }
        }

    }


}
