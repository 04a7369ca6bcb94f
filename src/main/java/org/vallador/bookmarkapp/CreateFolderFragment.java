/*
 * Shows a form that either creates a new folder or edits an existing one, choosing between the two
 * by the folder mode read from BookmarkAppApplication when the view is built. The same application
 * object supplies the starting parent and the folder being edited. It also receives the saved
 * folder through setCreatedFolder before the activity finishes with RESULT_OK. A grid of twelve
 * colour swatches keeps one selection, tracked by selectedColor and selectedTextColor and shown by
 * darkening the swatch's parent view. Pressing OK checks the name and, when editing, rejects a
 * parent that is the folder itself or one of its descendants; it then writes through DbAdapter and
 * recounts the affected parent folders.
 */
package org.vallador.bookmarkapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CreateFolderFragment extends Fragment implements OnClickListener{
	/**
	 * Request code that onActivityResult matches to recognise the result of the parent-folder
	 * picker.
	 */
	private static final int REQUEST_SELECT_FOLDER = 500;

	/**
	 * Compared only against BookmarkAppApplication.MODE_UPDATE; any other value is handled as
	 * create mode everywhere in this class.
	 */
	private int folderMode;
	
	private Button buttonOk;
	private Button buttonCancel;
	private Button buttonSelectFolder;
	
	private EditText textFolderName;
	private TextView textParentFolderName;
	private TextView textColorBlue;
	private TextView textColorRed;
	private TextView textColorGreen;
	private TextView textColorYellow;
	private TextView textColorPink;
	private TextView textColorCyan;
	private TextView textColorOrange;
	private TextView textColorPurple;
	private TextView textColorDarkblue;
	private TextView textColorDarkred;
	private TextView textColorOlive;
	private TextView textColorBlack;
	/**
	 * Swatches in display order, used to reset highlights and attach click listeners, while
	 * colorMap supplies each swatch's colour value.
	 */
	private List<TextView> listColor = new ArrayList<TextView>();

	/**
	 * Colour value of the highlighted swatch, stored into the folder on save; selectedTextColor
	 * holds the swatch itself so its highlight can be cleared when another one is tapped.
	 */
	private int selectedColor;
	private TextView selectedTextColor;
	
	/**
	 * Read only in update mode, where viewInit, updateFolder and checkParentFolder all dereference
	 * it.
	 */
	private Folder updateFolder;
	
	/**
	 * Null means the folder sits at the top level; onActivityResult maps both a null pick and
	 * PARENT_NOTHING to null.
	 */
	private Folder parentFolder = null;
	/**
	 * Parent at the time the screen opened, kept so updateFolder can recount the old parent after
	 * a move.
	 */
	private Folder orgParentFolder = null;

	/**
	 * Maps each swatch to its resolved colour int; getColorView searches it in reverse to turn a
	 * stored colour back into a swatch.
	 */
	private Map<TextView, Integer> colorMap = new HashMap<TextView, Integer>();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The mode has to be read before viewInit, which branches on it for button visibility and
    	// the starting field values.
    	folderMode = BookmarkAppApplication.getFolderMode();
    	if (folderMode == BookmarkAppApplication.MODE_UPDATE) {
    		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.title_update_folder));	
    	} else {
    		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.title_create_folder));
    	}
    	
   		// Both fields start as the same reference; only parentFolder is replaced later, by
   		// onActivityResult.
   		orgParentFolder = BookmarkAppApplication.getFolder();	  		
   		parentFolder = BookmarkAppApplication.getFolder();
   		updateFolder = BookmarkAppApplication.getUpdateFolder();
    	
    	View view = inflater.inflate(R.layout.fragment_create_folder, null);
    	
    	viewInit(view);  
    	
    	return view;
    }
    	
    private void viewInit(View view) {
    	
    	buttonOk = (Button) view.findViewById(R.id.buttonOk);
    	buttonOk.setOnClickListener(this);
    	buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
    	buttonCancel.setOnClickListener(this);
    	buttonSelectFolder = (Button) view.findViewById(R.id.buttonSelectFolder);
    	buttonSelectFolder.setOnClickListener(this);
    	if (folderMode == BookmarkAppApplication.MODE_UPDATE) {
        	// Only items of kind KIND_FOLDER can be given another parent; for other kinds the
        	// picker button is hidden, so parentFolder keeps its starting value.
        	if (updateFolder.getKind() != DbAdapter.KIND_FOLDER) {
        		buttonSelectFolder.setVisibility(View.GONE);
        	} else {
        		buttonSelectFolder.setVisibility(View.VISIBLE);
        	}

    	} else {
    		buttonSelectFolder.setVisibility(View.VISIBLE);
    	}
    	
    	textFolderName = (EditText) view.findViewById(R.id.textFolderName);
    	textParentFolderName = (TextView) view.findViewById(R.id.textParentFolderName);
    	if (parentFolder != null) {
    		textParentFolderName.setText(parentFolder.getFolderName());  
    	} else {
    		textParentFolderName.setText(R.string.title_parent_folder_nothing);
    	}   

    	textColorBlue = (TextView) view.findViewById(R.id.textColorBlue);
    	textColorRed = (TextView) view.findViewById(R.id.textColorRed);
    	textColorGreen = (TextView) view.findViewById(R.id.textColorGreen);
    	textColorYellow = (TextView) view.findViewById(R.id.textColorYellow);
    	textColorPink = (TextView) view.findViewById(R.id.textColorPink);
    	textColorCyan = (TextView) view.findViewById(R.id.textColorCyan);
    	textColorOrange = (TextView) view.findViewById(R.id.textColorOrange);
    	textColorPurple = (TextView) view.findViewById(R.id.textColorPurple);
    	textColorDarkblue = (TextView) view.findViewById(R.id.textColorDarkblue);
    	textColorDarkred = (TextView) view.findViewById(R.id.textColorDarkred);    	
    	textColorOlive = (TextView) view.findViewById(R.id.textColorOlive);
    	textColorBlack = (TextView) view.findViewById(R.id.textColorBlack);    	
    	
    	listColor.add(textColorBlue);
    	listColor.add(textColorRed);
    	listColor.add(textColorGreen);
    	listColor.add(textColorYellow);
    	listColor.add(textColorPink);
    	listColor.add(textColorCyan);
    	listColor.add(textColorOrange);
    	listColor.add(textColorPurple);
    	listColor.add(textColorDarkblue);
    	listColor.add(textColorDarkred);
    	listColor.add(textColorOlive);
    	listColor.add(textColorBlack);
    	
    	// Colours are resolved from resources once, so setDisplayColor and getColorView work with
    	// plain ints.
    	Resources res = getResources();
    	colorMap.put(textColorBlue, res.getColor(R.color.folder_blue));
    	colorMap.put(textColorRed, res.getColor(R.color.folder_red));
    	colorMap.put(textColorGreen, res.getColor(R.color.folder_green));
    	colorMap.put(textColorYellow, res.getColor(R.color.folder_yellow));
    	colorMap.put(textColorPink, res.getColor(R.color.folder_pink));
    	colorMap.put(textColorCyan, res.getColor(R.color.folder_cyan));
    	colorMap.put(textColorOrange, res.getColor(R.color.folder_orange));
    	colorMap.put(textColorPurple, res.getColor(R.color.folder_purple));
    	colorMap.put(textColorDarkblue, res.getColor(R.color.folder_darkblue));
    	colorMap.put(textColorDarkred, res.getColor(R.color.folder_darkred));
    	colorMap.put(textColorOlive, res.getColor(R.color.folder_olive));
    	colorMap.put(textColorBlack, res.getColor(R.color.folder_black));
    	
    	// Order matters: every swatch's parent is reset to light grey before selectColor darkens
    	// one, so only the starting choice shows highlighted.
    	setDisplayColor();
    	clearColorSelection();
    	setColorListener();
    	
    	if (folderMode == BookmarkAppApplication.MODE_UPDATE) {
    		textFolderName.setText(updateFolder.getFolderName());
    		// A stored colour with no matching swatch falls back to blue through getColorView.
    		selectColor(getColorView(updateFolder.getColor()));
    	} else {
        	selectColor(textColorBlue);
    	}
    }
    
    private void setDisplayColor() {
    	Iterator<Map.Entry<TextView, Integer>> it = colorMap.entrySet().iterator();
    	
    	while(it.hasNext()) {
    		Map.Entry<TextView, Integer> entry = it.next();
    		TextView key = entry.getKey();
    		Integer value = entry.getValue();
    		key.setBackgroundColor(value);
    	}
    }
    
    /**
     * textColor must be a key of colorMap, because the looked-up value is unboxed into an int;
     * every caller passes a swatch taken from the map.
     */
    private void selectColor(TextView textColor) {

    	selectedColor = colorMap.get(textColor);
    	selectedTextColor = textColor;
		((View) textColor.getParent()).setBackgroundColor(0xff444444);
    }
    
    /**
     * Linear search over the twelve entries; the Integer unboxes for ==, so colours are compared
     * by value. Example: a folder saved with the folder_red value returns textColorRed, and a
     * value found in no entry returns textColorBlue.
     */
    private TextView getColorView(int color) {
    	Iterator<Map.Entry<TextView, Integer>> it = colorMap.entrySet().iterator();
    	
    	while(it.hasNext()) {
    		Map.Entry<TextView, Integer> entry = it.next();
    		TextView key = entry.getKey();
    		Integer value = entry.getValue();
    		if (value == color) {
    			return key;
    		}
    	}

    	return textColorBlue;
    }
    
    private void clearColorSelection() {
    	Iterator<TextView> it = listColor.iterator();
    	
    	while(it.hasNext()) {
    		TextView textColor = it.next();
    		((View) textColor.getParent()).setBackgroundColor(0xffcccccc);
    	}
    }
    
    private void setColorListener() {
    	Iterator<TextView> it = listColor.iterator();
    	
    	while(it.hasNext()) {
    		final TextView textColor = it.next();
    		// Each listener captures its own swatch through the final local, and clearing the
    		// previous highlight first leaves only one swatch darkened.
    		textColor.setOnClickListener(new OnClickListener() {
    			public void onClick(View view) {
    				
    				if (selectedTextColor != null) {
    					((View) selectedTextColor.getParent()).setBackgroundColor(0xffcccccc);
    				}
    				selectColor(textColor);
    			}
    		});
    	}
    }
    
	public void onClick(View view) {
		// Saving happens only when checkInput passes; on failure a dialog is shown and the screen
		// stays open.
		if (view == buttonOk) {
			if (checkInput()) {
		    	if (folderMode == BookmarkAppApplication.MODE_UPDATE) {
					updateFolder();     		
		    	} else {
		    		createFolder();
		    	}
			}
		} else if (view == buttonCancel) {
			getActivity().finish();
		} else if (view == buttonSelectFolder) {
			Intent intent = new Intent(getActivity(), SelectFolderActivity.class);
			
			intent.putExtra("ACTIVITY_MODE", SelectFolderActivity.MODE_CREATE_FOLDER);
			intent.putExtra("TITLE", getString(R.string.title_select_parent_folder));
			// Preselects the current parent in the picker; with no parent, no FOLDER_SELECTED or
			// FOLDER_ID extras are sent.
			if (parentFolder != null) {
				intent.putExtra("FOLDER_SELECTED", "FOLDER_SELECTED");
				intent.putExtra("FOLDER_ID", parentFolder.getId());
			}
			
			startActivityForResult(intent, REQUEST_SELECT_FOLDER);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_FOLDER) {
			// The picker reports its choice through BookmarkAppApplication.getFolder rather than
			// the returned Intent, which is ignored here.
			if (BookmarkAppApplication.getFolder() == null) {
				parentFolder = null;
				textParentFolderName.setText(getString(R.string.title_parent_folder_nothing));
			} else if (BookmarkAppApplication.getFolder().getId() == DbAdapter.PARENT_NOTHING) {
				parentFolder = null;
				textParentFolderName.setText(getString(R.string.title_parent_folder_nothing));
			} else {
				parentFolder = BookmarkAppApplication.getFolder();  
				textParentFolderName.setText(parentFolder.getFolderName());          		
			}
		}
	}
	
	/**
	 * New folders start closed, with zero counts and seq 0. The level is one deeper than the
	 * parent, so a parent at level 2 gives level 3, and a folder with no parent gets level 0.
	 */
	private void createFolder() {
		long now = Calendar.getInstance().getTimeInMillis();
		
		DbAdapter dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();
		
		Folder folder = new Folder();
		folder.setKind(DbAdapter.KIND_FOLDER);
		
		if (parentFolder == null) {
			folder.setLevel(0);
			folder.setParent(DbAdapter.PARENT_NOTHING);
		} else {
			folder.setLevel(parentFolder.getLevel() + 1);
			folder.setParent(parentFolder.getId());
		}
		
		folder.setSeq(0);
		folder.setFolderName(textFolderName.getText().toString());
		folder.setColor(selectedColor);
		folder.setIsOpen(DbAdapter.ISOPEN_CLOSE);
		folder.setCreated(now);
		folder.setUpdated(now);
		
		folder.setChildFolderCount(0);
		folder.setChildBookmarkCount(0);
		
		// The insert comes before the parent recount so that countChildFolder already includes
		// this new folder.
		long id = dbAdapter.insertFolder(folder);

		if (parentFolder != null) {
			updateParentFolder(dbAdapter, parentFolder);
		}		

		dbAdapter.close();
		
		// The id is known only after the insert; it is set on the object handed back, which
		// CreateMultiBookmarkActivity reads through getCreatedFolder.
		folder.setId(id);
		BookmarkAppApplication.setCreatedFolder(folder);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
	
	/**
	 * Changes the edited folder object in place, keeping its kind, seq and creation time; only
	 * parent, level, name, colour and updated time change.
	 */
	private void updateFolder() {
		long now = Calendar.getInstance().getTimeInMillis();
		
		DbAdapter dbAdapter = new DbAdapter(getActivity());
		dbAdapter.open();
		
		Folder folder = updateFolder;
		
		if (parentFolder == null) {
			folder.setLevel(0);
			folder.setParent(DbAdapter.PARENT_NOTHING);
		} else {
			folder.setLevel(parentFolder.getLevel() + 1);
			folder.setParent(parentFolder.getId());
		}
		
		folder.setFolderName(textFolderName.getText().toString());
		folder.setColor(selectedColor);
		folder.setUpdated(now);
		
		dbAdapter.updateFolder(folder);

		// The new parent is recounted after the row update so its counts include the moved folder.
		if (parentFolder != null) {
			updateParentFolder(dbAdapter, parentFolder);
		}
			
		// The old parent is recounted only when the chosen parent is a different object, also
		// when the folder moves to the root; identity is compared, not id, so a reselected parent
		// with the same id is recounted twice.
		if (orgParentFolder != null && parentFolder != orgParentFolder) {
			updateParentFolder(dbAdapter, orgParentFolder);
		}

		dbAdapter.close();

		BookmarkAppApplication.setCreatedFolder(folder);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
	
	/**
	 * The child folder and bookmark counts are recomputed from the database rather than
	 * incremented, so calling this twice for the same folder gives the same result. isOpen is set
	 * to 0x0001 on the parent.
	 */
	private void updateParentFolder(DbAdapter dbAdapter, Folder parentFolder) {
		int childFolderCount = dbAdapter.countChildFolder(parentFolder.getId());
		parentFolder.setChildFolderCount(childFolderCount);
		parentFolder.setChildBookmarkCount(dbAdapter.countBookmarks(parentFolder.getId()));
		parentFolder.setIsOpen(DbAdapter.ISOPEN_OPEN);
		
		dbAdapter.updateParentFolder(parentFolder);
	}
	
	/**
	 * Returns true only when the name is non-empty and, in update mode, the chosen parent passes
	 * checkParentFolder; each failure shows a one-button alert and returns false.
	 */
	private boolean checkInput() {		
		boolean result = false;
		
		if (textFolderName.length() == 0) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			
			dlg.setIcon(android.R.drawable.ic_dialog_alert);
			dlg.setMessage(getString(R.string.msg_empty_foldername));
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			dlg.show();		
		} else {
			
			// Entering this folder name toggles the hide-ad preference
			if ("6549".equals(textFolderName.getText().toString())) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				boolean hideAd = pref.getBoolean("PREFKEY_HIDE_AD", false);
		
				SharedPreferences.Editor prefEditor = pref.edit();
				prefEditor.putBoolean("PREFKEY_HIDE_AD", !hideAd);
		
				prefEditor.commit();
			}
			
			// Only update mode needs the ancestry check, since a folder being created has no
			// descendants it could be placed under.
			if (folderMode == BookmarkAppApplication.MODE_UPDATE && !checkParentFolder()) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
				
				dlg.setIcon(android.R.drawable.ic_dialog_alert);
				dlg.setMessage(getString(R.string.msg_bad_parentfolder));
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				dlg.show();		
			} else {
				result = true;
			}
			
		}
		return result;
	}
	
	/**
	 * Returns true when no parent or the root is chosen. It returns false when the chosen parent
	 * is the edited folder itself or has it as an ancestor. Example: moving A under C, where C's
	 * parent is B and B's parent is A; the walk reads B, then A, finds a match and returns false.
	 */
	private boolean checkParentFolder() {
		boolean result = true;
				
		if (parentFolder != null && parentFolder.getId() != DbAdapter.PARENT_NOTHING) {

			if (updateFolder.getId() == parentFolder.getId()) {
				result = false;
			} else {
				DbAdapter dbAdapter = new DbAdapter(getActivity());
				dbAdapter.open();
    		
				// Walk up the ancestors; the folder must not be moved below itself
				Folder folder = parentFolder;
				long parentId = 0;
				while (true) {
					parentId = folder.getParent();
					if (parentId == DbAdapter.PARENT_NOTHING) break;
					folder = dbAdapter.selectFolder(parentId);
					// A missing ancestor row ends the walk and the move is accepted.
					if (folder == null) break;
					
					if (updateFolder.getId() == folder.getId()) {
						result = false;
						break;
					}		
				}
				dbAdapter.close();
			}
			
		}

		return result;
	}
}
