package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

/**
 * アプリについてダイアログ
 * 
 * Shows the app's name and the version name of the installed package.
 */
public class AboutMeDialog {
	private Context context;

	public AboutMeDialog(Context context) {
		this.context = context;
	}

	public void show() {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this is not reached.
			versionName = "";
		}

		new AlertDialog.Builder(context)
			.setIcon(R.drawable.app_icon)
			.setTitle(R.string.app_name)
			.setMessage("Version " + versionName)
			.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}
}
