/*
 * Builds the main bookmark screen and routes the user's actions between two fragments, a folder
 * list and a bookmark list. On the first run it stores whether the device counts as a tablet, and
 * the stored flag then chooses the layout: a two-pane tablet layout, or a phone layout whose
 * folder list sits in a slide-out drawer. In tablet mode drawerLayout and drawerToggle are never
 * created, so every use of them is guarded by !modeTablet. The overflow dropdown leads to
 * settings, sorting, local encrypted backup, restore and delete, Google Drive transfer, premium
 * info and help. First-run guide overlays are added to the window manager and removed when tapped.
 */
package org.vallador.bookmarkapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	
	public static final String TAG = "Bookmark";
	
	/**
	 * Marker extras whose expected value is their own name; onCreate only treats them as set when
	 * the extra string equals the constant.
	 */
	public static final String SHORTCUT = "SHORTCUT";
	public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
	
	/**
	 * Request codes for Drive authorization; onActivityResult reruns backupDrive or
	 * recoveryDriveData when the matching result is RESULT_OK.
	 */
	public static final int REQUEST_AUTHORIZATION = 91;
	public static final int REQUEST_AUTHORIZATION_LOAD = 92;

	private static final int REQUEST_SETTINGS = 90;
	
	/**
	 * Set when the activity was started by ACTION_SEND, and then no ad banner is created.
	 */
	private boolean fromBrowser = false;
	
	/**
	 * Read from preferences in onCreate; when true the tab layout is used and no drawer exists.
	 */
	private boolean modeTablet = false;
	
	BookmarksFragment bookmarksFragment;
	FoldersFragment foldersFragment;
	
	/**
	 * True for the whole life of the first activity instance after install, because the preference
	 * defaults to true and is written false in that same onCreate; it drives the guide overlays
	 * and is passed to showBookmarks.
	 */
	private boolean initInstalled = false;
	SharedPreferences pref;
	
	/**
	 * Guide overlays currently added to the window manager; each is set to null once removed so it
	 * is never removed twice.
	 */
	private View guideViewBookmark;
	private View guideViewFolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// get installed flag..
		initInstalled = pref.getBoolean("PREFKEY_INIT_INSTALLED", true);
		// First run only: flip the install flag, store the detected tablet mode and make sure the
		// backup directory exists.
		if (initInstalled) {
			boolean isTablet = isTablet();
			SharedPreferences.Editor prefEditor = pref.edit();
			prefEditor.putBoolean("PREFKEY_INIT_INSTALLED", false);
			// Tablet detection happens once; later launches read the stored value instead of
			// measuring the screen again.
			prefEditor.putBoolean(getString(R.string.key_mode_tablet), isTablet);			
			prefEditor.commit();
			
			// check directory..
			Util.checkDir(Const.BACKUP_DIR);
		}

		
		// The false default only matters if the first-run block never ran.
		modeTablet = pref.getBoolean(getString(R.string.key_mode_tablet), false);
		if (modeTablet) {
			setContentView(R.layout.activity_main_tab);
		} else {	
			setContentView(R.layout.activity_main);
		}
		
		// Home is enabled so that on phones the home icon reaches
		// drawerToggle.onOptionsItemSelected and opens or closes the drawer.
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		
		/*
		 * Handle intent data */
		Intent intent = null;
		
		// A launch from the notification skips reposting it. Otherwise, if key_statusbar_launch is
		// on (default true), a notice is posted in bookmark mode or standard mode depending on
		// key_bookmark_on_notify (default false).
		String fromNotification = getIntent().getStringExtra(FROM_NOTIFICATION);
		if (fromNotification != null && FROM_NOTIFICATION.equals(fromNotification)) {;
			// do nothing..
		} else {
			boolean statusBarLaunch = pref.getBoolean(getString(R.string.key_statusbar_launch), true);
			if (statusBarLaunch) {
				boolean bookmarkOnNotify = pref.getBoolean(getString(R.string.key_bookmark_on_notify), false);
				if (bookmarkOnNotify) {
					AppNotification.putNotice(getApplicationContext(), AppNotification.MODE_SHOW_BOOKMARK);										
				} else {
					AppNotification.putNotice(getApplicationContext(), AppNotification.MODE_STANDARD);
				}
			}
		}
		
		// The drawer must exist before the fragment listeners and the show-folder check further
		// down use drawerLayout.
		if (!modeTablet) {
			createDrawerLayout();
		}

		// Both fragments come from whichever layout was set above. Selecting a folder feeds
		// bookmarksFragment.showBookmarks. On phones, a real selection also closes the drawer
		// after a short delay when key_folder_auto_close is on (default true).
		foldersFragment = (FoldersFragment) getSupportFragmentManager().findFragmentById(R.id.foldersFragment);
		bookmarksFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentById(R.id.bookmarksFragment);
		if (foldersFragment != null) {
			foldersFragment.setOnFolderSelectedListener(new FoldersFragment.OnFolderSelectedListener() {				
				@Override
				public void onFolderSelected(Folder folder, boolean isSelected) {
					bookmarksFragment.showBookmarks(folder, modeTablet, initInstalled, isSelected);
					if (!modeTablet && isSelected) {
						boolean isAutoClose = pref.getBoolean(getString(R.string.key_folder_auto_close), true);
						if (isAutoClose) {
							closeDrawerDelay();
						}
					}
				}
			});
		}
		if (bookmarksFragment != null) {
			// The bookmark fragment reports folder changes back to the folder list. It also hands
			// over its current overflow items, which are kept in dropDownMenuList until the
			// overflow is opened.
			bookmarksFragment.setOnFolderUpdatedListener(new BookmarksFragment.OnFolderUpdatedListener() {				
				@Override
				public void onFolderUpdated(Folder folder) {
					foldersFragment.onFolderUpdated(folder);
				}
			});
			bookmarksFragment.setOnChangeDropDownMenuListener(new BookmarksFragment.OnChangeDropDownMenuListener() {				
				@Override
				public void onChangeDropDownMenu(List<DropDownMenuItem> menuList) {
					dropDownMenuList = menuList;
				}
			});
		}
		
		showFragmentMenu(true);
		
		intent = getIntent();
		String action = getIntent().getAction();		
		// A share from another app becomes a new bookmark, with the subject as title and the text
		// as URL.
		if (Intent.ACTION_SEND.equals(action)) {
			// called from Browser..
			fromBrowser = true;
			CharSequence title = intent.getExtras().getCharSequence(Intent.EXTRA_SUBJECT);
			CharSequence url = intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);
			bookmarksFragment.createBookmarkByOtherApp(title, url);
		}
		
		// A shortcut launch selects the folder given by FOLDER_ID; if that extra is absent, the
		// fallback -99988 is passed on as it is. Without a shortcut, key_show_folder (default
		// false) opens the drawer on phones.
		String shortcut = intent.getStringExtra(SHORTCUT);
		if (shortcut != null && SHORTCUT.equals(shortcut)) {
			long folderId = intent.getLongExtra("FOLDER_ID", -99988L);
			foldersFragment.selectFolderFromShortcut(folderId);
		} else {
			if (pref.getBoolean(getString(R.string.key_show_folder), false)) {
				if (!modeTablet) {
					drawerLayout.openDrawer(Gravity.START);
				}
			}
		}
		
		if (!fromBrowser) {
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			int edition = pref.getInt("PREFKEY_EDITION", 0);
			// Ads appear only when PREFKEY_EDITION is 0 (its default) and PREFKEY_HIDE_AD is not
			// set.
			if (edition == 0 && !pref.getBoolean("PREFKEY_HIDE_AD", false)) {
				createAd();
			}
		}
		
		// On phones the bookmark guide is shown at once. The folder guide below is inflated in
		// both modes but shown immediately only on tablets; on phones it waits for onDrawerOpened.
		if (initInstalled) {
			if (!modeTablet) {
				guideViewBookmark = getLayoutInflater().inflate(R.layout.fragment_bookmarks_guide, null);
				guideViewBookmark.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						hideGuide(guideViewBookmark);
						guideViewBookmark = null;
					}
				});
				showGuide(guideViewBookmark);
			}
		}
		
		if (initInstalled) {
			guideViewFolder = getLayoutInflater().inflate(R.layout.fragment_folders_guide, null);
			guideViewFolder.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					hideGuide(guideViewFolder);
					guideViewFolder = null;
				}
			});
			if (modeTablet) {
				showGuide(guideViewFolder);
			}
		}
		
		
		// Looked up last; onOptionsItemSelected and onOverflowMenuSelected both depend on it.
		dropdownMenu = (DropdownMenu)findViewById(R.id.ribbonMenuView1);
		
	}
	
	/**
	 * Closes the drawer 150 ms after the call, posted through a Handler created on the calling
	 * thread, which is the UI thread when called from the folder listener.
	 */
	private void closeDrawerDelay() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				drawerLayout.closeDrawer(Gravity.START);
			}
		}, 150);
		
	}
 	
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Wires the drawer to the action bar toggle. Closing notifies both fragments and removes the
	 * folder guide for good. Opening notifies the bookmark fragment and, on a first run, shows the
	 * folder guide if it has not been dismissed yet.
	 */
	private void createDrawerLayout() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);		
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				R.drawable.ic_drawer,
				R.string.open,
				R.string.close)
		{
			@Override
			public void onDrawerClosed(View drawerView) {
				showFragmentMenu(false);
				foldersFragment.onFolderViewClosed();	
				bookmarksFragment.onFolderViewClosed();
				
				// Nulling the field keeps onDrawerOpened from adding the guide again after the
				// first close.
				hideGuide(guideViewFolder);
				guideViewFolder = null;
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {

			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);				
			}
			
			@Override
			public void onDrawerOpened(android.view.View drawerView) {
				showFragmentMenu(true);
				bookmarksFragment.onFolderViewOpened();

				if (initInstalled && !modeTablet) {
					if (guideViewFolder != null) {
						showGuide(guideViewFolder);
					}
				}
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
	}
	
	/**
	 * On API 13 and later a smallest width of at least 600 dp counts as a tablet, so 600 gives
	 * true and 480 gives false. Older versions use the screen size class, where large and xlarge
	 * count as tablet.
	 */
	private boolean isTablet() {
		Context context = getApplicationContext();
        Resources r = context.getResources();
        Configuration configuration = r.getConfiguration();
        boolean result = false;
		if (Build.VERSION.SDK_INT >= 13) { // 3.2 over
			result = (configuration.smallestScreenWidthDp >= 600) ? true : false;
		} else {
			if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	private void showFragmentMenu(boolean isOpened) {
	}
	
	/**
	 * syncState runs after restoration so the drawer indicator matches the drawer's restored
	 * state; it is skipped in tablet mode, where drawerToggle is null.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    if (!modeTablet) {
	    	drawerToggle.syncState();
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!modeTablet) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	protected void onDestroy() {
		// A guide still on screen is removed with the activity, so its window does not outlive it.
		for (View guide : new View[] {guideViewBookmark, guideViewFolder}) {
			// A guide that was never shown, or was already removed, has no parent, and removing it
			// would fail.
			if (guide != null && guide.getParent() != null) {
				hideGuide(guide);
			}
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	/**
	 * On phones the drawer toggle handles the home tap first, and the dropdown is then hidden.
	 * Otherwise, bookmark actions close the drawer and the overflow item toggles the dropdown; for
	 * every other item the dropdown is hidden before the item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		boolean hideFlag = true;
		if (!modeTablet && drawerToggle.onOptionsItemSelected(item)) {
			dropdownMenu.hideMenu(true);
		}
		else {
			int menuId = item.getItemId();
			switch (menuId) {
			case R.id.action_multi_regist_bookmark:
			case R.id.action_move_bookmark:
			case R.id.action_delete_bookmark:
			case R.id.action_search_bookmark:
				if (!modeTablet) {
					drawerLayout.closeDrawer(Gravity.START);
				}
				
				break;
			case R.id.action_overflow:
				onOverflowMenuSelected();
				// Hiding here would undo the toggle that was just made.
				hideFlag = false;
				break;
				
			default:
				break;
			}
			
			if (hideFlag) {
				dropdownMenu.hideMenu(true);
			}
			result = super.onOptionsItemSelected(item);
			
		}

		return result;
	}
	
	private DropdownMenu dropdownMenu;
	private List<DropDownMenuItem> dropDownMenuList;
	/**
	 * Compared against DropDownMenuItem.getId in onOverflowMenuSelected; an id that matches none
	 * of these does nothing.
	 */
	public static final int DD_MENU_SETTINGS = 1;
	public static final int DD_MENU_SORT_BOOKMARK = 2;
	public static final int DD_MENU_BACKUP_RECOVERY = 4;
	public static final int DD_MENU_DATA_TRANSFER = 5;
	public static final int DD_MENU_UPGRADE_PREMIUM = 6;
	public static final int DD_MENU_HELP = 7;
	/**
	 * Loads the latest item list from the bookmark fragment and a fresh selection listener each
	 * time, then toggles the menu, so a second tap closes it.
	 */
	private void onOverflowMenuSelected() {
		
		dropdownMenu.setMenuList(dropDownMenuList);
		dropdownMenu.setOnItemSelectedListener(new DropdownMenu.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(DropDownMenuItem item) {
				if (item.getId() == DD_MENU_SETTINGS) {
					Intent intent = new Intent(MainActivity.this, SettingActivity.class);
					startActivityForResult(intent, REQUEST_SETTINGS);					
				}
				else if (item.getId() == DD_MENU_BACKUP_RECOVERY) {
					// Dialog positions map to actions: 0 backs up, 1 restores, 2 deletes backups.
					String[] items = new String[]{
						getString(R.string.action_backup), 
						getString(R.string.action_recovery), 
						getString(R.string.action_delete_backup)};
					new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setInverseBackgroundForced(true)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								backupData();
							} else if(which == 1) {
								recovery();
							} else if(which == 2) {
								deleteBackupData();
							}
						}
					})
					.show();

				}
				else if (item.getId() == DD_MENU_DATA_TRANSFER) {
					String[] items = new String[]{
						getString(R.string.action_drive_backup), 
						getString(R.string.action_drive_recovery)};
					new AlertDialog.Builder(MainActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setInverseBackgroundForced(true)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								backupDrive();
							} else if(which == 1) {
								recoveryDrive();
							}
						}
					})
					.show();

				}
				else if (item.getId() == DD_MENU_SORT_BOOKMARK) {
					bookmarksFragment.sortBookmarks();
					if (!modeTablet) {
						drawerLayout.closeDrawer(Gravity.START);
					}
				}
				else if (item.getId() == DD_MENU_UPGRADE_PREMIUM) {
					Intent intent = new Intent(MainActivity.this, AboutPremiumActivity.class);
					startActivity(intent);
				}
				else if (item.getId() == DD_MENU_HELP) {
					Intent intent = new Intent(MainActivity.this, HelpActivity.class);
					startActivity(intent);
				}
			}
		});
		
		dropdownMenu.toggleMenu();
	}
	
	
	/**
	 * Asks for confirmation, naming the backup directory; only OK runs backup.
	 */
	private void backupData() {
		String msg = getString(R.string.msg_backup) + Const.BACKUP_DIR;
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.action_backup)
            .setMessage(msg)
            .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	backup();
                }
            })
            .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
	}
	
	/**
	 * Copies the database through FileCipher.encode into the backup directory, under a name built
	 * from the current time plus ".dat". Any exception on the way gives the failure message with
	 * an alert icon instead of the file name.
	 */
	private void backup() {
		Util.checkDir(Const.BACKUP_DIR);
		
		String outFileName =  Util.formatDateForFilename(Calendar.getInstance().getTimeInMillis()) + ".dat";
		File databaseFile = getDatabasePath("bookmarkappdata");
		String msg;
		int iconResId;
		try {
			InputStream input = new FileInputStream(databaseFile);
			OutputStream output = FileCipher.encode(Util.getBackupDir() + outFileName);		
			Util.copyFile(input, output);
			msg = getString(R.string.msg_backup_ok) + outFileName;
			iconResId = android.R.drawable.ic_dialog_info;
		} catch (FileNotFoundException e) {
			msg = getString(R.string.msg_backup_ng);
			iconResId = android.R.drawable.ic_dialog_alert;
		} catch (IOException e) {
			msg = getString(R.string.msg_backup_ng);
			iconResId = android.R.drawable.ic_dialog_alert;
		} catch (Exception e) {
			msg = getString(R.string.msg_backup_ng);
			iconResId = android.R.drawable.ic_dialog_alert;
		}
		
		new AlertDialog.Builder(this)
		.setIcon(iconResId)
			.setTitle(R.string.action_backup)
            .setMessage(msg)
            .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
	}
	
	/**
	 * The folder list is reloaded whenever the restore dialog is dismissed, whatever was chosen in
	 * it.
	 */
	private void recovery() {	
		RestoreDialog dialog = new RestoreDialog(this);
		dialog.show(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				foldersFragment.updateFolderList();
			}
		});
	}

	private void deleteBackupData() {	
		DeleteBackupDialog dialog = new DeleteBackupDialog(this);
		dialog.show(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
	}

	/**
	 * Encodes the whole database into memory and uploads it under a fixed name. If the database
	 * file is missing it returns after printing the trace, with no message to the user.
	 */
	private void backupDrive() {
		File databaseFile = getDatabasePath("bookmarkappdata");
		InputStream input;
		try {
			input = new FileInputStream(databaseFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		byte[] output = FileCipher.encodeAsByteArray(input);
		GoogleDrive googleDrive = new GoogleDrive(this);
		googleDrive.saveToDrive("BookmarkAppBackupData", output);
	}
	
	/**
	 * Drive restore replaces the local data, so it runs only after OK is pressed.
	 */
	private void recoveryDrive() {
		String msg = getString(R.string.msg_recovery_drive);
		
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.action_recovery)
            .setMessage(msg)
            .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	recoveryDriveData();
                }
            })
            .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
	}
	
	/**
	 * Moves the downloaded ".drive" side file into place as the database, then reloads the folder
	 * list.
	 */
	public void recoveryDriveEnd() {
		File databaseFile = getDatabasePath("bookmarkappdata");
		new File(databaseFile.getPath() + ".drive").renameTo(databaseFile);
		foldersFragment.updateFolderList();
	}
	
	/**
	 * The Drive copy is written to a side file, which recoveryDriveEnd puts in place of the local
	 * database once the whole copy is done; msg and iconResId are set but not shown here.
	 */
	private void recoveryDriveData() {
		File databaseFile = getDatabasePath("bookmarkappdata");
		String msg;
		int iconResId;
		try {
			// A REQUEST_AUTHORIZATION_LOAD result with RESULT_OK calls this method again.
			GoogleDrive googleDrive = new GoogleDrive(this);
			OutputStream output = new FileOutputStream(databaseFile.getPath() + ".drive");
			googleDrive.loadDrive("BookmarkAppBackupData", output);
			msg = getString(R.string.msg_recovery_ok);
			iconResId = android.R.drawable.ic_dialog_info;
		} catch (FileNotFoundException e) {
			msg = getString(R.string.msg_recovery_ng);
			iconResId = android.R.drawable.ic_dialog_alert;
		} catch (IOException e) {
			msg = getString(R.string.msg_recovery_ng);
			iconResId = android.R.drawable.ic_dialog_alert;
		} catch (Exception e) {
			msg = getString(R.string.msg_recovery_ng);
			iconResId = android.R.drawable.ic_dialog_alert;
		}
	}
	
	/**
	 * Returning from settings refreshes folders (null means no single folder) and bookmarks, since
	 * settings may affect how both are shown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SETTINGS) {
			if (foldersFragment != null) {
				foldersFragment.onFolderUpdated(null);
				bookmarksFragment.refreshBookmark();
			}
		} else if (requestCode == REQUEST_AUTHORIZATION) {
		  if (resultCode == Activity.RESULT_OK) {
			backupDrive();
		  }
		} else if (requestCode == REQUEST_AUTHORIZATION_LOAD) {
			  if (resultCode == Activity.RESULT_OK) {
				recoveryDriveData();
			  }
		}
	}	
	
	public boolean isInitInstalled() {
		return initInstalled;
	}
	
	/**
	 * Adds the view as its own full-screen translucent window at the top left. FLAG_NOT_FOCUSABLE
	 * keeps key input with the activity, and the view's click listener removes it. A view must not
	 * be added twice.
	 */
	private void showGuide(View view) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();		
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 0;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSLUCENT;
		getWindowManager().addView(view, params);
	}	
	
	/**
	 * removeView throws for a view that is not attached, which is why callers null the field after
	 * removing it.
	 */
	private void hideGuide(View view) {
		if (view != null) {
			getWindowManager().removeView(view);	
		}
	}	
	
	/**
	 * Adds a standard banner to the adContainer layout and loads it with a default ad request.
	 */
	private void createAd() {
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.adContainer);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		AdView adMobView = new AdView(this);
		adMobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adMobView.setAdSize(AdSize.BANNER);	
		layout.addView(adMobView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adMobView.loadAd(adRequest);

	}
	
}
