/*
 * Copies a list of bookmarks, taken from BookmarkAppApplication.getSelectedBookmarks, into one
 * destination folder as new rows. The destination comes back either from the folder picker or from
 * the create-folder screen, and both report through BookmarkAppApplication statics rather than the
 * result Intent. Pressing OK inserts a copy of each bookmark, recounts the destination folder once
 * and finishes with RESULT_OK. With no destination chosen, it shows an alert and stays open.
 */
package org.vallador.bookmarkapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CreateMultiBookmarkActivity extends ActionBarActivity implements OnClickListener {
	/**
	 * Each request code marks which of the two child screens a result in onActivityResult comes
	 * from.
	 */
	private static final int REQUEST_SELECT_FOLDER = 500;
	private static final int REQUEST_CREATE_FOLDER = 501;

	private Button buttonOk;
	private Button buttonCancel;
	private Button buttonSelectFolder;
	private Button buttonNewFolder;
	private TextView textFolderName;
	private ListView listBookmarks;
	
	/**
	 * Null until a folder is picked or created; createBookmarks refuses to insert while it is
	 * null.
	 */
	private Folder folder;
	
	private List<Bookmark> list;
	private BookmarkAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_multi_bookmark);
		
		getSupportActionBar().setTitle(getString(R.string.action_multi_regist_bookmark));
			
		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);
		buttonSelectFolder = (Button) findViewById(R.id.buttonSelectFolder);
		buttonSelectFolder.setOnClickListener(this);
		buttonNewFolder = (Button) findViewById(R.id.buttonNewFolder);
		buttonNewFolder.setOnClickListener(this);
		
		textFolderName = (TextView) findViewById(R.id.textFolderName);
		listBookmarks = (ListView) findViewById(R.id.listBookmarks);
		// The same list is shown and later copied, so the rows on screen are exactly the bookmarks
		// that get inserted.
		list = BookmarkAppApplication.getSelectedBookmarks();
		adapter = new BookmarkAdapter(this, R.layout.row_bookmark, list);
		listBookmarks.setAdapter(adapter);
	}
	
	public void onClick(View view) {
		if (view == buttonOk) {
			createBookmarks();
		} else if (view == buttonCancel) {
			finish();
		} else if (view == buttonSelectFolder) {
			Intent intent = new Intent(this, SelectFolderActivity.class);
			
			intent.putExtra("ACTIVITY_MODE", SelectFolderActivity.MODE_CREATE_BOOKMARK);
			intent.putExtra("TITLE", getString(R.string.title_select_folder));
			
			startActivityForResult(intent, REQUEST_SELECT_FOLDER);
		} else if (view == buttonNewFolder) {
			Intent intent = new Intent(this, CreateFolderActivity.class);
			
			// A picked item whose kind is not KIND_FOLDER is not offered as the new folder's
			// parent; null is passed instead.
			Folder parentFolder = folder;
    		if (parentFolder != null && parentFolder.getKind() != DbAdapter.KIND_FOLDER) {
    			parentFolder = null;
    		}
    		
        	// The create-folder screen reads its mode and parent from these statics when it builds
        	// its view, so they have to be set before it starts.
        	BookmarkAppApplication.setFolderMode(BookmarkAppApplication.MODE_CREATE);
        	BookmarkAppApplication.setFolder(parentFolder);

			startActivityForResult(intent, REQUEST_CREATE_FOLDER);
		} 
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SELECT_FOLDER) {
				if (BookmarkAppApplication.getFolder() == null) {
					folder = null;
					textFolderName.setText("");
				} else {
					folder = BookmarkAppApplication.getFolder();
					textFolderName.setText(folder.getFolderName());
				}
			} else if (requestCode == REQUEST_CREATE_FOLDER) {
				// The new folder arrives through getCreatedFolder, which the create-folder code
				// sets just before finishing with RESULT_OK.
				folder = BookmarkAppApplication.getCreatedFolder();
				textFolderName.setText(folder.getFolderName());
			}
		}
	}
	
	private void createBookmarks() {
		if (folder == null) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			
			dlg.setIcon(android.R.drawable.ic_dialog_alert);
			dlg.setMessage(getString(R.string.msg_no_tofolder));
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			dlg.show();		
		} else {
			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.open();		
			
			Iterator<Bookmark> it = list.iterator();
			while (it.hasNext()) {
				Bookmark orgBookmark = it.next();

				// Each copy is a new row with the destination's id and fresh timestamps, taking
				// only title, URL and favicon from the source bookmark.
				long now = Calendar.getInstance().getTimeInMillis();
				
				Bookmark bookmark = new Bookmark();
				
				bookmark.setFolderId(folder.getId());
				bookmark.setTitle(orgBookmark.getTitle());
				bookmark.setUrl(orgBookmark.getUrl());
				bookmark.setFavIcon(orgBookmark.getFavIcon());
				bookmark.setCreated(now);
				bookmark.setUpdated(now);
					
				dbAdapter.insertBookmark(bookmark);
			}
			
			// The recount runs once after all inserts, since the counts are read back from the
			// database rather than incremented.
			updateParentFolder(dbAdapter, folder);

			dbAdapter.close();

			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	private void updateParentFolder(DbAdapter dbAdapter, Folder parentFolder) {
		int childFolderCount = dbAdapter.countChildFolder(parentFolder.getId());
		int childBookmarkCount = dbAdapter.countBookmarks(parentFolder.getId());
		
		parentFolder.setChildFolderCount(childFolderCount);
		parentFolder.setChildBookmarkCount(childBookmarkCount);
		// Unlike the folder form's version, this keeps the open state already stored for the
		// folder; it relies on selectFolder finding the folder's row.
		parentFolder.setIsOpen(dbAdapter.selectFolder(parentFolder.getId()).getIsOpen());
			
		dbAdapter.updateParentFolder(parentFolder);
	}
	
	
	/**
	 * Passes 0 as the resource to ArrayAdapter because getView inflates layoutId itself.
	 */
	private class BookmarkAdapter extends ArrayAdapter<Bookmark> {
		private LayoutInflater inflater;
		private int layoutId;
			
		public BookmarkAdapter(Context context, int resource, List<Bookmark> objects) {
			super(context, 0, objects);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = resource;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled, so every field below is set on each call, clearing the favicon
			// and blanking missing text, so that a reused row never shows the previous bookmark's
			// data.
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(layoutId, null);
			}
			
			Bookmark bookmark = this.getItem(position);
			
			ImageView favicon = (ImageView) convertView.findViewById(R.id.favicon);
			if (bookmark.getFavIcon() != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(bookmark.getFavIcon(), 0, bookmark.getFavIcon().length);
				favicon.setImageBitmap(bitmap);
			} else {
				favicon.setImageDrawable(null);
			}
			
			TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
			if (bookmark.getTitle() != null) {
				textTitle.setText(bookmark.getTitle());
			} else {
				textTitle.setText("");
			}
			
			TextView textUrl = (TextView) convertView.findViewById(R.id.textUrl);
			if (bookmark.getUrl() != null) {
				textUrl.setText(bookmark.getUrl());
			} else {
				textUrl.setText("");
			}
			
			// The icon area is hidden in every row of this list.
			convertView.findViewById(R.id.iconArea).setVisibility(View.GONE);
						
			return convertView;
		}
	}
	
}
