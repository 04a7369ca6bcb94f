/*
 * Lets the user reorder the bookmarks of the folder held by BookmarkAppApplication by dragging
 * rows. The bookmarks are loaded into an array and sorted by the folder's bookmark sort kind. The
 * drag listener moves elements within that same array, and the adapter reads from it.
 * mDraggingPosition tells the adapter which row to hide while it is being dragged. OK writes each
 * bookmark's array position back as its sequence number, while Cancel leaves the database
 * untouched.
 */
package org.vallador.bookmarkapp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

public class SortBookmarkActivity extends ActionBarActivity implements View.OnClickListener{

	private Button buttonOk;
	private Button buttonCancel;

	private SortableListView listbookmarks;
	private BookmarkAdapter adapter;

	private Folder folder;
	private Bookmark[] bookmarks;
    /**
     * Index of the row being dragged, or -1 when no drag is in progress. The adapter hides the row
     * at this index.
     */
    int mDraggingPosition = -1;	// ドラッグ

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.title_sort_bookmark);

		setContentView(R.layout.activity_sort);

		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);

		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		// createlistbookmarks reads this folder's kind, so the application must hold a folder
		// before this activity starts.
		folder = BookmarkAppApplication.getFolder();

		listbookmarks = (SortableListView) findViewById(R.id.lsitFolders);
	    listbookmarks.setDragListener(new DragListener());
        listbookmarks.setSortable(true);
        // The list's Y offset is 32dp converted to pixels using the screen density.
        listbookmarks.setOffsetY((int) (32 * getResources().getDisplayMetrics().density));

		// The array must be filled before setAdapter, because the adapter's getCount reads
		// bookmarks.length.
		adapter = new BookmarkAdapter();
		createlistbookmarks();

		listbookmarks.setAdapter(adapter);
	};

	private void createlistbookmarks() {
		if (folder.getKind() == DbAdapter.KIND_FREQUENTLY) {	// よくブックマークされるリスト
			getFrequentlyBookmarks();
		} else {
			getBookmarks();
		}

	}

	private void getBookmarks() {
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();

		{
			Cursor c =  dbAdapter.selectBookmarks(folder.getId());
			// The array is sized to the cursor's row count, and the loop fills each slot.
			bookmarks = new Bookmark[c.getCount()];

			Bookmark bookmark;
			c.moveToFirst();
			for(int i=0; i< c.getCount(); i++){
				bookmark = DbAdapter.getBookmarkFromCursor(c);

				// The app icon is attached only when Util finds info for the bookmark's package
				// and class.
				AppInfo appInfo = Util.getAppInfo(this, bookmark.getPackageName(), bookmark.getClassName());
				if (appInfo != null) {
					bookmark.setAppIcon(appInfo.getIcon());
				}

				bookmarks[i] = bookmark;
				c.moveToNext();
			}
			c.close();
		}

		dbAdapter.close();

		// The initial order follows the folder's chosen sort kind. Whatever order the array has
		// when OK is pressed becomes the stored sequence.
		if (folder != null) {
			BookmarkComparator comparator = new BookmarkComparator();
			comparator.setSortKind(folder.getSortKindBookmark());
			Arrays.sort(bookmarks, comparator);
		}
	}

	private void getFrequentlyBookmarks() {
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();

		{
			Cursor c =  dbAdapter.selectFrequentlyBookmarks();
			int n = c.getCount();
			// At most 10 bookmarks are kept. A cursor with 15 rows gives a 10-element array.
			if (n > 10) n = 10;
			bookmarks = new Bookmark[n];

			Bookmark bookmark;
			c.moveToFirst();
			for(int i=0; i< c.getCount(); i++){
				bookmark = DbAdapter.getBookmarkFromCursor(c);

				AppInfo appInfo = Util.getAppInfo(this, bookmark.getPackageName(), bookmark.getClassName());
				if (appInfo != null) {
					bookmark.setAppIcon(appInfo.getIcon());
				}

				bookmarks[i] = bookmark;

				// Breaking at i = 9 stops after the tenth slot, matching the capped array size.
				// With fewer rows, the loop ends at getCount instead.
				if (i >= 9) break;
				c.moveToNext();
			}
			c.close();
		}

		dbAdapter.close();

		if (folder != null) {
			BookmarkComparator comparator = new BookmarkComparator();
			comparator.setSortKind(folder.getSortKindBookmark());
			Arrays.sort(bookmarks, comparator);
		}
	}


	public void onClick(View v) {
		if( v == buttonOk) {
			// The sequence numbers are written before the result is set and the activity finishes.
			updateBookmarkSeq();
			setResult(RESULT_OK);
			finish();
		}else if (v == buttonCancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * 表示順をDBに保存
	 */
	private void updateBookmarkSeq() {
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.open();

		// Sequence numbers are 1-based: index 0 gets seq 1 and the last index gets
		// bookmarks.length.
		for (int i=0; i<bookmarks.length; i++) {
			bookmarks[i].setSeq(i+1);

			// DBを更新
			dbAdapter.updateBookmarkSeq(bookmarks[i]);
		}

		dbAdapter.close();
	}

    class DragListener extends SortableListView.SimpleDragListener {

        @Override
        public int onStartDrag(int itemPosition) {
            // Hides the picked-up row by recording its index and redrawing every visible row.
            mDraggingPosition = itemPosition;
            listbookmarks.invalidateViews();
            return itemPosition;
        }

        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {
            // A negative position, or no movement, leaves the array alone and returns the original
            // position.
            if (positionFrom < 0 || positionTo < 0 || positionFrom == positionTo) return positionFrom;
            // Moving down shifts the rows in between up by one. Dragging from 1 to 3 turns
            // [A,B,C,D] into [A,C,D,B].
            if (positionFrom < positionTo) {
            	int sp = positionFrom;
            	int ep = positionTo;

                Bookmark data = bookmarks[sp];
                for (int idx = sp; idx < ep; idx++) {
                	bookmarks[idx] = bookmarks[idx + 1];
                }
                bookmarks[ep] = data;

            } else if (positionFrom > positionTo) {

            	// Moving up shifts the rows in between down by one. Dragging from 3 to 1 turns
            	// [A,B,C,D] into [A,D,B,C].
            	int sp = positionTo;
            	int ep = positionFrom;

                Bookmark data = bookmarks[ep];
                for (int idx = ep; idx > sp; idx--) {
                	bookmarks[idx] = bookmarks[idx - 1];
                }
                bookmarks[sp] = data;
            }

            // The dragged item now sits at positionTo, so that index is hidden and returned.
            mDraggingPosition = positionTo;
            listbookmarks.invalidateViews();
          return positionTo;
        }

        @Override
        public boolean onStopDrag(int positionFrom, int positionTo) {
            // Clears the dragging index so that every row is drawn visible again.
            mDraggingPosition = -1;
            listbookmarks.invalidateViews();
          return super.onStopDrag(positionFrom, positionTo);
        }
    }


	/**
	 * Reads the activity's bookmarks array directly, so in-place moves show up after
	 * invalidateViews without any notify call.
	 */
	public class BookmarkAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return bookmarks.length;
		}

		@Override
		public Bookmark getItem(int position) {
			return bookmarks[position];
		}

		@Override
		public long getItemId(int position) {
			// Item ids are positions, so an id follows the slot rather than the bookmark as items
			// move.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				if (inflater == null)
					inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_bookmark_sort, null);
			} else {
				v = convertView;
			}

			Bookmark bookmark = getItem(position);
			ImageView image = (ImageView) v.findViewById(R.id.favicon);
			// The favicon bytes are decoded on every bind, and the no_favicon drawable is used
			// when there are none.
			if (bookmark.getFavIcon() != null)
				image.setImageBitmap(BitmapFactory.decodeByteArray(bookmark.getFavIcon(), 0,
						bookmark.getFavIcon().length));
			else
				image.setImageResource(R.drawable.no_favicon);

			TextView text = (TextView) v.findViewById(R.id.textTitle);
			if (bookmark.getTitle() != null)
				text.setText(bookmark.getTitle());
			else
				text.setText("");

			TextView textUrl = (TextView) v.findViewById(R.id.textUrl);
			if (bookmark.getUrl() != null)
				textUrl.setText(bookmark.getUrl());
			else
				textUrl.setText("");

			CheckBox checkBox1 = (CheckBox ) v.findViewById(R.id.checkBox1);
			checkBox1.setVisibility(View.GONE);

			View otherInfo = v.findViewById(R.id.otherInfo);
			// The visit count is shown only for ordinary and unfiled folders, and hidden for every
			// other kind.
			if (folder == null) {
				otherInfo.setVisibility(View.GONE);
			} else {
				if (folder.getKind() == DbAdapter.KIND_FOLDER
						|| folder.getKind() == DbAdapter.KIND_UNFILED) {
					otherInfo.setVisibility(View.VISIBLE);

					TextView textVisit = (TextView) v.findViewById(R.id.textVisit);
					textVisit.setText(getString(R.string.msg_visited, bookmark.getVisitNum()));

				} else {
					otherInfo.setVisibility(View.GONE);
				}
			}


			// Each time a row is bound, its sort grip is handed to the list as the drag handle.
			listbookmarks.setHandleView(v.findViewById(R.id.sortGrip));

            // Visibility is set in both directions, because a recycled view may still be hidden
            // from an earlier drag.
            v.setVisibility(position == mDraggingPosition ? View.INVISIBLE : View.VISIBLE);
	        return v;
		}
	}
}
