/*
 * Shows the app's folders as an expandable tree in a list and lets the user select, create, edit,
 * delete, move and make home-screen shortcuts for them. onActivityCreated makes sure the special
 * top-level folders exist, then createListFolders reads folders through DbAdapter into
 * MyTreeAdapter, whose getView draws each row and highlights the one matching the shared
 * selectedFolderId. Each change is written through DbAdapter, the tree is rebuilt, the adapter is
 * notified and the listener is told the new selection. Child activities are started for a result
 * and told apart by request code, with folders handed over through BookmarkAppApplication setters
 * and the longClickedFolder field. onPause saves the selection and scroll position to default
 * preferences, and onActivityCreated restores them.
 */
package org.vallador.bookmarkapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.vallador.bookmarkapp.BaseTreeAdapter.TreeEntry;

public class FoldersFragment extends Fragment {

	public interface OnFolderSelectedListener {
		void onFolderSelected(Folder folder, boolean fromUser);
	}
	/**
	 * Told of every selection change; fromUser is true only for a tap on a row, and false for
	 * selections made by code after a create, move, delete, refresh or startup.
	 */
	private OnFolderSelectedListener onFolderSelectedListener;

	public void setOnFolderSelectedListener(OnFolderSelectedListener l) {
		onFolderSelectedListener = l;
	}

	/**
	 * Request codes that onActivityResult uses to tell which child activity has returned.
	 */
	private static final int REQUEST_CREATE_FOLDER = 100;
	private static final int REQUEST_SORT_FOLDER   = 101;
	private static final int REQUEST_SELECT_FOLDER   = 102;
	private static final int REQUEST_SHOW_FOLDER   = 103;

	/**
	 * Item ids shared by onCreateContextMenu and onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_CREATE_SUB_FOLDER = 1;
	private static final int CONTEXT_MENU_EDIT              = 2;
	private static final int CONTEXT_MENU_DELETE            = 3;
	private static final int CONTEXT_MENU_MOVE              = 4;
	private static final int CONTEXT_MENU_SHORTCUT          = 5;

	/**
	 * -999 marks "nothing chosen yet"; onActivityCreated replaces it with the saved id or the
	 * first row's id.
	 */
	private long selectedFolderId = -999;
	private Folder selectedFolder;
	/**
	 * Holds the folder picked from the context menu while a dialog or the folder picker is open,
	 * so the later callback can still reach it.
	 */
	private Folder longClickedFolder;

	private long defaultBookmarkFolderId;

	private MyTreeAdapter adapter;

	private View contentView;
	private ListView listFolders;
	private ImageButton buttonNewFolder;
	private ImageButton buttonSortFolder;
	private ImageButton buttonShowFolder;

	/**
	 * Set by selectFolderFromShortcut so that onActivityCreated keeps the shortcut's folder id
	 * even when saved startup data is off.
	 */
	private boolean fromShortcut = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is never invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.folders, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passing null for updateFolder starts creation under parentFolder; otherwise updateFolder is
	 * edited, and updateEntry must be its tree entry so that its parent entry can be read.
	 */
	private void createFolder(TreeEntry updateEntry, Folder updateFolder, Folder parentFolder) {
		Intent intent = new Intent(getActivity(), CreateFolderActivity.class);

		if (updateFolder == null) {
			Folder folder = parentFolder;
			// Only a plain folder can be the parent; for a special kind, such as the default or
			// history folder, the new folder is created at the top level.
			if ((parentFolder != null && parentFolder.getKind() != DbAdapter.KIND_FOLDER) ) {
				folder = null;
			}
			BookmarkAppApplication.setFolderMode(BookmarkAppApplication.MODE_CREATE);
			BookmarkAppApplication.setFolder(folder);

		} else {
			// In update mode the parent is taken from the tree entry rather than from the folder's
			// stored parent id.
			TreeEntry parentEntry = updateEntry.getParent();
			Folder folder = (Folder)parentEntry.getData();
			BookmarkAppApplication.setFolderMode(BookmarkAppApplication.MODE_UPDATE);
			BookmarkAppApplication.setFolder(folder);
			BookmarkAppApplication.setUpdateFolder(updateFolder);
		}
		startActivityForResult(intent, REQUEST_CREATE_FOLDER);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Cancelled or failed results are ignored; nothing is reloaded.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CREATE_FOLDER) {
				// The tree is rebuilt before the created folder is selected, so the highlight in
				// getView is drawn against the new entries.
				createListFolders();

				Folder createdFolder = BookmarkAppApplication.getCreatedFolder();
				if (createdFolder != null) {
					selectedFolderId = createdFolder.getId();
					selectedFolder = createdFolder;
				}
				adapter.notifyDataSetChanged();
				if (createdFolder != null && onFolderSelectedListener != null) {
					onFolderSelectedListener.onFolderSelected(createdFolder, false);
				}
			} else if (requestCode == REQUEST_SORT_FOLDER) {
				createListFolders();
				adapter.notifyDataSetChanged();
			} else if (requestCode == REQUEST_SELECT_FOLDER) {
				// The picker returns its choice through BookmarkAppApplication.getFolder; a null
				// folder or one whose id is PARENT_NOTHING both mean a move to the top level.
				Folder parentFolder = BookmarkAppApplication.getFolder() != null
						&& BookmarkAppApplication.getFolder().getId() != DbAdapter.PARENT_NOTHING ? BookmarkAppApplication.getFolder() : null;

				// A move into the folder itself or into one of its descendants would create a
				// loop, so such a choice only shows an alert.
				boolean ret = checkParentFolder(parentFolder, longClickedFolder);
				if (ret == false) {
					new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.msg_bad_parentfolder))
					.setPositiveButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
						}
					})
					.show();

				} else {
					moveFolder(parentFolder, longClickedFolder);
				}
			} else if (requestCode == REQUEST_SHOW_FOLDER) {
				createListFolders();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Re-parents f under parentFolder, or at the top level when it is null, and then recomputes
	 * the cached counts of the folders involved.
	 */
	private void moveFolder(Folder parentFolder, Folder f) {

		// The old parent id is kept before f is changed, so that the old parent's counts can be
		// refreshed afterwards.
		long orgParent = f.getParent();

		DbAdapter dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();

		if (parentFolder == null) {
			f.setLevel(0L);
			f.setParent(DbAdapter.PARENT_NOTHING);
		} else {
			// Level is one deeper than the new parent: a parent at level 2 gives the moved folder
			// level 3.
			f.setLevel(parentFolder.getLevel() + 1L);
			f.setParent(parentFolder.getId());
		}
		dbAdapter.updateFolder(f);
		// Counts are refreshed on the new parent, and on the old one also after a move to the top
		// level.
		if (parentFolder != null) {
			updateParentFolder(dbAdapter, parentFolder);
		}
		// Whenever the parent really changed, the old parent is refreshed through a bare Folder
		// that carries only its id, since updateParentFolder needs nothing else.
		if (f.getParent() != orgParent) {
			Folder orgParentFolder = new Folder();
			orgParentFolder.setId(orgParent);
			updateParentFolder(dbAdapter, orgParentFolder);
		}
		dbAdapter.close();

		createListFolders();
		selectedFolder = f;
		selectedFolderId = f.getId();
		adapter.notifyDataSetChanged();
		if (onFolderSelectedListener != null) {
			onFolderSelectedListener.onFolderSelected(selectedFolder, false);
		}
	}

	/**
	 * Returns false when movingFolder is parentFolder itself or one of its ancestors. It walks up
	 * from parentFolder through stored parent ids: to move A under C, where C's parent is B and
	 * B's parent is A, the walk visits B and then A, finds A and refuses.
	 */
	private boolean checkParentFolder(Folder parentFolder, Folder movingFolder) {

		boolean ret = true;
		// The top level can always take a folder, so no database lookup is needed.
		if (parentFolder == null
				|| parentFolder.getId() == DbAdapter.PARENT_NOTHING) {
			return ret;
		}

		if (movingFolder.getId() == parentFolder.getId()) {
			ret = false;
		} else {
			DbAdapter dbAdapter = new DbAdapter(getActivity());
			dbAdapter.open();

			Folder f = parentFolder;
			// The walk ends at a top-level folder or at a parent id that no longer resolves to a
			// folder.
			while (true) {
				long parentId = f.getParent();
				if (parentId == DbAdapter.PARENT_NOTHING) {
					break;
				}
				f = dbAdapter.selectFolder(parentId);
				if (f == null) {
					break;
				}
				if (movingFolder.getId() == f.getId()) {
					ret = false;
					break;
				}
			}
			dbAdapter.close();
		}

		return ret;
	}

	private void sortFolder() {
		Intent intent = new Intent(getActivity(), SortFolderActivity.class);
		startActivityForResult(intent, REQUEST_SORT_FOLDER);
	}

	private void showFolder() {
		Intent intent = new Intent(getActivity(), ShowFolderActivity.class);
		startActivityForResult(intent, REQUEST_SHOW_FOLDER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with no parent, so no layout params come from the container.
		contentView = inflater.inflate(R.layout.fragment_folders, null);

		listFolders = (ListView)contentView.findViewById(R.id.lsitFolders);
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listFolders);

		buttonNewFolder = (ImageButton)contentView.findViewById(R.id.buttonNewFolder);
		buttonNewFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new folder goes under the current selection; createFolder drops the parent
				// when that selection is a special folder.
				createFolder(null, null, selectedFolder);
			}
		});

		buttonSortFolder = (ImageButton)contentView.findViewById(R.id.buttonSortFolder);
		buttonSortFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sortFolder();
			}
		});

		buttonShowFolder = (ImageButton)contentView.findViewById(R.id.buttonShowFolder);
		buttonShowFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolder();
			}
		});

		return contentView;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.position indexes the visible tree rows, so collapsed children are not counted.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		TreeEntry entry = (TreeEntry)listFolders.getItemAtPosition(info.position);
		Folder folder = (Folder)entry.getData();

		// Plain folders get the full menu; the special folders get only the shortcut and edit
		// items.
		if (folder.getKind() == DbAdapter.KIND_FOLDER) {
			menu.setHeaderTitle(folder.getFolderName());
			menu.add(0, CONTEXT_MENU_CREATE_SUB_FOLDER, 0, getString(R.string.context_menu_create_sub_folder));
			menu.add(0, CONTEXT_MENU_EDIT             , 0, getString(R.string.context_menu_edit));
			menu.add(0, CONTEXT_MENU_DELETE           , 0, getString(R.string.context_menu_delete));
			menu.add(0, CONTEXT_MENU_MOVE             , 0, getString(R.string.context_menu_move));
			menu.add(0, CONTEXT_MENU_SHORTCUT         , 0, getString(R.string.context_menu_shortcut));
		} else {
			// 履歴(history)、frequently、etc
			menu.add(0, CONTEXT_MENU_SHORTCUT         , 0, getString(R.string.context_menu_shortcut));
			menu.add(0, CONTEXT_MENU_EDIT             , 0, getString(R.string.context_menu_edit));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch( item.getItemId() ) {
		case CONTEXT_MENU_CREATE_SUB_FOLDER:
		{
			// Each case fetches the row again from info.position, because the menu info is the
			// only link between the menu item and the row.
			TreeEntry entry = (TreeEntry)listFolders.getItemAtPosition(info.position);
			Folder folder = (Folder)entry.getData();

			createFolder(null, null, folder);
			ret = true;
			break;
		}

		case CONTEXT_MENU_EDIT:
		{
			TreeEntry entry = (TreeEntry)listFolders.getItemAtPosition(info.position);
			Folder folder = (Folder)entry.getData();

			createFolder(entry, folder, null);
			ret = true;
			break;
		}

		case CONTEXT_MENU_DELETE:
		{
			TreeEntry entry = (TreeEntry)listFolders.getItemAtPosition(info.position);
			final Folder folder = (Folder)entry.getData();

			String msg;
			// The message names sub-folders when the cached child count is non-zero; deleting
			// proceeds only from the OK button.
			if (folder.getChildFolderCount() > 0) {
				msg = getString(R.string.msg_delete_folder_and_subfolder, folder.getFolderName());
			} else {
				msg = getString(R.string.msg_delete_folder, folder.getFolderName());
			}
			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.button_delete))
			.setMessage(msg)
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					deleteRow(folder);
				}
			})
			.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
				}
			})
			.show();

			ret = true;
			break;
		}

		case CONTEXT_MENU_MOVE:
		{
			TreeEntry entry = (TreeEntry)listFolders.getItemAtPosition(info.position);
			// Kept in a field because onActivityResult reads it once the folder picker returns.
			longClickedFolder = (Folder)entry.getData();

			Intent intent = new Intent(getActivity(), SelectFolderActivity.class);
			intent.putExtra("ACTIVITY_MODE", SelectFolderActivity.MODE_CREATE_FOLDER);
			intent.putExtra("TITLE", getString(R.string.title_select_move_folder));
			intent.putExtra("FOLDER_SELECTED", "FOLDER_SELECTED");
			// The folder being moved is passed to the picker under FOLDER_ID.
			intent.putExtra("FOLDER_ID", longClickedFolder.getId());
			startActivityForResult(intent, REQUEST_SELECT_FOLDER);
			ret = true;
			break;
		}

		case CONTEXT_MENU_SHORTCUT:
		{
			TreeEntry entry = (TreeEntry)listFolders.getItemAtPosition(info.position);
			longClickedFolder = (Folder)entry.getData();

			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(longClickedFolder.getFolderName())
			.setMessage(R.string.msg_create_shortcut)
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					createShortcut(longClickedFolder);
				}
			})
			.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
				}
			})
			.show();

			ret = true;
			break;
		}

		default:
			ret = super.onContextItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Builds a view intent that reopens MainActivity with the folder id under FOLDER_ID and the
	 * SHORTCUT marker, and broadcasts it to the launcher wrapped as a shortcut request.
	 */
	private void createShortcut(Folder folder) {

		Intent targetIntent = new Intent(Intent.ACTION_VIEW);
		targetIntent.setClassName(getActivity(), MainActivity.class.getName());
		targetIntent.putExtra("SHORTCUT", "SHORTCUT");
		targetIntent.putExtra("FOLDER_ID", folder.getId());
		getActivity().sendBroadcast(getShortcutIntent(folder.getFolderName(), targetIntent));
	}

	/**
	 * Wraps targetIntent in the launcher's INSTALL_SHORTCUT broadcast, with name as the label and
	 * the app_shortcut drawable as the icon.
	 */
	Intent getShortcutIntent(String name, Intent targetIntent) {

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.app_shortcut);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		return intent;
	}

	/**
	 * Deletes a folder together with all its descendants and their bookmarks, then moves the
	 * selection to the parent folder, or to the first top-level folder when the deleted folder was
	 * at the top level.
	 */
	private void deleteRow(Folder folder) {
		DbAdapter dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();

		// Descendants go first, then this folder's own bookmarks, then the folder row.
		deleteFolderChildren(dbAdapter, folder.getId());
		dbAdapter.deleteChildBookmarks(folder.getId());
		dbAdapter.deleteFolder(folder.getId());

		Folder parent = null;
		// Only a folder with a parent has counts to refresh; a top-level deletion leaves parent
		// null.
		if (folder.getParent() != DbAdapter.PARENT_NOTHING) {
			parent = dbAdapter.selectFolder(folder.getParent());
			updateParentFolder(dbAdapter, parent);
		}

		// The tree is rebuilt while the database is still open, since the fallback below queries
		// it again.
		createListFolders();
		if (parent != null) {
			selectedFolderId = parent.getId();
			selectedFolder = parent;

		} else {
			// Falls back to the first row that selectFoldersByLevel returns for level 0.
			Cursor c = dbAdapter.selectFoldersByLevel(0L);
			c.moveToFirst();
			selectedFolder = DbAdapter.getFolderFromCursor(c);
			selectedFolderId = selectedFolder.getId();
			c.close();
		}
		dbAdapter.close();
		adapter.notifyDataSetChanged();
		if (onFolderSelectedListener != null) {
			onFolderSelectedListener.onFolderSelected(selectedFolder, false);
		}
	}

	/**
	 * Depth-first recursion: each child's subtree is cleared before the child's bookmarks and the
	 * child itself are deleted, so no grandchild is left pointing at a removed parent.
	 */
	private void deleteFolderChildren(DbAdapter dbAdapter, long folderId) {
		Cursor c = dbAdapter.selectFolderChildren(folderId);
		c.moveToFirst();
		for (int i=0; i<c.getCount(); i++) {
			Folder childFolder = DbAdapter.getFolderFromCursor(c);
			deleteFolderChildren(dbAdapter, childFolder.getId());

			dbAdapter.deleteChildBookmarks(childFolder.getId());
			dbAdapter.deleteFolder(childFolder.getId());

			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Recounts child folders and bookmarks from the database, marks the folder as open so that the
	 * changed subtree shows after the rebuild, and writes these fields back.
	 */
	private void updateParentFolder(DbAdapter dbAdapter, Folder parentFolder) {
		int childCount = dbAdapter.countChildFolder(parentFolder.getId());
		parentFolder.setChildFolderCount(childCount);
		parentFolder.setChildBookmarkCount(dbAdapter.countBookmarks(parentFolder.getId()));
		parentFolder.setIsOpen(DbAdapter.ISOPEN_OPEN);
		dbAdapter.updateParentFolder(parentFolder);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The guide overlay appears only on the first run after installation and only in tablet
		// mode.
		boolean modeTablet = pref.getBoolean(getString(R.string.key_mode_tablet), false);

		boolean initInstalled = ((MainActivity)getActivity()).isInitInstalled();
		if (initInstalled && modeTablet) {
			showGuide();
		}

		boolean startupSavedData = pref.getBoolean(getString(R.string.key_startup_data), true);
		// With startup data off, every folder is stored closed and the saved selection is dropped
		// further down.
		if (startupSavedData == false) {
			DbAdapter dbAdapter = new DbAdapter(getActivity());
			dbAdapter.open();
			dbAdapter.updateFolderIsOpen(DbAdapter.ISOPEN_CLOSE);
			dbAdapter.close();
		}

		listFolders.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The special folders must exist before the tree is built, so that the fallback to the
		// first row below has an entry to read.
		setupInitFolder();
		// The adapter must exist before createListFolders, which clears its rootEntry.
		adapter = new MyTreeAdapter();
		createListFolders();
		listFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is redrawn once before and once after the selection changes so that the
				// old and new highlights both update.
				adapter.notifyDataSetChanged();

				TreeEntry entry = (TreeEntry)listFolders.getItemAtPosition(position);
				Folder folder = (Folder)entry.getData();
				selectedFolderId = folder.getId();
				selectedFolder = folder;
				adapter.notifyDataSetChanged();
				if (onFolderSelectedListener != null) {
					onFolderSelectedListener.onFolderSelected(folder, true);
				}
			}
		});

		// An id set earlier by selectFolderFromShortcut is no longer -999, so it is kept rather
		// than replaced by the saved one.
		if (startupSavedData) {
			if (selectedFolderId == -999) {
				selectedFolderId = pref.getLong("PREFKEY_SELECTED_FOLDER_ID", -999);
			}
		} else {
			if (fromShortcut == false) {
				selectedFolderId = -999;
			}
		}

		// Still nothing chosen: the first row of the tree is used.
		if (selectedFolderId == -999) {
			TreeEntry entry = (TreeEntry)adapter.getItem(0);
			Folder folder = (Folder)entry.getData();
			selectedFolderId = folder.getId();
		}

		DbAdapter dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();
		// The id may name a folder that no longer exists, in which case selectedFolder is null and
		// the listener below is not told.
		selectedFolder = dbAdapter.selectFolder(selectedFolderId);
		dbAdapter.close();

		listFolders.setAdapter(adapter);

		if (startupSavedData) {
			// Restores the first visible row and its pixel offset saved in onPause, so the list
			// reopens at the same scroll.
			int folderPos = pref.getInt("PREFKEY_FOLDER_POSITION", 0);
			int folderPosY = pref.getInt("PREFKEY_FOLDER_POSITION_Y", 0);
			listFolders.setSelectionFromTop(folderPos, folderPosY);
		}

		if (onFolderSelectedListener != null && selectedFolder != null) {
			onFolderSelectedListener.onFolderSelected(selectedFolder, false);
		}
	}

	private View guideView;

	/**
	 * Adds a full-screen translucent overlay straight to the activity's window manager; a click on
	 * it removes it again.
	 */
	private void showGuide() {
		guideView = ((LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.fragment_folders_guide, null);
		WindowManager.LayoutParams prm = new WindowManager.LayoutParams();
		prm.gravity = Gravity.LEFT | Gravity.TOP;
		prm.x = 0;
		prm.y = 0;
		prm.height   = WindowManager.LayoutParams.MATCH_PARENT;
		prm.width    = WindowManager.LayoutParams.MATCH_PARENT;
		// Not focusable and not touch-modal, so the overlay takes no key focus.
		prm.flags    = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		prm.format   = PixelFormat.TRANSLUCENT;
		guideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGuide();
			}
		});
		getActivity().getWindowManager().addView(guideView, prm);
	}

	private void hideGuide() {
		// The null check makes a second call harmless, since removeView on a view that was already
		// removed would fail.
		if (guideView != null) {
			getActivity().getWindowManager().removeView(guideView);
			guideView = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Any exception skips the save: with no visible rows getChildAt(0) is null, so neither the
		// scroll nor the selection is written.
		try {
			int folderPos = listFolders.getFirstVisiblePosition();
			int folderPosY = listFolders.getChildAt(0).getTop();

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor prefEditor = pref.edit();
			prefEditor.putInt("PREFKEY_FOLDER_POSITION", folderPos);
			prefEditor.putInt("PREFKEY_FOLDER_POSITION_Y", folderPosY);
			prefEditor.putLong("PREFKEY_SELECTED_FOLDER_ID", selectedFolderId);
			prefEditor.commit();
		} catch (Exception e) {
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stores a folder's open state so that createListFolders expands it again the next time the
	 * tree is built.
	 */
	private void updateFolderIsOpen(Folder folder, int isOpen) {
		folder.setIsOpen(isOpen);

		DbAdapter dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();
		dbAdapter.updateFolderIsOpen(folder);
		dbAdapter.close();
	}

	/**
	 * Draws one tree row per visible entry. The indent, the expand icon and the highlight all come
	 * from the entry and from the fragment's selectedFolderId.
	 */
	public class MyTreeAdapter extends BaseTreeAdapter {
		private LayoutInflater inflater = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when convertView is given; every field is set again below so that
			// nothing is left over from a previous row.
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(R.layout.row_folder, null);
			}
			final TreeEntry treeEntry = (TreeEntry)getItem(position);

			TextView text = (TextView)convertView.findViewById(R.id.textFolderName);
			Folder folder = (Folder)treeEntry.getData();

			ImageView ioicon = (ImageView)convertView.findViewById(R.id.ioicon);
			// No icon for a folder without sub-folders; otherwise minus when expanded and plus
			// when collapsed.
			if (folder.getChildFolderCount() == 0) {
				ioicon.setImageDrawable(null);
			} else {
				if(treeEntry.isExpanded()){
					ioicon.setImageResource(R.drawable.minus);
				} else {
					ioicon.setImageResource(R.drawable.plus);
				}
			}
			TextView textBookmarkNum = (TextView)convertView.findViewById(R.id.textBookmarkNum);
			textBookmarkNum.setText(String.valueOf(folder.getChildBookmarkCount()));
			// The history folder hides its count but keeps its space, so the other views do not
			// shift.
			if (folder.getKind() == DbAdapter.KIND_HISTORY) {
				textBookmarkNum.setVisibility(View.INVISIBLE);
			} else {
				textBookmarkNum.setVisibility(View.VISIBLE);
			}
			text.setText(folder.getFolderName());

			// indent the color bar by tree depth
			TextView v = (TextView)convertView.findViewById(R.id.textFolderColor);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			// The indent is (depth × 12 + 1) dp: depth 2 on a 1.5 density screen gives 25 × 1.5 =
			// 37.5, which is cut to 37 px.
			lp.leftMargin =
					(int)((treeEntry.getDepth() * 12 + 1) * getResources().getDisplayMetrics().density);
			v.setLayoutParams(lp);
			v.setBackgroundColor(folder.getColor());

			View ioArea = convertView.findViewById(R.id.ioArea);
			// A recycled view's listener from an earlier row is cleared when this row has no children.
			if (treeEntry.hasChild()) {
				ioArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Toggling expands or collapses the entry in memory and writes the new
						// open state, so the state survives the next rebuild.
						if (treeEntry.isExpanded()) {
							treeEntry.collapse();
							updateFolderIsOpen((Folder)treeEntry.getData(), 2);
						} else if(treeEntry.hasChild()){
							treeEntry.expand();
							updateFolderIsOpen((Folder)treeEntry.getData(), 1);
						}
					}
				});
			} else {
				ioArea.setOnClickListener(null);
				ioArea.setClickable(false);
			}

			// Compared by id rather than by object, because each rebuild creates new Folder
			// instances.
			if (folder.getId() == selectedFolderId) {
				convertView.setBackgroundResource(R.drawable.bg_folder_selected);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}
	}

	/**
	 * Rebuilds the whole tree from the database. Top-level folders get fresh child-folder counts,
	 * and the default and frequently folders also get computed bookmark counts; other folders keep
	 * the stored counts.
	 */
	private void createListFolders() {
		adapter.rootEntry = null;

		DbAdapter dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();
		Cursor c = dbAdapter.selectFoldersByLevel(0L);
		c.moveToFirst();
		for (int i=0; i<c.getCount(); i++) {
			Folder folder = DbAdapter.getFolderFromCursor(c);

			folder.setChildFolderCount(dbAdapter.countChildFolder(folder.getId()));

			if (folder.getKind() == DbAdapter.KIND_DEFAULT) {
				folder.setChildBookmarkCount(getDefaultBookmarkCount());
			} else if (folder.getKind() == DbAdapter.KIND_FREQUENTLY) {
				int num = getFrequentlyBookmarkCount(dbAdapter);
				// The frequently folder shows at most 10: a count of 15 is shown as 10.
				if (num > 10) {
					num = 10;
				}
				folder.setChildBookmarkCount(num);
			}

			// Hidden top-level folders are skipped along with their whole subtree.
			if (folder.getShow() == DbAdapter.SHOW_VISIBLE) {
				TreeEntry entry = adapter.add(folder);
				addFolderChildren(dbAdapter, entry, folder);

				// Children are added before expand is called, so the entry has something to open.
				if (folder.getIsOpen() == DbAdapter.ISOPEN_OPEN) {
					entry.expand();
				}
			}
			c.moveToNext();
		}
		c.close();

		dbAdapter.close();
	}

	private int getFrequentlyBookmarkCount(DbAdapter dbAdapter) {
		return dbAdapter.getFrequentlyBookmarkCount();
	}

	/**
	 * Recursion only goes below plain folders; special kinds never get child entries. Children are
	 * added whatever their show setting.
	 */
	private void addFolderChildren(DbAdapter dbAdapter, TreeEntry entry, Folder folder) {
		if (folder.getKind() == DbAdapter.KIND_FOLDER) {
			Cursor c = dbAdapter.selectFolderChildren(folder.getId());
			c.moveToFirst();
			for (int i=0; i<c.getCount(); i++) {
				Folder childFolder = DbAdapter.getFolderFromCursor(c);

				childFolder.setChildFolderCount(dbAdapter.countChildFolder(childFolder.getId()));

				TreeEntry childEntry = entry.add(childFolder);
				addFolderChildren(dbAdapter, childEntry, childFolder);

				if (childFolder.getIsOpen() == DbAdapter.ISOPEN_OPEN) {
					childEntry.expand();
				}

				c.moveToNext();
			}
			c.close();
		}
	}

	/**
	 * Counts the browser's bookmark rows (bookmark = 1) through the content provider; any failure,
	 * such as a missing provider or permission, yields 0.
	 */
	private int getDefaultBookmarkCount() {
		int ret = 0;
		try {

			ContentResolver resolver = getActivity().getContentResolver();
			Cursor c = resolver.query(android.provider.Browser.BOOKMARKS_URI,
					new String[] {Browser.BookmarkColumns.URL, Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.FAVICON},
					Browser.BookmarkColumns.BOOKMARK + " = 1 ",
					null,
					null);
			ret = c.getCount();
			c.close();
		} catch (Exception e) {
		}
		return ret;
	}
	/**
	 * Same query as getDefaultBookmarkCount, but counts history rows (bookmark = 0); failures
	 * yield 0.
	 */
	private int getHistoryCount() {
		int ret = 0;
		try {

			ContentResolver resolver = getActivity().getContentResolver();
			Cursor c = resolver.query(android.provider.Browser.BOOKMARKS_URI,
					new String[] {Browser.BookmarkColumns.URL, Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.FAVICON},
					Browser.BookmarkColumns.BOOKMARK + " = 0 ",
					null,
					null);
			ret = c.getCount();
			c.close();
		} catch (Exception e) {
		}
		return ret;
	}
	/**
	 * Ensures exactly one folder of each special kind exists at the top level, creating any that
	 * are missing with a fixed set of defaults. Existing folders are left as they are.
	 */
	private void setupInitFolder() {

		Folder folder;
		DbAdapter dbAdapter;
		long now = Calendar.getInstance().getTimeInMillis();

		dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();

		folder = dbAdapter.selectFolderByKind(DbAdapter.KIND_DEFAULT);
		if (folder == null) {
			folder = new Folder();
			folder.setKind(DbAdapter.KIND_DEFAULT);
			folder.setParent(DbAdapter.PARENT_NOTHING);
			folder.setLevel(0L);
			folder.setSeq(9999L);
			folder.setFolderName(getString(R.string.default_folder_name));
			folder.setColor(0xffcccccc);
			folder.setIsOpen(DbAdapter.ISOPEN_CLOSE);
			folder.setChildFolderCount(0);
			folder.setChildBookmarkCount(0);
			folder.setCreated(now);
			folder.setUpdated(now);
			folder.setSortKindBookmark(DbAdapter.SORT_KIND_CREATE_DATE_REV);
			defaultBookmarkFolderId = dbAdapter.insertFolder(folder);
		} else {
			defaultBookmarkFolderId = folder.getId();
		}

		folder = dbAdapter.selectFolderByKind(DbAdapter.KIND_HISTORY);
		if (folder == null) {
			folder = new Folder();
			folder.setKind(DbAdapter.KIND_HISTORY);
			folder.setParent(DbAdapter.PARENT_NOTHING);
			folder.setLevel(0L);
			folder.setSeq(9999L);
			folder.setFolderName(getString(R.string.history_name));
			folder.setColor(0xffcccccc);
			folder.setIsOpen(DbAdapter.ISOPEN_CLOSE);
			folder.setChildFolderCount(0);
			folder.setChildBookmarkCount(0);
			folder.setCreated(now);
			folder.setUpdated(now);
			folder.setSortKindBookmark(DbAdapter.SORT_KIND_CREATE_DATE_REV);
			defaultBookmarkFolderId = dbAdapter.insertFolder(folder);
		} else {
			defaultBookmarkFolderId = folder.getId();
		}

		folder = dbAdapter.selectFolderByKind(DbAdapter.KIND_UNFILED);
		if (folder == null) {
			folder = new Folder();
			folder.setKind(DbAdapter.KIND_UNFILED);
			folder.setParent(DbAdapter.PARENT_NOTHING);
			folder.setLevel(0L);
			folder.setSeq(9999L);
			folder.setFolderName(getString(R.string.unfiled_folder_name));
			folder.setColor(0xffcccccc);
			folder.setIsOpen(DbAdapter.ISOPEN_CLOSE);
			folder.setChildFolderCount(0);
			folder.setChildBookmarkCount(0);
			folder.setCreated(now);
			folder.setUpdated(now);
			dbAdapter.insertFolder(folder);
		}
		folder = dbAdapter.selectFolderByKind(DbAdapter.KIND_FREQUENTLY);
		if (folder == null) {
			folder = new Folder();
			folder.setKind(DbAdapter.KIND_FREQUENTLY);
			folder.setParent(DbAdapter.PARENT_NOTHING);
			folder.setLevel(0L);
			folder.setSeq(9999L);
			folder.setFolderName(getString(R.string.frequently_folder_name));
			folder.setColor(0xffcccccc);
			folder.setIsOpen(DbAdapter.ISOPEN_CLOSE);
			folder.setChildFolderCount(0);
			folder.setChildBookmarkCount(0);
			folder.setCreated(now);
			folder.setUpdated(now);
			folder.setSortKindBookmark(DbAdapter.SORT_KIND_VISITNUM);
			dbAdapter.insertFolder(folder);
		}
		// The notify folder is created only on Android API 15 and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			folder = dbAdapter.selectFolderByKind(DbAdapter.KIND_NOTIFY);
			if (folder == null) {
				folder = new Folder();
				folder.setKind(DbAdapter.KIND_NOTIFY);
				folder.setParent(DbAdapter.PARENT_NOTHING);
				folder.setLevel(0L);
				folder.setSeq(9999L);
				folder.setFolderName(getString(R.string.notify_folder_name));
				folder.setColor(0xffcccccc);
				folder.setIsOpen(DbAdapter.ISOPEN_CLOSE);
				folder.setChildFolderCount(0);
				folder.setChildBookmarkCount(0);
				folder.setCreated(now);
				folder.setUpdated(now);
				dbAdapter.insertFolder(folder);
			};
		}
		dbAdapter.close();
	}

	/**
	 * Public refresh: recreates any missing special folders, rebuilds the tree and reloads the
	 * selection, falling back to the first row when the selected folder is gone.
	 */
	public void updateFolderList() {
		setupInitFolder();
		createListFolders();
		DbAdapter dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();
		selectedFolder = dbAdapter.selectFolder(selectedFolderId);
		dbAdapter.close();
		if (selectedFolder == null) {
			TreeEntry entry = (TreeEntry)adapter.getItem(0);
			selectedFolder = (Folder)entry.getData();
			selectedFolderId = selectedFolder.getId();
		}
		adapter.notifyDataSetChanged();
		if (onFolderSelectedListener != null) {
			onFolderSelectedListener.onFolderSelected(selectedFolder, false);
		}
	}

	/**
	 * The folder argument is not read; the whole tree is rebuilt from the database.
	 */
	public void onFolderUpdated(Folder folder) {
		createListFolders();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Takes effect only if called before onActivityCreated, which is where selectedFolderId and
	 * fromShortcut are read.
	 */
	public void selectFolderFromShortcut(long folderId) {
		selectedFolderId = folderId;
		fromShortcut  = true;
	}

	/**
	 * Removes the guide overlay if it is showing.
	 */
	public void onFolderViewClosed() {
		hideGuide();
	}
}
