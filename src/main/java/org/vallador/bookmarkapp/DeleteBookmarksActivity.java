/*
 * Shows the bookmarks picked on an earlier screen, taken from BookmarkAppApplication, and deletes
 * them when OK is tapped. After deleting, it recounts the child folders and bookmarks of the
 * parent folder, writes those counts back, returns RESULT_OK and finishes. Cancel finishes without
 * touching the database.
 */
package org.vallador.bookmarkapp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DeleteBookmarksActivity extends ActionBarActivity implements View.OnClickListener {

	// ボタン
	private Button buttonOk;
	private Button buttonCancel;
	
	// 対象リスト
	private ListView listBookmarks;
	private BookmarkAdapter adapter;

	// 選択されたリスト
	private List<Bookmark> list;

	// 親フォルダ
	private Folder folder;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_bookmarks);
        // タイトル変更
        getSupportActionBar().setTitle(getString(R.string.action_delete_bookmark));

        // ボタンの設定
        buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(DeleteBookmarksActivity.this);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(DeleteBookmarksActivity.this);

		// The parent folder whose stored counts are refreshed after the delete.
		folder = BookmarkAppApplication.getFolder();
		
		// リストの設定
		listBookmarks = (ListView) findViewById(R.id.listBookmarks);
		// The list shown in the rows is also the list whose ids are deleted.
		list = BookmarkAppApplication.getSelectedBookmarks();

		// ブックマークアダプタの作成
		adapter = new BookmarkAdapter(this, R.layout.row_bookmark, list);
		listBookmarks.setAdapter(adapter);
    }
    
	/**
	 * ボタンタップ処理
	 */
	@Override
	public void onClick(View v) {
		if (v == buttonOk) {
			// ブックマーク削除
			deleteBookmarks();
			
		} else if (v == buttonCancel) {
			// No result is set, so the caller receives RESULT_CANCELED.
			finish();
		}
	}
	
	/**
	 * ブックマーク削除処理
	 */
	private void deleteBookmarks() {
		// 更新アダプタ作成
		DbAdapter dbAdapter = new DbAdapter(DeleteBookmarksActivity.this);
		// Opened once for the whole batch of deletes and the recount that follows.
		dbAdapter.open();

		for (Bookmark bookmark : list) {
			dbAdapter.deleteBookmark(bookmark.getId());
		}
		
		// Recounting after the deletes makes the stored counts reflect the removed rows; for
		// example, a folder with 5 bookmarks and 2 deleted ends up storing 3.
		updateParentFolder(dbAdapter, folder);

		// Closed before finish() so the handle is released before leaving the screen.
		dbAdapter.close();

		// 呼び出し元へ
		setResult(RESULT_OK);
		
		finish();
	}

	/**
	 * 親フォルダの子フォルダ数、子ブックマーク数を更新する
	 * @param dbAdapter データベースアダプター。オープン済みのこと
	 * @param folder フォルダ
	 */
	private void updateParentFolder(DbAdapter dbAdapter, Folder folder) {
		// カウント取得
		int childFolderCount = dbAdapter.countChildFolder(folder.getId());
		int childBookmarkCount = dbAdapter.countBookmarks(folder.getId());
		
		// アップデート
		folder.setChildFolderCount(childFolderCount);
		folder.setChildBookmarkCount(childBookmarkCount);
		// isOpen is reloaded from the stored row, because updateParentFolder writes isOpen too and
		// this keeps the folder's saved open state instead of the copy held in memory.
		folder.setIsOpen(dbAdapter.selectFolder(folder.getId()).getIsOpen());
		dbAdapter.updateParentFolder(folder);
	}
	
	/**
	 * ブックマーク用アダプタ
	 *
	 */
	private class BookmarkAdapter extends ArrayAdapter<Bookmark> {

		// レイアウトインフレーター
		private LayoutInflater inflater;
		// レイアウトID
		private int layoutId;

		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param layoutId レイアウトID
		 * @param objects リスト
		 */
		public BookmarkAdapter(Context context, int layoutId, List<Bookmark> objects) {
	        // Resource 0 is passed because getView inflates layoutId itself.
	        super(context, 0, objects);
	        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.layoutId = layoutId;
	    }
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		     // Reuses a recycled row when the list provides one, and inflates a new row only when
		     // it does not.
		     View view = convertView;
		     if (view == null) {
		    	 if (inflater == null) inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	 view = inflater.inflate(layoutId, null);
		     }

		     // 表示対象の取得
		     Bookmark b = getItem(position);
		     
		     // アイコン設定
		     ImageView icon = (ImageView) view.findViewById(R.id.favicon);
		     // The icon bytes are decoded on every bind; a null icon clears the image so a
		     // recycled row does not show the previous bookmark's icon.
		     if (b.getFavIcon() != null) {
		    	 icon.setImageBitmap(BitmapFactory.decodeByteArray(b.getFavIcon(), 0, b.getFavIcon().length));
		     } else {
		    	 icon.setImageDrawable(null);
		     }
		     // タイトル設定
		     TextView title = (TextView) view.findViewById(R.id.textTitle);
		     // A null title or URL is shown as empty text, which also clears text left over from a
		     // recycled row.
		     if (b.getTitle() != null) {
		    	 title.setText(b.getTitle());
		     } else {
		    	 title.setText("");
		     }
		    // URL設定
		     TextView text = (TextView) view.findViewById(R.id.textUrl);
		     if (b.getUrl() != null) {
		    	 text.setText(b.getUrl());
		     } else {
		    	 text.setText("");
		     }
		     
		     // フォルダアイコン部分は非表示とする
		     View iconArea = view.findViewById(R.id.iconArea);
		     // The folder icon area is hidden because every row in this list is a bookmark.
		     iconArea.setVisibility(View.GONE);
		     
		     return view;
	     }
	}
}
