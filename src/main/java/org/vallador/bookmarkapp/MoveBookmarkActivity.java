/*
 * Moves the bookmarks the app has marked as selected into a folder the user picks. onCreate reads
 * the selection from BookmarkAppApplication and lists it. The folder button starts
 * SelectFolderActivity, and onActivityResult reads the choice back from
 * BookmarkAppApplication.getFolder() rather than from the result intent. OK rewrites each
 * bookmark's folder id through DbAdapter, then recounts the destination folder and, when it
 * differs, the source folder, and finishes with RESULT_OK; Cancel finishes with no change.
 */
package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class MoveBookmarkActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Request code that onActivityResult matches to tell the folder picker's result apart from
	 * others.
	 */
	private static final int REQUEST_SELECT_FOLDER = 500;
	private Button buttonOk;
	private Button buttonCancel;
	private Button buttonSelectFolder;
	private TextView textFolderName;
	/**
	 * Destination chosen in the picker; it stays null until one is chosen, and while null the OK
	 * button shows an alert instead of moving.
	 */
	private Folder folder;
	private List<Bookmark> list;
	private BookmarkAdapter adapter;
	private ListView listBookmarks;
	/**
	 * Folder id of the first selected bookmark, taken as the source folder of the whole selection
	 * and passed to the picker.
	 */
	private long orgFolderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_bookmark);
		getSupportActionBar().setTitle(getString(R.string.action_move_bookmark));

		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);

		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		buttonSelectFolder = (Button) findViewById(R.id.buttonSelectFolder);
		buttonSelectFolder.setOnClickListener(this);

		textFolderName = (TextView) findViewById(R.id.textFolderName);
		listBookmarks = (ListView) findViewById(R.id.listBookmarks);

		list = BookmarkAppApplication.getSelectedBookmarks();
		// The selection must hold at least one bookmark, as get(0) throws on an empty list.
		orgFolderId = list.get(0).getFolderId();
		adapter = new BookmarkAdapter(this, R.layout.row_bookmark, list);
		listBookmarks.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v == buttonOk) {
			moveBookmarks();
		} else if (v == buttonCancel) {
			finish();
		} else if (v == buttonSelectFolder) {
			Intent i = new Intent(this, SelectFolderActivity.class);
			i.putExtra("ACTIVITY_MODE", SelectFolderActivity.MODE_CREATE_BOOKMARK);
			i.putExtra("TITLE", getString(R.string.title_select_move_folder));
			i.putExtra("FOLDER_SELECTED", "FOLDER_SELECTED");
			i.putExtra("FOLDER_ID", orgFolderId);
			startActivityForResult(i, REQUEST_SELECT_FOLDER);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_FOLDER) {
			// The chosen folder comes from shared application state; a null there clears both the
			// choice and the label, so OK will refuse to move.
			if (BookmarkAppApplication.getFolder() == null) {
				folder = null;
				textFolderName.setText("");
			} else {
				folder = BookmarkAppApplication.getFolder();
				textFolderName.setText(folder.getFolderName());
			}
		}
	}

	/**
	 * ブックマーク移動処理
	 */
	private void moveBookmarks() {

		// With no destination chosen, only an alert is shown and the activity stays open.
		if (folder == null) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.msg_no_movetofolder))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		} else {
			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.open();

			// Each bookmark object is changed in memory and then written, so the shared selection
			// list also ends up holding the new folder id.
			for (Bookmark bookmark : list) {
				bookmark.setFolderId(folder.getId());
				dbAdapter.updateBookmarkFolderId(bookmark);
			}
			// The recount runs after all moves, so it includes the bookmarks just added.
			updateParentFolder(dbAdapter, folder);

			// When source and destination are the same folder, the single recount above covers
			// both.
			if (folder.getId() != orgFolderId) {
				// Only the id is set; updateParentFolder recounts and keeps the stored open state.
				Folder orgParentFolder = new Folder();
				orgParentFolder.setId(orgFolderId);
				updateParentFolder(dbAdapter, orgParentFolder);
			}

			dbAdapter.close();
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * フォルダの中のフォルダ数・ブックマーク数を更新する。
	 * 
	 * @param dbAdapter
	 * @param parentFolder
	 */
	private void updateParentFolder(DbAdapter dbAdapter, Folder parentFolder) {
		int childFolderCount = dbAdapter.countChildFolder(parentFolder.getId());
		int bookmarkCount = dbAdapter.countBookmarks(parentFolder.getId());
		parentFolder.setChildFolderCount(childFolderCount);
		parentFolder.setChildBookmarkCount(bookmarkCount);
		// The open flag is reloaded from the stored folder row, so writing the counts keeps the
		// flag as it is in the database.
		parentFolder.setIsOpen(dbAdapter.selectFolder(parentFolder.getId()).getIsOpen());
		dbAdapter.updateParentFolder(parentFolder);
	}

	/**
	 * ブックマーク用アダプタークラス 表示するだけなのでシンプルな作り
	 */
	private class BookmarkAdapter extends ArrayAdapter<Bookmark> {
		private LayoutInflater inflater;
		private int layoutId;

		public BookmarkAdapter(Context context, int layoutId, List<Bookmark> list) {
			// Resource 0 is passed because getView inflates layoutId itself.
			super(context, 0, list);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (null == convertView) {
				// Falls back to the parent's context if no inflater was obtained in the
				// constructor.
				if (inflater == null) {
					inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(layoutId, null);
			}

			Bookmark bookmark = this.getItem(position);

			ImageView img;
			TextView text;

			img = (ImageView) convertView.findViewById(R.id.favicon);
			if (bookmark.getFavIcon() != null) {
				img.setImageBitmap(BitmapFactory.decodeByteArray(bookmark.getFavIcon(), 0, bookmark.getFavIcon().length));
			} else {
				// Clears the icon so a recycled row does not keep the previous bookmark's favicon.
				img.setImageDrawable(null);
			}

			text = (TextView) convertView.findViewById(R.id.textTitle);
			if (bookmark.getTitle() != null) {
				text.setText(bookmark.getTitle());
			} else {
				text.setText("");
			}

			text = (TextView) convertView.findViewById(R.id.textUrl);
			if (bookmark.getUrl() != null) {
				text.setText(bookmark.getUrl());
			} else {
				text.setText("");
			}

			View iconArea = convertView.findViewById(R.id.iconArea);
			// The icon area of row_bookmark is hidden because these rows are display-only.
			iconArea.setVisibility(View.GONE);

			return convertView;
		}
	}
}
