/*
 * Shows the bookmarks of one folder as a checkable, searchable list and runs the actions on them:
 * open, edit, delete, move, sort, and create. The host calls showBookmarks with a folder, and the
 * folder's kind decides the source. Kinds 9 and 8 read the system browser's bookmarks and history;
 * kinds 0, 5, 6 and 7 read the app's DbAdapter; null is treated like 9. Each load fills
 * bookmarkList, which is also the adapter's backing list, and snapshots it into
 * bookmarkListForSearch for the text filter. Multi-item actions start other activities, hand their
 * data over through static BookmarkAppApplication setters, and reload the list in
 * onActivityResult.
 */
package org.vallador.bookmarkapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookmarksFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Menu types chosen in onPrepareOptionsMenu from the folder kind; each type decides which
	 * action bar items are visible.
	 */
	private static final int MENU_TYPE_NULL = 1;
	private static final int MENU_TYPE_DEFAULT_BOOKMARK = 2;
	private static final int MENU_TYPE_STANDARD = 3;
	
	/**
	 * Item ids for the long-press menu, matched again in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_EDIT = 11;
	private static final int CONTEXT_MENU_DELETE = 12;
	private static final int CONTEXT_MENU_MOVE = 13;
	private static final int CONTEXT_MENU_CREATE_BOOKMARK = 14;	
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to pick the follow-up,
	 * so each code must stay distinct.
	 */
	private static final int REQUEST_CREATE_BOOKMARK = 200;
	private static final int REQUEST_CREATE_MULTI_BOOKMARK = 201;
	private static final int REQUEST_DELETE_BOOKMARKS = 202;
	private static final int REQUEST_UPDATE_BOOKMARK = 203;
	private static final int REQUEST_SORT_BOOKMARK = 204;
	private static final int REQUEST_MOVE_BOOKMARK = 205;	
	private static final int REQUEST_SELECT_FOLDER = 206;	
	
	public static final String BROWSER_CHROME = "com.google.android.apps.chrome.Main";

	private View contentView;
	/**
	 * Folder being shown, set by showBookmarks. Null is handled like kind 9, so the browser
	 * bookmarks are listed and no sort, icon or visit data is used.
	 */
	private Folder folder;
	private ListView listBookmarks;
	private TextView textFolderColor;
	private TextView textFolderName;
	private TextView textSort;
	private View sortArea;
	private ImageView imageSortDire;
	private View notifyMngArea;
	private Button buttonHideNotify;
	private Button buttonShowNotify;
	private View searchArea;
	private EditText textSearchWords;
	private ImageButton buttonSearceClear;
	
	/**
	 * Backing list of the adapter. ArrayAdapter keeps this same list object, so the adapter's
	 * clear and add during filtering also change it.
	 */
	private List<Bookmark> bookmarkList;
	/**
	 * Full copy of bookmarkList taken after each load, so a search always runs over every row even
	 * after the filter has narrowed bookmarkList.
	 */
	private List<Bookmark> bookmarkListForSearch;
	private BookmarkAdapter adapter;

	private OnFolderUpdatedListener onFolderUpdatedListener;
	private OnChangeDropDownMenuListener onChangeDropDownMenuListener;

	/**
	 * Set by createBookmarkByOtherApp; when true, a successful create shows a toast and finishes
	 * the hosting activity.
	 */
	private boolean fromBrowser = false;
	
	/**
	 * Display flags read from preferences in onResume and used by getView for the visit count and
	 * rating.
	 */
	private boolean displayVisitnum;
	private boolean displayRank;
	
	/**
	 * The bookmark whose long-press menu chose Move, kept until REQUEST_SELECT_FOLDER returns,
	 * because the result arrives in a later callback.
	 */
	private Bookmark longClickedBookmark;
	
	/**
	 * Called whenever the folder's contents or counts may have changed, so the host can refresh
	 * its folder view.
	 */
	public interface OnFolderUpdatedListener {
		void onFolderUpdated(Folder folder);
	}
	
	public void setOnFolderUpdatedListener(OnFolderUpdatedListener listener) {
		this.onFolderUpdatedListener = listener;
	}
	
	/**
	 * Receives the overflow entries built in onPrepareOptionsMenu; the host displays them and
	 * handles their numeric ids.
	 */
	public interface OnChangeDropDownMenuListener {
		void onChangeDropDownMenu(List<DropDownMenuItem> dropDownMenuList);
	}
	
	public void setOnChangeDropDownMenuListener(OnChangeDropDownMenuListener listener) {
		this.onChangeDropDownMenuListener = listener;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		// The adapter wraps the empty bookmarkList created here. Later loads fill that same list
		// in place and never replace it, so the adapter keeps seeing the data.
		contentView = inflater.inflate(R.layout.fragment_bookmarks, null);	

		listBookmarks = (ListView)contentView.findViewById(R.id.listBookmarks);
		bookmarkList = new ArrayList<Bookmark>();
		adapter = new BookmarkAdapter(getActivity(), R.layout.row_bookmark, bookmarkList);
		listBookmarks.setAdapter(adapter);
		// Long-pressing a row then calls onCreateContextMenu with the row position in
		// AdapterContextMenuInfo.
		registerForContextMenu(listBookmarks);
		
		textFolderColor = (TextView)contentView.findViewById(R.id.textFolderColor);
		textFolderName = (TextView)contentView.findViewById(R.id.textFolderName);
		textSort = (TextView)contentView.findViewById(R.id.textSort);
		sortArea = contentView.findViewById(R.id.sortArea);
		sortArea.setOnClickListener(this);
		imageSortDire = (ImageView)contentView.findViewById(R.id.imageSortDire);
		
		notifyMngArea = contentView.findViewById(R.id.notifyMngArea);
		buttonHideNotify = (Button)contentView.findViewById(R.id.buttonHideNotify);
		buttonHideNotify.setOnClickListener(this);
		buttonShowNotify = (Button)contentView.findViewById(R.id.buttonShowNotify);
		buttonShowNotify.setOnClickListener(this);	
		
		searchArea = contentView.findViewById(R.id.saearchArea);
		textSearchWords = (EditText)contentView.findViewById(R.id.textSearchWords);
		textSearchWords.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit refilters, so typing narrows the list as each character is entered;
				// clearing the text restores the full snapshot.
				adapter.getFilter().filter(s);
			}
		});
		buttonSearceClear = (ImageButton)contentView.findViewById(R.id.buttonSearceClear);
		buttonSearceClear.setOnClickListener(this);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.getBoolean(getString(R.string.key_mode_tablet), false);
		
		return contentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Both default to true when never set. They are reread on every resume so a change made in
		// settings shows up on return.
		displayVisitnum = pref.getBoolean(getString(R.string.key_display_visitnum), true);
		displayRank = pref.getBoolean(getString(R.string.key_display_rank), true);
		
		// Redraws the rows so getView applies the new display flags; adapter is null only before
		// onCreateView has run.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Registers a static listener in the application. When a favicon changes, the current
		// folder is reloaded so the new icon appears. The getActivity check and the empty catch
		// skip the reload when the fragment is no longer attached.
		BookmarkAppApplication.setOnFavIconUpdatedListener(new BookmarkAppApplication.OnFavIconUpdatedListener() {
			
			@Override
			public void onFavIconUpdated(Bookmark favIconUpdatedBookmark) {
				if (adapter != null) {
					if (folder != null) {
						try {
							if (getActivity() != null) {
								updateList(true);
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							
						}
					}
				}
			}
		});
		
		listBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Uses the adapter's item, not the unfiltered list, so the position matches the
				// filtered rows on screen.
				Bookmark bookmark = adapter.getItem(pos);
				Uri uri = Uri.parse(bookmark.getUrl());
				if(uri.getScheme() == null){
					uri = Uri.parse("http://" + bookmark.getUrl());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
					
					if (folder != null) {
						// Visits are counted only for rows from the app database. Rows from the
						// browser bookmarks (9) and history (8) have no database id set, so they
						// are only opened.
						if (folder.getKind() != DbAdapter.KIND_DEFAULT && folder.getKind() != DbAdapter.KIND_HISTORY) {
							updateBookmarkVisit(bookmark);
							updateList(true);
						}
					}	
				} catch (Exception e) {
					// startActivity throws when no app can open the URI; the user gets a toast
					// instead of a crash.
					Toast.makeText(getActivity(), getString(R.string.msg_bad_url), Toast.LENGTH_LONG).show();
				}					
			}
		});
	}	
	
	/**
	 * Opens and closes its own DbAdapter for a single visit update; callers reload the list
	 * afterwards to show the new count.
	 */
	private void updateBookmarkVisit(Bookmark bookmark) {
		DbAdapter db = new DbAdapter(getActivity());
		db.open();
		db.updateBookmarkVisit(bookmark);
		db.close();		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		if (folder != null) {
			// Database folders (kinds 0, 6 and 5) get edit, delete and move. Browser-derived kinds
			// 9 and 8 only offer copying the row into a new bookmark. Other kinds, such as 7, get
			// no items, so no menu appears.
			if (folder.getKind() == DbAdapter.KIND_FOLDER || folder.getKind() == DbAdapter.KIND_UNFILED || folder.getKind() == DbAdapter.KIND_NOTIFY) {
				Bookmark bookmark = (Bookmark)(listBookmarks.getItemAtPosition(contextMenuInfo.position));
				menu.setHeaderTitle(bookmark.getTitle());
				
				menu.add(0, CONTEXT_MENU_EDIT, 0, getString(R.string.context_menu_edit));
				menu.add(0, CONTEXT_MENU_DELETE, 0, getString(R.string.context_menu_delete));
				menu.add(0, CONTEXT_MENU_MOVE, 0, getString(R.string.context_menu_move));
			} else if (folder.getKind() == DbAdapter.KIND_DEFAULT || folder.getKind() == DbAdapter.KIND_HISTORY) {
				Bookmark bookmark = (Bookmark)(listBookmarks.getItemAtPosition(contextMenuInfo.position));
				menu.setHeaderTitle(bookmark.getTitle());
				
				menu.add(0, CONTEXT_MENU_CREATE_BOOKMARK, 0, getString(R.string.action_new_bookmark));
			}
		}
	}

	/**
	 * Returns true for handled ids; unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		boolean ret = true;
		
		Intent intent = null;
		Bookmark bookmark;
		
		switch (item.getItemId()) {
		case CONTEXT_MENU_EDIT:
			bookmark = (Bookmark)(listBookmarks.getItemAtPosition(info.position));
			
			updateBookmark(bookmark);
			
			break;
		case CONTEXT_MENU_DELETE:
			bookmark = (Bookmark)(listBookmarks.getItemAtPosition(info.position));
			
			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.button_delete))
			.setMessage(getString(R.string.msg_delete_folder, bookmark.getTitle()))
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Deletion runs only when OK is pressed; info is final so the dialog callback
					// can read the position later.
					deleteRow(info.position);
				}
			})
			.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();			
			
			break;
		case CONTEXT_MENU_MOVE:
			// Stored in a field because the chosen folder comes back asynchronously in
			// onActivityResult.
			longClickedBookmark = (Bookmark)(listBookmarks.getItemAtPosition(info.position));
			
			intent = new Intent(getActivity(), SelectFolderActivity.class);
			// The folder picker opens on the bookmark's current folder. After RESULT_OK the picked
			// folder is read from BookmarkAppApplication.getFolder(), not from the result intent.
			intent.putExtra("ACTIVITY_MODE", SelectFolderActivity.MODE_CREATE_BOOKMARK);
			intent.putExtra("TITLE", getString(R.string.title_select_move_folder));
			intent.putExtra("FOLDER_SELECTED", "FOLDER_SELECTED");
			intent.putExtra("FOLDER_ID", longClickedBookmark.getFolderId());		
			startActivityForResult(intent, REQUEST_SELECT_FOLDER);			
			
			break;
		case CONTEXT_MENU_CREATE_BOOKMARK:
			bookmark = (Bookmark)(listBookmarks.getItemAtPosition(info.position));
			
			createBookmark(bookmark);
			
			break;			
		default:
			ret = super.onContextItemSelected(item);
			break;
		}
		return ret;
	}
	
	/**
	 * Looks the row up again by position, deletes it by id, then recounts the shown folder so its
	 * stored child counts match. The reload and listener call keep the list and folder view
	 * consistent.
	 */
	private void deleteRow(int position) {	
		final Bookmark bookmark = (Bookmark)(listBookmarks.getItemAtPosition(position));
		
		DbAdapter db = new DbAdapter(getActivity());
		db.open();
		db.deleteBookmark(bookmark.getId());
		updateParentFolder(db, folder);
		db.close();
		
		updateList(true);
		adapter.notifyDataSetChanged();
		
		if (onFolderUpdatedListener != null) {
			onFolderUpdatedListener.onFolderUpdated(folder);
		}
	}
	
	/**
	 * Recounts child folders and bookmarks for the folder's id and writes both counts back with
	 * updateParentFolder, keeping the stored open state. The caller owns the open db, and the
	 * folder object is updated in place.
	 */
	private void updateParentFolder(DbAdapter db, Folder folder) {
		int childFolderCount = db.countChildFolder(folder.getId());
		int childBookmarkCount = db.countBookmarks(folder.getId());
		folder.setChildFolderCount(childFolderCount);
		folder.setChildBookmarkCount(childBookmarkCount);
		folder.setIsOpen(db.selectFolder(folder.getId()).getIsOpen());
		db.updateParentFolder(folder);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bookmarks, menu);
	}

	/**
	 * Runs each time the menu is invalidated, for example by showBookmarks, so the items follow
	 * the kind of the folder now shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		int menuType = MENU_TYPE_NULL;
		
		// Mapping: null or kind 7 gives MENU_TYPE_NULL (new bookmark only); kinds 9 and 8 give
		// MENU_TYPE_DEFAULT_BOOKMARK (bulk copy only); every other kind gives MENU_TYPE_STANDARD
		// (new, delete, move).
		if (folder == null) {
			menuType = MENU_TYPE_NULL;
		} else if (folder.getKind() == DbAdapter.KIND_DEFAULT) {
			menuType = MENU_TYPE_DEFAULT_BOOKMARK;
		} else if (folder.getKind() == DbAdapter.KIND_HISTORY) {
			menuType = MENU_TYPE_DEFAULT_BOOKMARK;
		} else if (folder.getKind() == DbAdapter.KIND_FREQUENTLY) {
			menuType = MENU_TYPE_NULL;
		} else {
			menuType = MENU_TYPE_STANDARD;
		}

		if (menuType == MENU_TYPE_NULL) {
			menu.findItem(R.id.action_new_bookmark).setVisible(true);
			menu.findItem(R.id.action_multi_regist_bookmark).setVisible(false);
			menu.findItem(R.id.action_delete_bookmark).setVisible(false);
			menu.findItem(R.id.action_move_bookmark).setVisible(false);
		} else if (menuType == MENU_TYPE_DEFAULT_BOOKMARK) {
			menu.findItem(R.id.action_new_bookmark).setVisible(false);
			menu.findItem(R.id.action_multi_regist_bookmark).setVisible(true);
			menu.findItem(R.id.action_delete_bookmark).setVisible(false);
			menu.findItem(R.id.action_move_bookmark).setVisible(false);
		} else {
			menu.findItem(R.id.action_new_bookmark).setVisible(true);
			menu.findItem(R.id.action_multi_regist_bookmark).setVisible(false);
			menu.findItem(R.id.action_delete_bookmark).setVisible(true);
			menu.findItem(R.id.action_move_bookmark).setVisible(true);
		}
		
		// The overflow list is rebuilt on every call and sent to the listener. The ids are opaque
		// here and are only handled by the listener's owner.
		List<DropDownMenuItem> dropDownMenuList = new ArrayList<DropDownMenuItem>();		

		DropDownMenuItem dropDownMenuItem = new DropDownMenuItem();
		dropDownMenuItem.setText(getString(R.string.action_settings));
		dropDownMenuItem.setId(MainActivity.DD_MENU_SETTINGS);
		dropDownMenuList.add(dropDownMenuItem);
		
		dropDownMenuItem = new DropDownMenuItem();
		dropDownMenuItem.setText(getString(R.string.action_upgrade_premium));
		dropDownMenuItem.setId(MainActivity.DD_MENU_UPGRADE_PREMIUM);
		dropDownMenuList.add(dropDownMenuItem);
		
		dropDownMenuItem = new DropDownMenuItem();
		dropDownMenuItem.setText(getString(R.string.action_backup_recovery));
		dropDownMenuItem.setId(MainActivity.DD_MENU_BACKUP_RECOVERY);
		dropDownMenuList.add(dropDownMenuItem);
		
		dropDownMenuItem = new DropDownMenuItem();
		dropDownMenuItem.setText(getString(R.string.action_data_transfer));
		dropDownMenuItem.setId(MainActivity.DD_MENU_DATA_TRANSFER);
		dropDownMenuList.add(dropDownMenuItem);
		
		dropDownMenuItem = new DropDownMenuItem();
		dropDownMenuItem.setText(getString(R.string.action_help));
		dropDownMenuItem.setId(MainActivity.DD_MENU_HELP);
		dropDownMenuList.add(dropDownMenuItem);		
		
		// Only standard folders get the sort entry with id 2.
		if (menuType == MENU_TYPE_STANDARD) {
			dropDownMenuItem = new DropDownMenuItem();
			dropDownMenuItem.setText(getString(R.string.action_sort_bookmark));
			dropDownMenuItem.setId(MainActivity.DD_MENU_SORT_BOOKMARK);
			dropDownMenuList.add(dropDownMenuItem);
			
			if (sortArea != null) {
				sortArea.setVisibility(View.VISIBLE);
			}
		} else {
			if (sortArea != null) {
				sortArea.setVisibility(View.VISIBLE);
			}			
		}
			
		if (onChangeDropDownMenuListener != null) {
			onChangeDropDownMenuListener.onChangeDropDownMenu(dropDownMenuList);
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled ids still fall through to super, which returns the method's result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_new_bookmark:
			createBookmark(folder, null, null);
			break;
		case R.id.action_multi_regist_bookmark:
			createMultiBookmark();
			break;
        case R.id.action_move_bookmark:
			moveBookmarks();
			break;
		case R.id.action_delete_bookmark:
			deleteBookmarks();
			break;
		case R.id.action_search_bookmark:
			// The search button toggles the search bar. Hiding it also clears the text, and the
			// TextWatcher then refilters to the full list.
			if (searchArea.getVisibility() == View.GONE) {
				searchArea.setVisibility(View.VISIBLE);
				textSearchWords.requestFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(textSearchWords, InputMethodManager.SHOW_IMPLICIT);
			} else {
				textSearchWords.setText("");
				searchArea.setVisibility(View.GONE);
			}
			break;
		}
		return super.onOptionsItemSelected(item);			
	}
	
	/**
	 * Shows the sort dialog for the current folder and reads its choice only when it is dismissed,
	 * in sortBookmarksResult.
	 */
	public void sortBookmarks() {
		final SortBookmarkDialog sortBookmarkDialog = new SortBookmarkDialog(getActivity(), folder);
		sortBookmarkDialog.show(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				sortBookmarksResult(sortBookmarkDialog);
			}
		});		
	}
	
	/**
	 * The sort kind is applied here. For example, 3 is stored on the folder, the list is reloaded
	 * and sorted by title, and the header shows the title label with the descending arrow. Manual
	 * order (8) opens SortBookmarkActivity instead, and its result is stored in onActivityResult.
	 */
	private void sortBookmarksResult(SortBookmarkDialog sortBookmarkDialog) {
		int newSort = sortBookmarkDialog.getResult();
		// -200: the dialog was cancelled
		if (newSort == SortBookmarkDialog.RESULT_CANCEL) {
			return;
		}
	
		if (folder != null) {
			// 8: manual order
			if (newSort == DbAdapter.SORT_KIND_SEQ) {
				Intent intent = new Intent(getActivity(), SortBookmarkActivity.class);
				// SortBookmarkActivity receives the folder through the static application field,
				// not through intent extras.
				BookmarkAppApplication.setFolder(folder);
				startActivityForResult(intent, REQUEST_SORT_BOOKMARK);	
			} else {
				folder.setSortKindBookmark(newSort);
				
				DbAdapter db = new DbAdapter(getActivity());
				db.open();
				db.updateFolderSortKindBookmark(folder);
				db.close();
				
				updateList(true);
				adapter.notifyDataSetChanged();
				// Jumps back to the top because the new order makes the old scroll position
				// meaningless.
				listBookmarks.setSelectionFromTop(0, 0);				
				textSort.setText(getSortName(folder.getSortKindBookmark()));
				imageSortDire.setImageResource(getSortDire(folder.getSortKindBookmark()));
			}
		}		
	}

	/**
	 * With nothing checked, a dialog explains why nothing happens. Otherwise the checked bookmarks
	 * and folder are placed in static application state for DeleteBookmarksActivity.
	 */
	private void deleteBookmarks() {		
		List<Bookmark> selectedBookmarks = checkBookmarkSelection();		
		if (selectedBookmarks == null) {
			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.action_delete_bookmark))
			.setMessage(getString(R.string.msg_no_delete_bookmarks))
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		} else {
			BookmarkAppApplication.setSelectedBookmarks(selectedBookmarks);
			BookmarkAppApplication.setFolder(folder);
			
			Intent intent = new Intent(getActivity(), DeleteBookmarksActivity.class);
			startActivityForResult(intent, REQUEST_DELETE_BOOKMARKS);
		}
	}
	
	/**
	 * Collects checked bookmarks from the adapter, so only rows passing the current search filter
	 * count. It returns null, not an empty list, when none are checked; callers test for null.
	 */
	private List<Bookmark> checkBookmarkSelection() {
		List<Bookmark> selectedBookmarks = new ArrayList<Bookmark>();
		Bookmark bookmark = null;
		for (int i=0; i<adapter.getCount(); i++) {
			bookmark = adapter.getItem(i);
			if (bookmark.isChecked()) {
				selectedBookmarks.add(adapter.getItem(i));
			}
		}
		if (selectedBookmarks.size() == 0) {
			selectedBookmarks = null;
		}		
		return selectedBookmarks;		
	}
	
	/**
	 * Copies the checked rows (reached from the browser-derived folders' menu) through
	 * CreateMultiBookmarkActivity; the selection travels through BookmarkAppApplication.
	 */
	private void createMultiBookmark() {
		List<Bookmark> selectedBookmarks = checkBookmarkSelection();		
		if (selectedBookmarks == null) {
			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.action_multi_regist_bookmark))
			.setMessage(getString(R.string.msg_no_bookmarks))
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		} else {
			BookmarkAppApplication.setSelectedBookmarks(selectedBookmarks);
			
			Intent intent = new Intent(getActivity(), CreateMultiBookmarkActivity.class);
			startActivityForResult(intent, REQUEST_CREATE_MULTI_BOOKMARK);		
		}		
	}
	
	/**
	 * Public so the host can start a bulk move; with no checked rows only an explanatory dialog
	 * appears.
	 */
	public void moveBookmarks() {
		List<Bookmark> selectedBookmarks = checkBookmarkSelection();		
		if (selectedBookmarks == null) {
			new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.action_move_bookmark))
			.setMessage(getString(R.string.msg_no_move_bookmarks))
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		} else {
			BookmarkAppApplication.setSelectedBookmarks(selectedBookmarks);
			
			Intent intent = new Intent(getActivity(), MoveBookmarkActivity.class);
			startActivityForResult(intent, REQUEST_MOVE_BOOKMARK);		
		}		
	}

	/**
	 * Opens the create screen prefilled with the long-pressed row's title, URL and favicon, and
	 * targets the kind 6 folder.
	 */
	private void createBookmark(Bookmark sample) {
		Intent intent = new Intent(getActivity(), CreateBookmarkActivity.class);
		
		DbAdapter db = new DbAdapter(getActivity());
		db.open();
		Folder destFolder = db.selectFolderByKind(DbAdapter.KIND_UNFILED);
		db.close();
		
		intent.putExtra("FOLDER_SELECTED", "FOLDER_SELECTED");
		intent.putExtra("FOLDER_KIND", destFolder.getKind());
		intent.putExtra("FOLDER_ID", destFolder.getId());
		intent.putExtra("FOLDER_NAME", destFolder.getFolderName());
		intent.putExtra("BOOKMARK_TITLE", sample.getTitle());
		intent.putExtra("BOOKMARK_URL", sample.getUrl());			
		intent.putExtra("BOOKMARK_FAV_ICON", sample.getFavIcon());			
		// Mode 1 tells CreateBookmarkActivity to create a new bookmark; updateBookmark uses mode 2
		// for editing.
		BookmarkAppApplication.setBookmarkMode(BookmarkAppApplication.MODE_CREATE);
		startActivityForResult(intent, REQUEST_CREATE_BOOKMARK);
	}		
	
	/**
	 * A null dest means the kind 6 folder. If that folder does not exist yet, setupInitFolder
	 * creates the initial folders and the lookup is repeated. Title and URL may be null and are
	 * passed through as they are.
	 */
	private void createBookmark(Folder dest, String title, String url) {
		
		Intent intent = new Intent(getActivity(), CreateBookmarkActivity.class);
		
		if (dest == null) {
			DbAdapter db = new DbAdapter(getActivity());
			db.open();
			dest = db.selectFolderByKind(DbAdapter.KIND_UNFILED);
			db.close();
			
			if (dest == null) {
				setupInitFolder();
				db.open();
				dest = db.selectFolderByKind(DbAdapter.KIND_UNFILED);
				db.close();				
			}
		}
		intent.putExtra("FOLDER_SELECTED", "FOLDER_SELECTED");
		intent.putExtra("FOLDER_KIND", dest.getKind());
		intent.putExtra("FOLDER_ID", dest.getId());
		intent.putExtra("FOLDER_NAME", dest.getFolderName());
		intent.putExtra("BOOKMARK_TITLE", title);
		intent.putExtra("BOOKMARK_URL", url);			
		BookmarkAppApplication.setBookmarkMode(BookmarkAppApplication.MODE_CREATE);
		startActivityForResult(intent, REQUEST_CREATE_BOOKMARK);		
	}
	
	/**
	 * Checks for each initial folder by kind and inserts the kind 6, 7 and (SDK 15 and up) kind 5
	 * folders when they are missing. All of them share one timestamp, parent, level 0 and
	 * sequence.
	 */
	private void setupInitFolder() {
		long now = Calendar.getInstance().getTimeInMillis();
		
		Folder folderTarget;
		DbAdapter db = new DbAdapter(getActivity());
		
		db.open();
		
		Folder defaultFolder = db.selectFolderByKind(DbAdapter.KIND_DEFAULT);
		if (defaultFolder == null) {
			folderTarget = new Folder();
			folderTarget.setKind(DbAdapter.KIND_DEFAULT);
			folderTarget.setParent(DbAdapter.PARENT_NOTHING);
			folderTarget.setLevel(0L);
			folderTarget.setSeq(9999L);
			folderTarget.setFolderName(getString(R.string.default_folder_name));
			folderTarget.setColor(Color.LTGRAY);
			folderTarget.setIsOpen(DbAdapter.ISOPEN_CLOSE);
			folderTarget.setChildFolderCount(0);
			folderTarget.setChildBookmarkCount(0);
			folderTarget.setCreated(now);
			folderTarget.setUpdated(now);
			folderTarget.setSortKindBookmark(DbAdapter.SORT_KIND_CREATE_DATE_REV);
		}
		
		Folder history = db.selectFolderByKind(DbAdapter.KIND_HISTORY);
		if (history == null) {
			folderTarget = new Folder();
			folderTarget.setKind(DbAdapter.KIND_HISTORY);
			folderTarget.setParent(DbAdapter.PARENT_NOTHING);
			folderTarget.setLevel(0L);
			folderTarget.setSeq(9999L);
			folderTarget.setFolderName(getString(R.string.history_name));
			folderTarget.setColor(Color.LTGRAY);
			folderTarget.setIsOpen(DbAdapter.ISOPEN_CLOSE);
			folderTarget.setChildFolderCount(0);
			folderTarget.setChildBookmarkCount(0);
			folderTarget.setCreated(now);
			folderTarget.setUpdated(now);
			folderTarget.setSortKindBookmark(DbAdapter.SORT_KIND_CREATE_DATE_REV);				
		}		
		
		Folder unfiled = db.selectFolderByKind(DbAdapter.KIND_UNFILED);
		if (unfiled == null) {
			folderTarget = new Folder();
			folderTarget.setKind(DbAdapter.KIND_UNFILED);
			folderTarget.setParent(DbAdapter.PARENT_NOTHING);
			folderTarget.setLevel(0L);
			folderTarget.setSeq(9999L);
			folderTarget.setFolderName(getString(R.string.unfiled_folder_name));
			folderTarget.setColor(Color.LTGRAY);
			folderTarget.setIsOpen(DbAdapter.ISOPEN_CLOSE);
			folderTarget.setChildFolderCount(0);
			folderTarget.setChildBookmarkCount(0);
			folderTarget.setCreated(now);
			folderTarget.setUpdated(now);
			
			db.insertFolder(folderTarget);
		}

		Folder frequently = db.selectFolderByKind(DbAdapter.KIND_FREQUENTLY);
		if (frequently == null) {
			folderTarget = new Folder();
			folderTarget.setKind(DbAdapter.KIND_FREQUENTLY);
			folderTarget.setParent(DbAdapter.PARENT_NOTHING);
			folderTarget.setLevel(0L);
			folderTarget.setSeq(9999L);
			folderTarget.setFolderName(getString(R.string.frequently_folder_name));
			folderTarget.setColor(Color.LTGRAY);
			folderTarget.setIsOpen(DbAdapter.ISOPEN_CLOSE);
			folderTarget.setChildFolderCount(0);
			folderTarget.setChildBookmarkCount(0);
			folderTarget.setCreated(now);
			folderTarget.setUpdated(now);
			// Sort kind 6 maps to the visit-count label and the descending arrow in getSortName
			// and getSortDire.
			folderTarget.setSortKindBookmark(DbAdapter.SORT_KIND_VISITNUM);			
			db.insertFolder(folderTarget);
		}	

		// The kind 5 folder is only created on SDK 15 and up, the same test showBookmarks uses for
		// its notification bar.
		if (Build.VERSION.SDK_INT >= Const.LIMIT_SDK) {
			Folder notify = db.selectFolderByKind(DbAdapter.KIND_NOTIFY);
			if (notify == null) {
				folderTarget = new Folder();
				folderTarget.setKind(DbAdapter.KIND_NOTIFY);
				folderTarget.setParent(DbAdapter.PARENT_NOTHING);
				folderTarget.setLevel(0L);
				folderTarget.setSeq(9999L);
				folderTarget.setFolderName(getString(R.string.notify_folder_name));
				folderTarget.setColor(Color.LTGRAY);
				folderTarget.setIsOpen(DbAdapter.ISOPEN_CLOSE);
				folderTarget.setChildFolderCount(0);
				folderTarget.setChildBookmarkCount(0);
				folderTarget.setCreated(now);
				folderTarget.setUpdated(now);
				
				db.insertFolder(folderTarget);
			}				
		}
		
		db.close();
	}

	/**
	 * Opens CreateBookmarkActivity in edit mode (2). The bookmark itself goes through
	 * BookmarkAppApplication.setBookmark, and only folder data goes as extras.
	 */
	private void updateBookmark(Bookmark bookmark) {

		Intent intent = new Intent(getActivity(), CreateBookmarkActivity.class);
		
		// With no folder shown, the kind 6 folder is loaded and also stored in the field, so later
		// calls see it as the shown folder.
		if (folder == null) {
			DbAdapter db = new DbAdapter(getActivity());
			db.open();
			folder = db.selectFolderByKind(DbAdapter.KIND_UNFILED);
			db.close();
		}
		
		intent.putExtra("FOLDER_SELECTED", "FOLDER_SELECTED");
		intent.putExtra("FOLDER_KIND", folder.getKind());
		intent.putExtra("FOLDER_ID", folder.getId());
		intent.putExtra("FOLDER_NAME", folder.getFolderName());		
		BookmarkAppApplication.setBookmarkMode(BookmarkAppApplication.MODE_UPDATE);
		BookmarkAppApplication.setBookmark(bookmark);
		startActivityForResult(intent, REQUEST_UPDATE_BOOKMARK);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so nothing is reloaded after Back.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CREATE_BOOKMARK) {			
				// When the create came from another app, the created title is shown (empty when
				// none is returned) and the hosting activity is closed.
				if (fromBrowser) {
					String title = null;
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							title = bundle.getString("BOOKMARK_TITLE");
						}
					}
					if (title == null) {
						title = "";
					}
					Toast.makeText(getActivity(), getString(R.string.msg_bookmark_created, title), Toast.LENGTH_LONG).show();
					
					getActivity().finish();
				}
				updateList(true);
				if (onFolderUpdatedListener != null) {
					onFolderUpdatedListener.onFolderUpdated(folder);
				}
			} else if (requestCode == REQUEST_CREATE_MULTI_BOOKMARK) {
				if (onFolderUpdatedListener != null) {
					onFolderUpdatedListener.onFolderUpdated(folder);
				}
			} else if (requestCode == REQUEST_DELETE_BOOKMARKS) {
				updateList(true);
				if (onFolderUpdatedListener != null) {
					onFolderUpdatedListener.onFolderUpdated(folder);
				}
			} else if (requestCode == REQUEST_UPDATE_BOOKMARK) {
				updateList(true);		
				if (onFolderUpdatedListener != null) {
					onFolderUpdatedListener.onFolderUpdated(folder);
				}
			} else if (requestCode == REQUEST_SORT_BOOKMARK) {
				// Returning from manual ordering sets sort kind 8, saves it, and resets the list
				// and sort header as sortBookmarksResult does.
				folder.setSortKindBookmark(DbAdapter.SORT_KIND_SEQ);
				
				DbAdapter db = new DbAdapter(getActivity());
				db.open();
				db.updateFolderSortKindBookmark(folder);
				db.close();
				
				updateList(true);
				adapter.notifyDataSetChanged();
				listBookmarks.setSelectionFromTop(0, 0);				
				textSort.setText(getSortName(folder.getSortKindBookmark()));
				imageSortDire.setImageResource(getSortDire(folder.getSortKindBookmark()));
			} else if (requestCode == REQUEST_MOVE_BOOKMARK) {
				// False means check marks are not carried over, so rows come back unchecked after
				// a bulk move.
				updateList(false);
			} else if (requestCode == REQUEST_SELECT_FOLDER) {
				// The picked folder is read from static application state. A null result skips the
				// move, leaving longClickedBookmark untouched.
				Folder parentFolderAfterMove = BookmarkAppApplication.getFolder();
				if (parentFolderAfterMove != null) {
					moveBookmark(longClickedBookmark, parentFolderAfterMove);
					updateList(false);
				}
			}
		}
	}
	
	/**
	 * Reloads bookmarkList for the current folder kind, refreshes the search snapshot, notifies
	 * the adapter and listener, and reapplies any active search text. Kinds not listed, for
	 * example a future kind, leave the list as it was.
	 */
	private void updateList(boolean isRestoreChecked) {
		Map<Long, Boolean> checkedMap = null;
		
		// Check marks live on Bookmark objects, and the reload creates new objects. For database
		// kinds they are saved by id before and restored after. Browser kinds 8 and 9 skip this
		// because their rows carry no id set from a cursor.
		if (folder != null) {
			if (isRestoreChecked) {
				if (folder.getKind() != DbAdapter.KIND_HISTORY && folder.getKind() != DbAdapter.KIND_DEFAULT) {
					checkedMap = saveChecked();
				}
			}
		}
		
		if (folder == null || folder.getKind() == DbAdapter.KIND_DEFAULT) {
			getStandardBookmarks();
		} else if (folder.getKind() == DbAdapter.KIND_HISTORY) {
			getHistory();
		} else if (folder.getKind() == DbAdapter.KIND_FREQUENTLY) {
			getFrequentlyBookmarks();
		} else if (folder.getKind() == DbAdapter.KIND_FOLDER || folder.getKind() == DbAdapter.KIND_UNFILED || folder.getKind() == DbAdapter.KIND_NOTIFY) {
			getBookmarks();
		}
		
		if (folder != null) {
			if (isRestoreChecked) {
				if (folder.getKind() != DbAdapter.KIND_HISTORY && folder.getKind() != DbAdapter.KIND_DEFAULT) {
					restoreChecked(checkedMap);
				}
			}
		}
		// Snapshot taken before refiltering; the filter then reads the full list even though it
		// narrows bookmarkList itself.
		bookmarkListForSearch = new ArrayList<Bookmark>(bookmarkList);
		adapter.notifyDataSetChanged();
		if (onFolderUpdatedListener != null) {
			onFolderUpdatedListener.onFolderUpdated(folder);
		}
		
		// Without this, the freshly loaded full list would show while the search box still held
		// text.
		if (textSearchWords.length() > 0) {
			adapter.getFilter().filter(textSearchWords.getText());
		}		
	}
	
	/**
	 * Records the ids of checked bookmarks only, so the map holds just the selection. Duplicate
	 * ids collapse into one key.
	 */
	private Map<Long, Boolean> saveChecked() {
		Map<Long, Boolean> map = new HashMap<Long, Boolean>();
		
		for (Bookmark bookmark : bookmarkList) {
			if (bookmark.isChecked()) {
				map.put(bookmark.getId(), bookmark.isChecked());
			}
		}
		
		return map;
	}
	
	/**
	 * Marks a reloaded bookmark checked when its id was in the map. Bookmarks that vanished are
	 * ignored, and unchecked ones stay unchecked.
	 */
	private void restoreChecked(Map<Long, Boolean> checkedMap) {
		for (Bookmark bookmark : bookmarkList) {
			if (checkedMap.containsKey(bookmark.getId())) {
				bookmark.setChecked(true);
			}
		}
	}
	
	/**
	 * The bookmark's folder id is changed before recounting, so the destination's counts include
	 * it. When the folder really changed, the origin is recounted through a Folder holding only
	 * its id; updateParentFolder reads the rest from the database.
	 */
	private void moveBookmark(Bookmark bookmark, Folder parentFolderAfterMove) {
		long bookmarkFolderId = bookmark.getFolderId();
		DbAdapter db = new DbAdapter(getActivity());
		db.open();
		bookmark.setFolderId(parentFolderAfterMove.getId());
		db.updateBookmarkFolderId(bookmark);
		updateParentFolder(db, parentFolderAfterMove);
		
		if (parentFolderAfterMove.getId() != bookmarkFolderId) {
			Folder orgParentFolder = new Folder();
			
			orgParentFolder.setId(bookmarkFolderId);
			updateParentFolder(db, orgParentFolder);
		}
		
		db.close();		
	}
	
	public void onFolderViewOpened() {
	}
	
	/**
	 * Makes sure the list is shown again after the host closes its folder view.
	 */
	public void onFolderViewClosed() {
		if (listBookmarks.getVisibility() != View.VISIBLE) {
			listBookmarks.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Entry point when the user picks a folder. It loads that folder's rows without keeping check
	 * marks, updates the header, resets search and scroll, and invalidates the options menu so
	 * onPrepareOptionsMenu runs for the new kind. modeTablet, initInstalled and drawer are
	 * accepted but not read.
	 */
	public void showBookmarks(Folder folder, boolean modeTablet, boolean initInstalled, boolean drawer) {
		this.folder = folder;
		if (folder == null || folder.getKind() == DbAdapter.KIND_DEFAULT) {
			getStandardBookmarks();
		} else if (folder.getKind() == DbAdapter.KIND_HISTORY) {
			getHistory();
		} else if (folder.getKind() == DbAdapter.KIND_FREQUENTLY) {
			getFrequentlyBookmarks();
		} else if (folder.getKind() == DbAdapter.KIND_FOLDER || folder.getKind() == DbAdapter.KIND_UNFILED || folder.getKind() == DbAdapter.KIND_NOTIFY) {
			getBookmarks();
		}
		
		// Refreshed here too, or a later search would filter the previous folder's rows.
		bookmarkListForSearch = new ArrayList<Bookmark>(bookmarkList);
		
		if (folder != null) {
			textFolderColor.setBackgroundColor(folder.getColor());
			textFolderName.setText(folder.getFolderName());
			textSort.setText(getSortName(folder.getSortKindBookmark()));
			imageSortDire.setImageResource(getSortDire(folder.getSortKindBookmark()));
		}
		
		// The notification bar is hidden by default and shown only for a kind 5 folder on SDK 15
		// and up.
		notifyMngArea.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Const.LIMIT_SDK) {
			if (folder != null) {
				if (folder.getKind() == DbAdapter.KIND_NOTIFY) {
					notifyMngArea.setVisibility(View.VISIBLE);
				}
			}			
		}
		
		adapter.notifyDataSetChanged();
		getActivity().supportInvalidateOptionsMenu();
		listBookmarks.setSelectionFromTop(0, 0);
		
		// Clearing the text triggers the TextWatcher, which resets the filter to the new full
		// list.
		textSearchWords.setText("");
		searchArea.setVisibility(View.GONE);
	}
	
	/**
	 * Maps a sort kind to its label; each pair shares a label and differs only in direction. For
	 * example, 4 and 5 both show the rank label. Unknown kinds give an empty label.
	 */
	private String getSortName(int sortKind) {
		String name = "";
		switch (sortKind) {
		case DbAdapter.SORT_KIND_CREATE_DATE:
		case DbAdapter.SORT_KIND_CREATE_DATE_REV:
			name = getString(R.string.name_sort_bookmark_date);
			break;
		case DbAdapter.SORT_KIND_TITLE:
		case DbAdapter.SORT_KIND_TITLE_REV:
			name = getString(R.string.name_sort_bookmark_title);
			break;
		case DbAdapter.SORT_KIND_RANK:
		case DbAdapter.SORT_KIND_RANK_REV:	
			name = getString(R.string.name_sort_bookmark_rank);
			break;
		case DbAdapter.SORT_KIND_VISITNUM:
		case DbAdapter.SORT_KIND_VISITNUM_REV:
			name = getString(R.string.name_sort_bookmark_visitnum);
			break;
		case DbAdapter.SORT_KIND_SEQ:
			name = getString(R.string.name_sort_bookmark_seq);
			break;
		}
		return name;
	}
	
	/**
	 * Arrow for the sort kind: 0, 2, 5, 7 and 8 are ascending and 1, 3, 4 and 6 descending. For
	 * example, 1 pairs the date label with the descending arrow. Unknown kinds fall back to
	 * ascending.
	 */
	private int getSortDire(int sortKind) {
		int id = R.drawable.sort_dire_asc;
		switch (sortKind) {
		case DbAdapter.SORT_KIND_CREATE_DATE:
		case DbAdapter.SORT_KIND_TITLE:
		case DbAdapter.SORT_KIND_RANK_REV:
		case DbAdapter.SORT_KIND_VISITNUM_REV:
		case DbAdapter.SORT_KIND_SEQ:
			id = R.drawable.sort_dire_asc;
			break;
		case DbAdapter.SORT_KIND_CREATE_DATE_REV:
		case DbAdapter.SORT_KIND_TITLE_REV:
		case DbAdapter.SORT_KIND_RANK:
		case DbAdapter.SORT_KIND_VISITNUM:
			id = R.drawable.sort_dire_desc;
			break;
		}
		
		return id;
	}
	
	/**
	 * Reads the shown folder's rows from DbAdapter. It needs a non-null folder because
	 * folder.getId() is called before the null check further down. Each row gets the launcher icon
	 * of its stored package and class when Util finds that app.
	 */
	private void getBookmarks() {
		bookmarkList.clear();
		
		DbAdapter db = new DbAdapter(getActivity());
		db.open();
		Cursor c = db.selectBookmarks(folder.getId());
		// The loop is bounded by getCount, so an empty cursor never calls getBookmarkFromCursor.
		c.moveToFirst();	
		Bookmark bookmark = null;
		for (int i=0; i<c.getCount(); i++) {
			bookmark = DbAdapter.getBookmarkFromCursor(c);
			
			AppInfo appInfo = Util.getAppInfo(getActivity(), bookmark.getPackageName(), bookmark.getClassName());
			if (appInfo != null) {
				bookmark.setAppIcon(appInfo.getIcon());
			}			
			
			bookmarkList.add(bookmark);
			
			c.moveToNext();
		}				
		c.close();
		db.close();	
		
		// Sorting is done in memory with the folder's sort kind, not by the query.
		if (folder != null) {
			BookmarkComparator bookmarkComparator = new BookmarkComparator();
			bookmarkComparator.setSortKind(folder.getSortKindBookmark());
			Collections.sort(bookmarkList, bookmarkComparator);
		}		
	}
	
	/**
	 * Takes at most the first ten rows the frequent-bookmarks query returns, then re-sorts them
	 * with the folder's own sort kind. For example, with 25 rows it stops after i reaches 9; with
	 * 3 rows moveToNext fails after the third.
	 */
	private void getFrequentlyBookmarks() {
		bookmarkList.clear();
		
		DbAdapter db = new DbAdapter(getActivity());
		db.open();
		Cursor c = db.selectFrequentlyBookmarks();
		Bookmark bookmark = null;
		if (c.moveToFirst()) {
			for (int i=0; ; i++) {
				bookmark = DbAdapter.getBookmarkFromCursor(c);
				
				AppInfo appInfo = Util.getAppInfo(getActivity(), bookmark.getPackageName(), bookmark.getClassName());
				if (appInfo != null) {
					bookmark.setAppIcon(appInfo.getIcon());
				}			
				
				bookmarkList.add(bookmark);			
				
				// at most 10 bookmarks are listed
				if (i >= 9) {
					break;
				}
				
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		c.close();
		db.close();	
		
		if (folder != null) {
			BookmarkComparator bookmarkComparator = new BookmarkComparator();
			bookmarkComparator.setSortKind(folder.getSortKindBookmark());
			Collections.sort(bookmarkList, bookmarkComparator);
		}		
	}	
	
	/**
	 * Lists the system browser's bookmarks (rows with bookmark = 1) from the legacy Browser
	 * provider. Rows lacking a title or URL are dropped. Any exception, for example a missing
	 * provider or permission, leaves the list empty or partly filled instead of failing.
	 */
	private void getStandardBookmarks() {
		bookmarkList.clear();
		
        try {
    		ContentResolver contentResolver = getActivity().getContentResolver();
    		Cursor c = contentResolver.query(Browser.BOOKMARKS_URI,
    				new String[] {
    					Browser.BookmarkColumns.URL,
    					Browser.BookmarkColumns.TITLE,
    					Browser.BookmarkColumns.FAVICON,
    					Browser.BookmarkColumns.DATE,
    				},
    				"bookmark = 1 ",
    			null,
    			null);
    		
    		if (c.moveToFirst()) { 
	    		Bookmark bookmark = null;
	    		do {
	    			// Only URL, title, favicon and date are set, so these rows have no id, folder,
	    			// app, visit or rank data.
	    			bookmark = new Bookmark();
	    			
	    			bookmark.setUrl(c.getString(c.getColumnIndex(Browser.BookmarkColumns.URL)));
	    			bookmark.setTitle(c.getString(c.getColumnIndex(Browser.BookmarkColumns.TITLE)));
	    			bookmark.setFavIcon(c.getBlob(c.getColumnIndex(Browser.BookmarkColumns.FAVICON)));
	    			bookmark.setCreated(c.getLong(c.getColumnIndex(Browser.BookmarkColumns.DATE)));
	    			
	    			if ((bookmark.getTitle() != null) && (bookmark.getUrl() != null)) {
	    				bookmarkList.add(bookmark);
	    			}
	    		} while (c.moveToNext());
    		}
    		
    		c.close();
    		
			if (folder != null) {
				BookmarkComparator bookmarkComparator = new BookmarkComparator();
				bookmarkComparator.setSortKind(folder.getSortKindBookmark());
				Collections.sort(bookmarkList, bookmarkComparator);
			}
    		
        } catch (Exception e) {
            	
        }		
	}
	
	/**
	 * Same as getStandardBookmarks but for browser history rows (bookmark = 0), with the same
	 * title and URL filter and the same error handling.
	 */
	private void getHistory() {
		bookmarkList.clear();
		
        try {
    		ContentResolver contentResolver = getActivity().getContentResolver();
    		Cursor c = contentResolver.query(Browser.BOOKMARKS_URI,
    				new String[] {
    					Browser.BookmarkColumns.URL,
    					Browser.BookmarkColumns.TITLE,
    					Browser.BookmarkColumns.FAVICON,
    					Browser.BookmarkColumns.DATE,
    				},
    				"bookmark = 0 ",
    			null,
    			null);
    		if (c.moveToFirst()) {
	    		Bookmark bookmark = null;
	    		do {
	    			bookmark = new Bookmark();
	    			
	    			bookmark.setUrl(c.getString(c.getColumnIndex(Browser.BookmarkColumns.URL)));
	    			bookmark.setTitle(c.getString(c.getColumnIndex(Browser.BookmarkColumns.TITLE)));
	    			bookmark.setFavIcon(c.getBlob(c.getColumnIndex(Browser.BookmarkColumns.FAVICON)));
	    			bookmark.setCreated(c.getLong(c.getColumnIndex(Browser.BookmarkColumns.DATE)));
	    			
	    			if ((bookmark.getTitle() != null) && (bookmark.getUrl() != null)) {
	    				bookmarkList.add(bookmark);
	    			}
	    		} while (c.moveToNext());
    		}
    		
    		c.close();
    		
			if (folder != null) {
				BookmarkComparator bookmarkComparator = new BookmarkComparator();
				bookmarkComparator.setSortKind(folder.getSortKindBookmark());
				Collections.sort(bookmarkList, bookmarkComparator);
			}
    		
        } catch (Exception e) {
        }		
	}	
	
	/**
	 * Opens the URL in the specific app stored on the bookmark by giving the intent an explicit
	 * component. It applies the same http prefix rule as a row tap, and shows a toast when that
	 * component cannot be started.
	 */
	private void startBrowserApp(Bookmark bookmark) {
		Uri uri = Uri.parse(bookmark.getUrl());
		Intent intent = null;
		if(uri.getScheme() == null){
			uri = Uri.parse("http://" + bookmark.getUrl());
			intent = new Intent(Intent.ACTION_VIEW, uri);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		ComponentName componentName = new ComponentName(
				bookmark.getPackageName(),
				bookmark.getClassName());
		intent.setComponent(componentName);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), R.string.msg_no_browser, Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Row adapter over bookmarkList. Its custom filter replaces ArrayAdapter's own filter and
	 * rebuilds the adapter's contents from bookmarkListForSearch.
	 */
	private class BookmarkAdapter extends ArrayAdapter<Bookmark> {
		
        private LayoutInflater inflater;
        private int layoutId;
        private Filter filter;		
		
        public BookmarkAdapter(Context context, int layoutId, List<Bookmark> list) {
        	// Resource id 0 is passed because getView inflates layoutId itself and never uses
        	// ArrayAdapter's default view.
        	super(context, 0, list);
        	
        	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	this.layoutId = layoutId;
        }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every view in the row is set again below, including
			// visibility and listeners, to avoid showing a previous row's state.
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(layoutId, null);
			}
			
			final Bookmark bookmark = getItem(position);
			
			ImageView favicon = (ImageView)convertView.findViewById(R.id.favicon);
			if (bookmark.getFavIcon() != null) {
				// The favicon bytes are decoded on every bind; a null blob shows the default icon.
				favicon.setImageBitmap(BitmapFactory.decodeByteArray(bookmark.getFavIcon(), 0, bookmark.getFavIcon().length));
			} else {
				favicon.setImageResource(R.drawable.no_favicon);
			}				
			
			TextView title = (TextView)convertView.findViewById(R.id.textTitle);
			if (bookmark.getTitle() != null) {
				title.setText(bookmark.getTitle());
			} else {
				title.setText("");
			}
			
			TextView url = (TextView)convertView.findViewById(R.id.textUrl);
			if (bookmark.getUrl() != null) {
				url.setText(bookmark.getUrl());
			} else {
				url.setText("");
			}

			View iconArea = convertView.findViewById(R.id.iconArea);	
			// The app shortcut shows only for database folders whose bookmark stores an app class.
			// Tapping it opens that app, counts a visit and reloads the list.
			if (folder != null) {
				if (folder.getKind() == DbAdapter.KIND_HISTORY || folder.getKind() == DbAdapter.KIND_DEFAULT) {
					iconArea.setVisibility(View.GONE);
				} else {
					if (bookmark.getClassName() == null) {
						iconArea.setVisibility(View.GONE);
					} else {
						iconArea.setVisibility(View.VISIBLE);
						iconArea.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startBrowserApp(bookmark);
								
								updateBookmarkVisit(bookmark);
								updateList(true);
							}
						}); 
						ImageView appIcon = (ImageView)convertView.findViewById(R.id.appIcon);
						appIcon.setImageDrawable(bookmark.getAppIcon());
					}
				}
			} else {
				iconArea.setVisibility(View.GONE);
			}
			
			final CheckBox checkBox1 = (CheckBox)convertView.findViewById(R.id.checkBox1);
			checkBox1.setVisibility(View.VISIBLE);
			// The listener is attached before setChecked. A recycled checkbox's old listener would
			// otherwise write this row's state into the previous bookmark.
			checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					bookmark.setChecked(isChecked);
				}
			});
			checkBox1.setChecked(bookmark.isChecked());
			
			// Tapping the left area toggles the checkbox, which updates the bookmark through the
			// listener above.
			View leftArea = convertView.findViewById(R.id.leftArea);
			leftArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBox1.setChecked(!checkBox1.isChecked());
				}
			});
			
			// Visit count and rating appear only for database-backed kinds 0, 6, 5 and 7; each
			// part also depends on its display preference.
			View otherInfo = convertView.findViewById(R.id.otherInfo);
			if (folder == null) {
				otherInfo.setVisibility(View.GONE);
			} else {
				if (folder.getKind() == DbAdapter.KIND_FOLDER || folder.getKind() == DbAdapter.KIND_UNFILED || folder.getKind() == DbAdapter.KIND_NOTIFY || folder.getKind() == DbAdapter.KIND_FREQUENTLY) {
					otherInfo.setVisibility(View.VISIBLE);
					
					TextView textVisit = (TextView)convertView.findViewById(R.id.textVisit);
					textVisit.setText(getString(R.string.msg_visited, bookmark.getVisitNum()));
					if (displayVisitnum) {
						textVisit.setVisibility(View.VISIBLE);
					} else {
						textVisit.setVisibility(View.GONE);
					}
					
					
					RatingBar ratingBar1 = (RatingBar)convertView.findViewById(R.id.ratingBar1);
					ratingBar1.setRating(bookmark.getRank());
					if (displayRank) {
						ratingBar1.setVisibility(View.VISIBLE);
					} else {
						ratingBar1.setVisibility(View.GONE);
					}
				} else {
					otherInfo.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			// Created lazily once and reused, so every search goes through the same ModelFilter.
			if (filter == null){
				filter = new ModelFilter();
			}
			return filter;
		}		
		
		private class ModelFilter extends Filter {	
			
			/**
			 * Runs off the UI thread, as Filter does. Input is lower-cased, ideographic spaces
			 * become spaces, and the text is split on single spaces. A row is kept only when every
			 * word appears in its title or URL. For example, "news sport" keeps a row titled with
			 * "news" whose URL has "sport". Empty input returns the whole snapshot.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				String words = constraint.toString().toLowerCase(Locale.ENGLISH);
				FilterResults result = new FilterResults();
				if (words != null && words.length() > 0) {
					// ideographic spaces also separate search words
					words = words.replaceAll("\u3000", " ");
					String[] word =  words.split(" ");
					
					ArrayList<Bookmark> filteredItems = new ArrayList<Bookmark>();
					int l = bookmarkListForSearch.size();
					for(int i =0; i< l;i++){
						Bookmark m = bookmarkListForSearch.get(i);
						boolean match = true;
						// Consecutive spaces produce empty words, and an empty word is contained
						// in every string, so it never excludes a row.
						for (int j=0; j<word.length; j++) {
							if (!(m.getTitle().toLowerCase(Locale.ENGLISH).contains(word[j]) || m.getUrl().toLowerCase(Locale.ENGLISH).contains(word[j]))) {
								match = false;
								break;
							}
						}
						if (match) {
							filteredItems.add(m);
						}
					}
					result.count = filteredItems.size();
					result.values = filteredItems;				
				} else {
					synchronized (this) {
						result.values = bookmarkListForSearch;
						result.count = bookmarkListForSearch.size();
					}
				}
				return result;
			}		
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null) {
					List<Bookmark> filteredBookmarks = (List<Bookmark>)results.values;
				
					BookmarkAdapter.this.notifyDataSetChanged();
					BookmarkAdapter.this.clear();
					if (filteredBookmarks != null) {
						for(Bookmark bookmark : filteredBookmarks) {
							BookmarkAdapter.this.add(bookmark);
						}
						BookmarkAdapter.this.notifyDataSetInvalidated();
					}
				}
			}
		}
		
	}

	/**
	 * Handles clicks on the notification buttons, the sort header and the search clear button. The
	 * buttons are told apart by identity.
	 */
	@Override
	public void onClick(View v) {
		if (v == buttonShowNotify) {
			// Showing saves both preference keys as true and posts notice 2; hiding saves only the
			// notify key as false and posts notice 1.
			putPrefNotificationBookmark(true);
			
			AppNotification.putNotice(getActivity().getApplicationContext(), AppNotification.MODE_SHOW_BOOKMARK);			
			
			Toast.makeText(getActivity(), getString(R.string.msg_bookmark_on_notify), Toast.LENGTH_LONG).show();
		} else if (v == buttonHideNotify) {
			putPrefNotificationBookmark(false);
			
			AppNotification.putNotice(getActivity().getApplicationContext(), AppNotification.MODE_STANDARD);
			
			Toast.makeText(getActivity(), getString(R.string.msg_clear_bookmark_on_notify), Toast.LENGTH_LONG).show();
		} else if (v == sortArea) {
			sortBookmarks();
		} else if (v == buttonSearceClear) {
			textSearchWords.setText("");
		}
	}
	
	/**
	 * Turning on also sets the status bar launch key; turning off clears only the bookmark notify
	 * key and leaves the launch key as it was. commit writes synchronously.
	 */
	private void putPrefNotificationBookmark(boolean isDisplay) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor prefEditor = pref.edit();
		if (isDisplay) {
			prefEditor.putBoolean(getString(R.string.key_statusbar_launch), isDisplay);
			prefEditor.putBoolean(getString(R.string.key_bookmark_on_notify), isDisplay);
		} else {
			prefEditor.putBoolean(getString(R.string.key_bookmark_on_notify), isDisplay);
		}
		prefEditor.commit();		
	}
	
	/**
	 * Public reload for the host; it keeps the current check marks.
	 */
	public void refreshBookmark() {
		updateList(true);
	}
	
	/**
	 * Starts a create for a page shared from another app. Null title or URL become empty strings,
	 * and the kind 6 folder is the target. fromBrowser makes the success handler close the
	 * activity.
	 */
	public void createBookmarkByOtherApp(CharSequence title, CharSequence url) {
		fromBrowser = true;
		String sTitle;
		if (title == null) {
			sTitle = "";
		} else {
			sTitle = title.toString(); 
		}
		String sUrl;
		if (url == null) {
			sUrl = "";
		} else {
			sUrl = url.toString(); 
		}
		
		createBookmark(null, sTitle, sUrl);
	}
}
