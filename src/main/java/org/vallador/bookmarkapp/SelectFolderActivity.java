/*
 * Lets the user pick a folder from a tree read through DbAdapter, for either creating a folder or
 * creating a bookmark. The caller passes MODE and TITLE extras, and optionally FOLDER_SELECTED
 * with FOLDER_ID to preselect a folder. createListFolders rebuilds MyTreeAdapter's tree from the
 * level-0 folders down, recursively expanding the ancestors of a preselected folder. Row taps, and
 * taps on the expand icon of a leaf, update selectedFolder and selectedFolderId, which getView
 * uses for highlighting. OK hands selectedFolder back through BookmarkAppApplication.setFolder;
 * the new-folder menu path starts CreateFolderActivity and, on success, rebuilds the tree and
 * selects the created folder.
 */
package org.vallador.bookmarkapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * フォルダ選択画面
 * ACTIVITY_MODE 1 = フォルダ追加 2 = Bookmark追加
 *
 * 選択結果は BookmarkAppApplication.setFolder() で戻す
 */
public class SelectFolderActivity extends ActionBarActivity implements View.OnClickListener {


    //定数
    public static final int MODE_CREATE_FOLDER = 1;
    /**
     * Compared with mode in createListFolders to decide which folders and pseudo entries appear.
     */
    public static final int MODE_CREATE_BOOKMARK = 2;

    public static final String MODE = "ACTIVITY_MODE";
    public static final String TITLE = "TITLE";

    //リクエストコード
	private static final int REQUEST_CREATE_FOLDER = 101;

    //controls
    private MyTreeAdapter adapter;
    private ListView listFolders;
    private Button buttonOk;
    private Button buttonCancel;

    /**
     * Starts at -999, and createListFolders replaces it with -9999888 whenever no preselection was
     * requested.
     */
    private long selectedFolderId = -999L;
    private Folder selectedFolder;
    private int mode;

    /**
     * True only when the FOLDER_SELECTED extra equals that same literal string; assignFolderId then
     * holds the id to preselect, or -99 if FOLDER_ID is absent.
     */
    private boolean assignFolder = false;
    private long assignFolderId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);

        //Get controls
        buttonOk = (Button)findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        //Intentより引数(モードを取得) 必須
        mode = getIntent().getIntExtra(MODE, -1);
        getSupportActionBar().setTitle(getIntent().getStringExtra(TITLE));

        //選択されたフォルダIDを取得
        String selected = getIntent().getStringExtra("FOLDER_SELECTED");
        if(selected!=null) {
            if("FOLDER_SELECTED".equals(selected)) {
                assignFolder = true;
                assignFolderId = getIntent().getLongExtra("FOLDER_ID", -99);
            }
        }

        listFolders = (ListView)findViewById(R.id.lsitFolders);

        // Must exist before createListFolders, which adds entries straight into it.
        adapter = new MyTreeAdapter();
        createListFolders();
        listFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The redraw this requests happens after the handler returns, so rows are drawn
                // with the selectedFolderId set just below.
                adapter.notifyDataSetChanged();

                // Each list item is a TreeEntry whose data is the Folder it displays.
                BaseTreeAdapter.TreeEntry treeEntry = (BaseTreeAdapter.TreeEntry)listFolders.getItemAtPosition(position);
                Folder folder = (Folder)treeEntry.getData();
                selectedFolder = folder;
                selectedFolderId = folder.getId();
                folderSelected(folder);
            }
        });
        listFolders.setAdapter(adapter);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		switch(itemId) {
		case R.id.action_new_folder:
			createFolder();
			break;

		}

		// Always defers to the superclass, so the new-folder case is not reported as consumed
		// here.
		return super.onOptionsItemSelected(item);
	}

	private void createFolder() {

        //新規フォルダ作成画面へ
		Intent intent = new Intent(this, CreateFolderActivity.class);

        //親フォルダをセット(通常フォルダ以外は親にしない)
        Folder parentFolder = selectedFolder;
        // Only normal folders (kind 0) may be parents; for example, a selected kind 6 folder
        // leaves the parent null.
        if(parentFolder!=null) {
            if(parentFolder.getKind()!=DbAdapter.KIND_FOLDER) { parentFolder = null; }
        }
        // CreateFolderActivity receives its mode and parent through application-level state, so
        // both must be set before it starts.
        BookmarkAppApplication.setFolderMode(BookmarkAppApplication.MODE_CREATE);
        BookmarkAppApplication.setFolder(parentFolder);

		startActivityForResult(intent, REQUEST_CREATE_FOLDER);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancelled or failed result returns early and leaves the tree untouched.
        if(resultCode!=RESULT_OK) { return; }

		switch(requestCode) {
        case REQUEST_CREATE_FOLDER:
            //フォルダリストを新規作成
            createListFolders();

            //選択状態を更新
            Folder createdFolder = BookmarkAppApplication.getCreatedFolder();
            if(createdFolder!=null) {
                selectedFolderId = createdFolder.getId();
                selectedFolder = createdFolder;
            }
			adapter.notifyDataSetChanged();
            break;
		}
	}

    /**
     * フォルダ一覧を新規作成
     */
    private void createListFolders() {

        // rootEntry is reset before any entries are added, so each rebuild starts from a fresh
        // root.
        adapter.rootEntry = null;

        //フォルダリストを新規作成
        //親フォルダに無しを追加
        if(mode==MODE_CREATE_FOLDER) {
            Folder noParentFolder = new Folder();
            noParentFolder.setFolderName(getString(R.string.title_parent_folder_nothing));
            // The id -9999888 is the sentinel that getView checks to hide the bookmark count, and
            // it matches the default selection set below.
            noParentFolder.setId(DbAdapter.PARENT_NOTHING);
            adapter.add(noParentFolder);
        }

        //未選択状態(選択フォルダが無い場合は)
        if(!assignFolder) { selectedFolderId = DbAdapter.PARENT_NOTHING; }

		// One DbAdapter stays open for the whole recursive build and is closed only after every
		// level is read.
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();
		Cursor c = dbAdapter.selectFoldersByLevel(0);
		// On an empty cursor getCount is 0, so the loop body never runs.
		c.moveToFirst();
		for(int i = 0; i<c.getCount(); i++){
			Folder folder = DbAdapter.getFolderFromCursor(c);

            //フォルダの子数
            folder.setChildFolderCount(dbAdapter.countChildFolder(folder.getId()));

			//フォルダービューに追加(ブックマーク追加時は種別6・5のフォルダも対象)
			if(folder.getKind()==DbAdapter.KIND_FOLDER
                    || mode == MODE_CREATE_BOOKMARK && folder.getKind() == DbAdapter.KIND_UNFILED
                    || mode == MODE_CREATE_BOOKMARK && folder.getKind() == DbAdapter.KIND_NOTIFY)
            {
                // The returned entry becomes the parent under which addFolderChildren attaches
                // sub-entries.
                BaseTreeAdapter.TreeEntry rootEntry = adapter.add(folder);

                //選択されたフォルダか？
                selectAndOpenFolder(folder, rootEntry);

                //子フォルダを取得
                addFolderChildren(dbAdapter, rootEntry, folder);
			}

			//次のレコードに移動
			c.moveToNext();
		}
		c.close();
		dbAdapter.close();
    }

    /**
     * 選択されたフォルダがあるか確認する
     * 選択されていたらフォルダ一覧上、ツリーを開いて選択状態にする
     * @param folder
     * @param entry
     */
    private void selectAndOpenFolder(Folder folder, BaseTreeAdapter.TreeEntry entry) {

        // Matching is by id; on a match the folder becomes the selection and its ancestors are
        // expanded.
        if(assignFolder == true && assignFolderId == folder.getId()) {
            selectedFolder = folder;
            selectedFolderId = assignFolderId;
            openFolder(entry);
        }
    }

    /**
     * フォルダを再帰的に開いて表示する
     */
    private void openFolder(BaseTreeAdapter.TreeEntry entry) {

        // Walks up the parent chain, expanding each ancestor but not the entry itself; a depth-2
        // folder expands its parent and grandparent.
        BaseTreeAdapter.TreeEntry parent = entry.getParent();
        if(parent!=null) {
            parent.expand();
            openFolder(parent);
        }
    }

    /**
     * フォルダの子を表示する(再帰処理)
     * @param dbAdapter
     * @param parentEntry
     * @param parentFolder
     */
    private void addFolderChildren(DbAdapter dbAdapter, BaseTreeAdapter.TreeEntry parentEntry, Folder parentFolder) {

        //通常フォルダのみ子フォルダを取得
        if(parentFolder.getKind()==DbAdapter.KIND_FOLDER) {

            // Each recursion level opens its own child cursor and closes it after its loop.
            Cursor c = dbAdapter.selectFolderChildren(parentFolder.getId());
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {

                Folder childFolder = DbAdapter.getFolderFromCursor(c);

                //このフォルダの子
                childFolder.setChildFolderCount(dbAdapter.countChildFolder(childFolder.getId()));

                //フォルダービューに追加
                BaseTreeAdapter.TreeEntry childEntry = parentEntry.add(childFolder);

                //選択されたフォルダか？
                selectAndOpenFolder(childFolder, childEntry);

                //セルを展開 & 再帰処理
                addFolderChildren(dbAdapter, childEntry, childFolder);

                //次のレコードに移動
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * フォルダービュークラス
     */
	public class MyTreeAdapter extends BaseTreeAdapter {

        /**
         * Created lazily from the parent's context on the first inflation and reused afterwards.
         */
        private LayoutInflater inflater=null;

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            if(convertView==null) {
                if(inflater==null) {
                    inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = inflater.inflate(R.layout.row_folder, null);
            }

            final TreeEntry treeEntry = (TreeEntry)getItem(position);

            TextView text = (TextView)convertView.findViewById(R.id.textFolderName);
            final Folder folder = (Folder)treeEntry.getData();

            ImageView ioicon = (ImageView) convertView .findViewById(R.id.ioicon);
            //子フォルダが無い場合
            if (folder.getChildFolderCount() == 0){
                ioicon.setImageDrawable(null);
            }
            else {
                if (treeEntry.isExpanded()){
                    ioicon.setImageResource(R.drawable.minus);
                }
                else {
                    ioicon.setImageResource(R.drawable.plus);
                }
            }

            //ブックマーク数
            TextView textBookmarkNum = (TextView)convertView.findViewById(R.id.textBookmarkNum);
            textBookmarkNum.setText(String.valueOf(folder.getChildBookmarkCount()));

            //フォルダ無しは数を表示しない
            if(folder.getId()==DbAdapter.PARENT_NOTHING) {
                // INVISIBLE hides the count but keeps its space, so sentinel rows stay aligned
                // with the others.
                textBookmarkNum.setVisibility(View.INVISIBLE);
            } else {
                // Rows are recycled, so visibility must be restored for real folders.
                textBookmarkNum.setVisibility(View.VISIBLE);
            }

            text.setText(folder.getFolderName());

            //色ビューの左マージンを階層の深さに応じて変える
            TextView textFolderColor = (TextView)convertView.findViewById(R.id.textFolderColor);

            //DPの取得
            float density = getResources().getDisplayMetrics().density;


            //階層の深さ(ルートを０)をもとに左マージンを調整する
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)textFolderColor.getLayoutParams();
            // Indent grows 12 dp per depth level; for example, depth 2 at density 2.0 gives 2 × 12
            // × 2 = 48 px.
            lp.leftMargin = (int)(treeEntry.getDepth() * 12 * density);
            textFolderColor.setLayoutParams(lp);

            textFolderColor.setBackgroundColor(folder.getColor());

            //ツリー開閉アイコンを
            View ioArea = convertView.findViewById(R.id.ioArea);
            // A new listener is attached on each bind so it captures this row's entry and folder,
            // not those of a recycled view's earlier row.
            ioArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Tapping the icon toggles expansion; on an entry with no children it selects
                    // the folder instead.
                    if (treeEntry.isExpanded()){
                        treeEntry.collapse();
                    }
                    else {
                        if (treeEntry.hasChild()){
                            treeEntry.expand();
                        }
                        else {
                            adapter.notifyDataSetChanged();

                            selectedFolder = folder;
                            selectedFolderId = folder.getId();

                            folderSelected(folder);
                        }
                    }
                }
            });

            //選択状態なら色を変える
            if(folder.getId()==selectedFolderId) {
                convertView.setBackgroundResource(R.drawable.bg_folder_selected);
            }
            else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }
    }

	private void folderSelected(Folder selectedFolder) {


	}

	//OK/キャンセルボタン
    @Override
    public void onClick(View v) {
        if(v==buttonOk) {
            // May pass null if nothing was chosen; if the user picked the "none" row, this is the
            // pseudo folder with id -9999888.
            BookmarkAppApplication.setFolder(selectedFolder);
            setResult(RESULT_OK);
            finish();
        }
        else if(v==buttonCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
