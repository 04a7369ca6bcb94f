package org.vallador.bookmarkapp;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;

/**
 * Screen that hosts CreateFolderFragment. The fragment reads its mode, parent folder and the
 * folder to edit from BookmarkAppApplication, sets the title and ends the screen itself.
 */
public class CreateFolderActivity extends ActionBarActivity {
	
	private CreateFolderFragment createFolderFragment = new CreateFolderFragment();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ソフトキーボードが画面下に隠れないようにしている
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.activity_create_folder);

		// replace keeps a single fragment in the container; a recreated screen keeps the one it
		// restored, with what was typed in it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, createFolderFragment).commit();
		}
	}
}
