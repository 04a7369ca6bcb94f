/*
 * Shows the top-level folders (level 0) as a drag-sortable list and, on OK, saves the on-screen
 * order to the database as each folder's seq. onCreate wires the buttons and list, then
 * createListFolders fills the shared folders array before the adapter is attached. DragListener
 * moves entries inside that same array while the user drags, and FolderAdapter reads it on every
 * redraw, so the list always shows the array's current order. OK calls updateFolderSeq and returns
 * RESULT_OK. Cancel returns RESULT_CANCELED without writing, so the reordering is discarded.
 */
package org.vallador.bookmarkapp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SortFolderActivity extends ActionBarActivity implements View.OnClickListener {

    /** adapter */
    private FolderAdapter adapter;

    private Button buttonOk;

    private Button buttonCancel;

    /** リストビュー */
    private SortableListView listFolders;

    /**
     * Id of the folder whose row gets the selected background in getView; it starts at -999 and
     * createListFolders replaces it with PARENT_NOTHING unless the activity was opened for folder
     * assignment.
     */
    private long selectedFolderId = -999L;

    /** (Bookmark)フォルダ指定の際にtrue */
    private boolean assignFolder = false;

    /** フォルダ一覧 */
    private Folder[] folders;

    /**
     * Index of the row being dragged, or -1 when there is none; getView hides the row at this
     * index, and -1 matches no row.
     */
    int mDraggingPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクションバーにタイトル
        getSupportActionBar().setTitle(R.string.title_sort_folder);

        setContentView(R.layout.activity_sort);

        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        // Intentの取得
        String value = getIntent().getStringExtra("FOLDER_SELECTED");
        // The extra must hold the exact string "FOLDER_SELECTED"; a missing extra or any other
        // value leaves assignFolder false.
        if (value != null && "FOLDER_SELECTED".equals(value)) {
            assignFolder = true;
        }

        listFolders = (SortableListView)findViewById(R.id.lsitFolders);
        listFolders.setDragListener(new DragListener());
        listFolders.setSortable(true);
        // The 32dp offset is converted to pixels by the screen density, e.g. density 2.0 gives 64
        // px.
        listFolders.setOffsetY((int)(32 * getResources().getDisplayMetrics().density));

        adapter = new FolderAdapter();

        // リストビューにリストを表示
        createListFolders();

        // The adapter reads the folders field on every call, so createListFolders must have filled
        // it before this point.
        listFolders.setAdapter(adapter);

    }

    private void createListFolders() {
        // フォルダ割り当てでない場合、選択中IDを-9999888にする
        if (assignFolder == false) {
            selectedFolderId = DbAdapter.PARENT_NOTHING;
        }

        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();

        Cursor c = null;
        Folder folder = null;

        // Rootフォルダを検索
        c = dbAdapter.selectFoldersByLevel(0);
        // The loop runs getCount times, reading the current row and then advancing; an empty
        // result leaves a zero-length array, an empty list, and nothing to write on OK.
        c.moveToFirst();

        // 配列展開
        folders = new Folder[c.getCount()];
        for (int i = 0; i < c.getCount(); i++) {
            // CursorからFolderインスタンスを生成
            folder = DbAdapter.getFolderFromCursor(c);

            // 子フォルダ数取得
            folder.setChildFolderCount(dbAdapter.countChildFolder(folder.getId()));

            // 配列
            folders[i] = folder;

            c.moveToNext();
        }

        c.close();
        dbAdapter.close();
    }

    @Override
    public void onClick(View v) {
        // The clicked view is compared by reference with the two buttons this activity registered.
        if (v == buttonOk) {
            updateFolderSeq();

            setResult(RESULT_OK);
            finish();
        } else if (v == buttonCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * フォルダのseqを更新する
     */
    private void updateFolderSeq() {
        DbAdapter dbAdapter = new DbAdapter(this);
        dbAdapter.open();

        // Seq is the 1-based array position, e.g. after a drag giving [A, C, D, B] the folders get
        // seq A=1, C=2, D=3, B=4; every folder is rewritten, whether it moved or not.
        for (int i = 0; i < folders.length; i++) {
            folders[i].setSeq(i + 1);

            dbAdapter.updateFolderSeq(folders[i]);
        }

        dbAdapter.close();
    }

    /**
     * ドラッグによる並び替えのリスナー
     */
    class DragListener extends SortableListView.SimpleDragListener {

        @Override
        public int onStartDrag(int itemIndex) {
            mDraggingPosition = itemIndex;

            listFolders.invalidateViews();

            return itemIndex;
        }

        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {
            // A negative index or a move onto the same place leaves the array untouched and keeps
            // positionFrom as the current index.
            if (positionFrom < 0 || positionTo < 0 || positionFrom == positionTo)
                return positionFrom;

            // このタイミングでアイテム並び替え
            if (positionFrom < positionTo) {
                // Moving down shifts the rows in between up by one, e.g. [A, B, C, D] from 1 to 3
                // becomes [A, C, D, B].
                Folder buf = folders[positionFrom];
                for (int i = positionFrom; i < positionTo; i++) {
                    folders[i] = folders[i + 1];
                }
                folders[positionTo] = buf;

            } else if (positionFrom > positionTo) {
                // Moving up shifts the rows in between down by one, e.g. [A, B, C, D] from 3 to 1
                // becomes [A, D, B, C].
                Folder buf = folders[positionFrom];
                for (int i = positionFrom; i > positionTo; i--) {
                    folders[i] = folders[i - 1];
                }
                folders[positionTo] = buf;
            }

            // The hidden index follows the moved entry, and the redraw moves the blank row to its
            // new place; positionTo is returned as the entry's new index.
            mDraggingPosition = positionTo;

            listFolders.invalidateViews();

            return positionTo;
        }

        @Override
        public boolean onStopDrag(int positionFrom, int positionTo) {
            // Resetting to -1 makes every row visible again once the drag ends.
            mDraggingPosition = -1;

            listFolders.invalidateViews();

            return super.onStopDrag(positionFrom, positionTo);
        }
    }

    public class FolderAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        @Override
        public int getCount() {
            return folders.length;
        }

        @Override
        public Folder getItem(int position) {
            return folders[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, not the folder id, so a folder's id changes whenever it
            // is dragged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; the inflater is fetched once from the parent's
            // context and kept.
            if (null == convertView) {
                if (null == inflater)
                    inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_folder_sort, null);
            }

            // フォルダ名
            TextView text = (TextView) convertView.findViewById(R.id.textFolderName);

            // フォルダ情報
            Folder folder = getItem(position);

            // +,-アイコン
            ImageView ico = (ImageView) convertView.findViewById(R.id.ioicon);
            // Because rows are recycled, every visibility and background below is set in both
            // branches, so no state is left over from the folder the row showed before.
            ico.setVisibility(View.INVISIBLE);  // INVISIBLEにする

            // ブックマーク数
            TextView textBookmarkNum = (TextView) convertView.findViewById(R.id.textBookmarkNum);
            textBookmarkNum.setText(String.valueOf(folder.getChildBookmarkCount()));
            if (folder.getId() == DbAdapter.PARENT_NOTHING) {
                // IDが-9999888の場合は非表示にする
                textBookmarkNum.setVisibility(View.INVISIBLE);
            } else {
                textBookmarkNum.setVisibility(View.VISIBLE);
            }

            // フォルダ名
            text.setText(folder.getFolderName());

            // フォルダの色を表示するためのTextViewです
            TextView textFolderColor = (TextView) convertView.findViewById(R.id.textFolderColor);
            textFolderColor.setBackgroundColor(folder.getColor());

            // sort用グリップ
            listFolders.setHandleView(convertView.findViewById(R.id.sortGrip));

            // 選択中のフォルダを表す
            if (folder.getId() == selectedFolderId) {
                convertView.setBackgroundResource(R.drawable.bg_folder_selected);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            // ドラッグ中の行は非表示にする
            if (position == mDraggingPosition) {
                // The dragged row is made invisible; every other row is set visible again in the
                // else branch.
                convertView.setVisibility(View.INVISIBLE);
            }else {
                convertView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
