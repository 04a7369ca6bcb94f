/*
 * Each call to show reads the backup folder afresh and keeps the sorted files in a field, so a
 * tapped row's position picks the File at the same index; the row text comes from
 * RestoreDialog.getDispName. Tapping a row opens a second, confirming dialog, and only its delete
 * button removes the file and closes the list.
 */
package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * バックアップ削除ダイアログ・クラス
 * 
 * Lists the backup files as RestoreDialog does, newest first, and deletes the one picked once
 * the user confirms; the list dialog then closes, which fires the listener given to show().
 */
public class DeleteBackupDialog implements AdapterView.OnItemClickListener {
	private Context context;
	private File[] files; //バックアップファイル リスト
	private AlertDialog dialog;

	public DeleteBackupDialog(Context context) {
		this.context = context;
	}

	/**
	 * バックアップ一覧ダイアログ表示
	 * 
	 * @param listener
	 */
	public void show(DialogInterface.OnDismissListener listener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_restore, null);
		ListView listView = (ListView) view.findViewById(R.id.listViewData);
		listView.setOnItemClickListener(this);

		Util.checkDir(Const.BACKUP_DIR);
		// listFiles gives null when the path is not a folder or cannot be read; that case becomes
		// an empty list with msg_backup_nothing.
		files = new File(Const.BACKUP_DIR).listFiles(RestoreDialog.getFileExtensionFilter(".dat"));
		if (files == null) {
			files = new File[0];
		}
		// File order is by path name, reversed: 20240116_101500.dat comes before
		// 20240115_093000.dat, and a name starting with a letter comes before both.
		Arrays.sort(files, Collections.reverseOrder());
		List<String> dispNames = new ArrayList<String>();
		for (File file : files) {
			dispNames.add(RestoreDialog.getDispName(file.getName()));
		}
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.row_simple, R.id.text1, dispNames));

		String msg;
		if (files.length == 0) {
			msg = context.getString(R.string.msg_backup_nothing);
		} else {
			msg = context.getString(R.string.msg_select_backup);
		}

		dialog = new AlertDialog.Builder(context).setTitle(R.string.action_delete_backup).setMessage(msg).setView(view).create();
		// The listener runs on every dismiss of the list, including the back key, not only after a
		// delete.
		dialog.setOnDismissListener(listener);
		dialog.setInverseBackgroundForced(true);
		dialog.show();
	}

	/**
	 * リストビュータップ: 確認後に削除する
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final File file = files[position];
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.action_delete_backup).setMessage((String) parent.getItemAtPosition(position))
				.setPositiveButton(context.getString(R.string.button_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface confirmDialog, int whichButton) {
						// The result of delete is not checked; the list is closed either way.
						file.delete();
						dialog.dismiss();
					}
				}).setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface confirmDialog, int whichButton) {
					}
				}).show();
	}
}
