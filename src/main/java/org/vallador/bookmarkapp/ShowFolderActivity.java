/*
 * Shows the top-level folders from the app database as a checkable tree list, so the user can pick
 * which ones stay visible. While loading, each folder gets its child-folder count and, for two
 * special kinds, a bookmark count from another source. Ticking a row's checkbox only changes the
 * in-memory Folder's show flag. OK checks that at least one row is visible, writes every row's
 * flag back to the database and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED and
 * writes nothing.
 */
package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ShowFolderActivity extends ActionBarActivity implements View.OnClickListener {

	private Button buttonOk;
	private Button buttonCancel;
	/**
	 * Holds the Folder objects that the row checkboxes edit and that checkInput and
	 * updateFolderShow later read, so these three share one copy of the show flags.
	 */
	private MyTreeAdapter adapter;
	private ListView listFolders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_folder);

		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);

		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		getSupportActionBar().setTitle(getString(R.string.title_show__folder));
		listFolders = (ListView) findViewById(R.id.lsitFolders);

		// The adapter must exist before createListFolders, which adds its entries. It is attached
		// to the ListView only once it is filled.
		adapter = new MyTreeAdapter();

		createListFolders();
		listFolders.setAdapter(adapter);
	};


	/**
	 * Loads only level-0 folders; kind 9 takes its count from the browser provider and kind 7 from
	 * the app database, capped at 10 as in the drawer, while other kinds keep the count read from
	 * the cursor.
	 */
	private void createListFolders() {
		// All queries below, including countChildFolder and getFrequentlyBookmarkCount, use this
		// open adapter. It is closed only after the cursor is closed.
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();

		Folder folder;
		Cursor c = dbAdapter.selectFoldersByLevel(0);
		// The loop is driven by getCount, so an empty result adds no rows and the moveToFirst
		// result is never needed.
		c.moveToFirst();

		for(int i=0; i< c.getCount(); i++){
			folder = DbAdapter.getFolderFromCursor(c);

			// Every folder gets its child-folder count, whatever its kind.
			folder.setChildFolderCount(dbAdapter.countChildFolder(folder.getId()));

			if (folder.getKind() == DbAdapter.KIND_DEFAULT) {	// デフォルトブックマーク一覧
				folder.setChildBookmarkCount(getDefaultBookmarkCount());
			} else if (folder.getKind() == DbAdapter.KIND_FREQUENTLY) {	// よくブックマークされるリスト
				// The count is capped at 10, so a database count of 25 shows as 10.
				folder.setChildBookmarkCount(Math.min(getFrequentlyBookmarkCount(dbAdapter), 10));
			}

			BaseTreeAdapter.TreeEntry entry = adapter.add(folder);
			// Folders saved as open start expanded, so the tree reopens in its stored state.
			if (folder.getIsOpen() == DbAdapter.ISOPEN_OPEN) {
				entry.expand();
			}
			c.moveToNext();
		}
		c.close();

		dbAdapter.close();
	}

	private int getDefaultBookmarkCount() {
		int cnt = 0;
		// Any exception from the query, including a null cursor failing at getCount, is swallowed
		// and the method returns 0.
		try {
			ContentResolver cResolver = getContentResolver();
			Cursor c = cResolver.query(Browser.BOOKMARKS_URI,
					new String[] {
							Browser.BookmarkColumns.URL,
							Browser.BookmarkColumns.TITLE,
							Browser.BookmarkColumns.FAVICON }, "bookmark = 1 ", null, null);

			// The count covers only provider rows whose bookmark column equals 1.
			cnt = c.getCount();
			c.close();
		} catch(Exception e) {
		}

		return cnt;
	}

	/**
	 * Runs the same provider query for rows whose bookmark column equals 0, and returns 0 on any
	 * exception.
	 */
	private int getHistoryCount() {
		int cnt = 0;
		try {
			ContentResolver cResolver = getContentResolver();
			Cursor c = cResolver.query(Browser.BOOKMARKS_URI,
					new String[] {
							Browser.BookmarkColumns.URL,
							Browser.BookmarkColumns.TITLE,
							Browser.BookmarkColumns.FAVICON }, "bookmark = 0 ", null, null);

			cnt = c.getCount();
			c.close();
		} catch(Exception e) {
		}

		return cnt;
	}

	private int getFrequentlyBookmarkCount(DbAdapter dbAdapter) {
		return dbAdapter.getFrequentlyBookmarkCount();
	}


	public void onClick(View v) {
		// On OK with no visible folder, an alert is shown and the activity stays open. The empty
		// button handler simply lets the dialog close.
		if( v == buttonOk) {
			if (!checkInput()) {
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getString(R.string.msg_no_select_folder))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.show();

			} else {
				// フォルダ情報更新
				updateFolderShow();

				// The result is set only after the database writes in updateFolderShow have
				// finished.
				setResult(RESULT_OK);
				finish();
			}
		}else if (v == buttonCancel) {
			// Cancel skips updateFolderShow, so checkbox changes made on this screen are never
			// saved.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * フォルダ情報更新
	 */
	private void updateFolderShow() {
		// Runs one update per adapter row, saving each Folder's current show flag as the
		// checkboxes left it.
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();

		for (int i=0; i<adapter.getCount(); i++) {
			BaseTreeAdapter.TreeEntry entry = (BaseTreeAdapter.TreeEntry) adapter.getItem(i);
			Folder folder = (Folder) entry.getData();

			dbAdapter.updateFolderShow(folder);
		}

		dbAdapter.close();
	}

    /**
     * Stops at the first visible row, so false means no row is visible. With flags invisible,
     * visible, invisible, the loop stops at index 1 and the method returns true.
     */
    private boolean checkInput() {
    	int checkCount = 0;
		for(int i=0; i<adapter.getCount(); i++) {
			BaseTreeAdapter.TreeEntry entry = (BaseTreeAdapter.TreeEntry) adapter.getItem(i);
			Folder folder = (Folder) entry.getData();

			if (folder.getShow() == DbAdapter.SHOW_VISIBLE) {
				checkCount++;
				if (checkCount > 0) {
					break;
				}
			}

		}

		if (checkCount > 0) {
			return true;
		} else {
			return false;
		}
    }



	public class MyTreeAdapter extends BaseTreeAdapter {
		private LayoutInflater inflater = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				if (inflater == null)
					inflater = (LayoutInflater) parent.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent. A recycled convertView is reused as is, so every
				// field below is reset on each call.
				v = inflater.inflate(R.layout.row_folder_show, null);
			} else {
				v = convertView;
			}

			TreeEntry treeEntry = (TreeEntry) getItem(position);

			TextView text = (TextView) v.findViewById(R.id.textFolderName);
			final Folder folder = (Folder) treeEntry.getData();
			ImageView ioicon =  (ImageView) v.findViewById(R.id.ioicon);
			// Clears any icon left on a recycled row.
			ioicon.setImageDrawable(null);


			TextView textBookmarkNum =  (TextView) v.findViewById(R.id.textBookmarkNum);

			textBookmarkNum.setText(String.valueOf(folder.getChildBookmarkCount()));
			if (folder.getId() == DbAdapter.PARENT_NOTHING) {
				textBookmarkNum.setVisibility(View.INVISIBLE);
			} else {
				textBookmarkNum.setVisibility(View.VISIBLE);
			}

			if (folder.getKind() == DbAdapter.KIND_HISTORY) {
				textBookmarkNum.setVisibility(View.INVISIBLE);
			} else {
				textBookmarkNum.setVisibility(View.VISIBLE);
			}

			text.setText(folder.getFolderName());

			TextView textFolderColor = (TextView) v.findViewById(R.id.textFolderColor);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textFolderColor.getLayoutParams();
			// Indents the color bar 12dp per tree depth. At depth 2 with density 2.0 this gives
			// 2*12*2.0 = 48px.
			lp.leftMargin = (int) (treeEntry.getDepth()*12* getResources().getDisplayMetrics().density);
			textFolderColor.setLayoutParams(lp);
			textFolderColor.setBackgroundColor(folder.getColor());

			CheckBox checkBox1 = (CheckBox ) v.findViewById(R.id.checkBox1);
			checkBox1.setVisibility(View.VISIBLE);
            // The listener is replaced before setChecked. On a recycled row, the setChecked below
            // then fires this row's listener, which rewrites this folder's own flag, instead of
            // the previous row's listener changing another folder.
            checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
					if (isChecked)
						folder.setShow(DbAdapter.SHOW_VISIBLE);
					else
						folder.setShow(DbAdapter.SHOW_INVISIBLE);
                }
            });

            if (folder.getShow() == DbAdapter.SHOW_VISIBLE) {
            	checkBox1.setChecked(true);
            } else {
            	checkBox1.setChecked(false);
            }

			return v;
		}
	}

}
