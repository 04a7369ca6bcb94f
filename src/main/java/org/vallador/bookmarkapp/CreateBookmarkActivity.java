/*
 * Hosts the bookmark creation screen. It reads an optional parent folder and a prefilled title,
 * URL and favicon from the launching intent, then hands them to a CreateBookmarkFragment as
 * arguments. The fragment does the saving and sets this activity's result.
 */
package org.vallador.bookmarkapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;

public class CreateBookmarkActivity extends ActionBarActivity {
	
	/**
	 * Created with the activity but only attached when there is no saved state; after a recreation
	 * the restored fragment is used instead.
	 */
	private CreateBookmarkFragment createBookmarkFragment = new CreateBookmarkFragment();
	private Folder parentFolder = null;
	
	private String title;
	private String url;
	private byte[] favIcon;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ソフトキーボードが画面下に隠れないようにしている
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// The folder layout is reused; it supplies the R.id.container view that setFragment places
		// the fragment into.
		setContentView(R.layout.activity_create_folder);

		getSupportActionBar().setTitle(R.string.title_create_bookmark);
		
		Intent intent = getIntent();
		String folderSelectedFlg = intent.getStringExtra("FOLDER_SELECTED");
		// Folder fields are read only when the marker extra equals "FOLDER_SELECTED". A missing id
		// defaults to 0 and a missing kind to KIND_FOLDER.
		if (folderSelectedFlg != null) {
			if ("FOLDER_SELECTED".equals(folderSelectedFlg)) {
				parentFolder = new Folder();
				parentFolder.setKind(intent.getLongExtra("FOLDER_KIND", DbAdapter.KIND_FOLDER));	
				parentFolder.setId(intent.getLongExtra("FOLDER_ID", 0));
				parentFolder.setFolderName(intent.getStringExtra("FOLDER_NAME"));	
			}
		}
		// Title, URL and favicon may each be null. They are passed on unchanged, and the fragment
		// skips a null title or URL.
		title = intent.getStringExtra("BOOKMARK_TITLE");
		url = intent.getStringExtra("BOOKMARK_URL");
		favIcon = intent.getByteArrayExtra("BOOKMARK_FAV_ICON");
		// A recreated screen keeps the fragment it restored, with what was typed in it.
		if (savedInstanceState == null) {
			setFragment(createBookmarkFragment);
		}
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	
	/**
	 * Copies the intent data into the fragment's arguments under the same keys, so the fragment
	 * reads them in onCreateView. replace removes whatever fragment the container already held.
	 */
	private void setFragment(Fragment fragment) {

		// Fragmentの表示内容の変更
		Bundle bundle = new Bundle();
		
		if (parentFolder != null) {
			bundle.putString("FOLDER_SELECTED", "FOLDER_SELECTED");
			bundle.putLong("FOLDER_KIND", parentFolder.getKind());
			bundle.putLong("FOLDER_ID", parentFolder.getId());
			bundle.putString("FOLDER_NAME", parentFolder.getFolderName());			
		}
		bundle.putString("BOOKMARK_TITLE", title);
		bundle.putString("BOOKMARK_URL", url);
		bundle.putByteArray("BOOKMARK_FAV_ICON", favIcon);
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();		
	}	
	
}
