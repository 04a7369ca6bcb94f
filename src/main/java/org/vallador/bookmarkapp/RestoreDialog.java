/*
 * Shows a dialog listing the ".dat" backups in Const.BACKUP_DIR and restores the one the user taps
 * over the app's database file. show builds the FileRow list and the dialog and keeps both in
 * fields. onItemClick asks for confirmation, and restoreData then copies the backup and reports
 * success or failure. Finally it dismisses the list dialog, which fires the dismiss listener given
 * to show.
 */
package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * バックアップリストダイアログ・クラス
 */
public class RestoreDialog implements AdapterView.OnItemClickListener {
	private Context context;
	/**
	 * Rows are kept in the same order as the ListView, so onItemClick indexes them by position.
	 */
	private List<FileRow> list; //バックアップファイル リスト
	/**
	 * List dialog created in show; restoreData dismisses it, so show must run first.
	 */
	private AlertDialog dialog;

	public RestoreDialog(Context context) {
		this.context = context;
	}

	/**
	 * バックアップ一覧ダイアログ表示
	 * 
	 * @param listener
	 */
	public void show(DialogInterface.OnDismissListener listener) {
		// ダイアログに表示するビュー
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_restore, null);
		ListView listView = (ListView) view.findViewById(R.id.listViewData);

		// 設定
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);

		// バックアップファイル一覧
		Util.checkDir(Const.BACKUP_DIR);
		File appDir = new File(Const.BACKUP_DIR);

		// listFiles returns null if the directory cannot be read; that lists no backups.
		File[] files = appDir.listFiles(getFileExtensionFilter(".dat"));
		if (files == null) {
			files = new File[0];
		}
		// File compares by path, so reverse order lists names that sort later first.
		Arrays.sort(files, Collections.reverseOrder());
		list = new ArrayList<FileRow>();
		for (File file : files) {
			String fileName = file.getName();
			String dispName = getDispName(fileName);
			FileRow fileRow = new FileRow();
			fileRow.setFileName(fileName);
			fileRow.setDispName(dispName);
			list.add(fileRow);
		}
		RowAdapter rowAdapter = new RowAdapter(context, R.layout.row_simple, list);
		listView.setAdapter(rowAdapter);

		String msg;
		// An empty list still shows the dialog, with a message that no backup exists.
		if (list.isEmpty()) {
			msg = context.getString(R.string.msg_backup_nothing);
		} else {
			msg = context.getString(R.string.msg_select_backup);
		}

		dialog = new AlertDialog.Builder(context).setTitle(R.string.action_recovery).setMessage(msg).setView(view).create();
		dialog.setOnDismissListener(listener);
		dialog.setInverseBackgroundForced(true);
		dialog.show();
	}

	/**
	 * 表示名
	 */
	static String getDispName(String fileName) {
		String dispName;
		// Only 19-character names are reformatted: "ABCDEFGH_IJKLMN.dat" becomes "ABCD/EF/GH
		// IJ:KL:MN", dropping the character at index 8 and the four from index 15 on; names of any
		// other length are shown as they are.
		if (fileName.length() == 19) {
			dispName = fileName.substring(0, 4) + "/" + fileName.substring(4, 6) + "/" + fileName.substring(6, 8) + " "
					+ fileName.substring(9, 11) + ":" + fileName.substring(11, 13) + ":" + fileName.substring(13, 15);
		} else {
			dispName = fileName;
		}
		return dispName;
	}

	/**
	 * リストビュータップ
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final FileRow fileRow = list.get(position);
		String msg = fileRow.getDispName() + context.getString(R.string.msg_recovery);
		// Restores only after the user confirms with OK; Cancel does nothing.
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setMessage(msg)
				.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						restoreData(fileRow);
					}
				}).setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * ファイル拡張子フィルタ
	 * 
	 * @param extension
	 * @return
	 */
	public static FilenameFilter getFileExtensionFilter(String extension) {
		return new FilenameFilter() {
			public boolean accept(File file, String name) {
				// Matches by name suffix only, case-sensitively, and also accepts directories with
				// such a name.
				return name.endsWith(extension);
			}
		};
	}

	/**
	 * データベース リカバリ
	 * 
	 * @param fileRow
	 */
	private void restoreData(final FileRow fileRow) {
		String inFileName = fileRow.getFileName();
		// The target is the app's database file named "bookmarkappdata", which the restore
		// overwrites.
		File databaseFile = context.getDatabasePath("bookmarkappdata");
		String msg;
		int iconRes;
		try {
			// The stream from FileCipher.decode for the chosen backup is copied by Util.copyFile
			// into the database file, which FileOutputStream truncates on opening.
			InputStream input = FileCipher.decode(Util.getBackupDir() + inFileName);
			OutputStream output = new FileOutputStream(databaseFile);
			Util.copyFile(input, output);
			msg = context.getString(R.string.msg_recovery_ok);
			iconRes = android.R.drawable.ic_dialog_info;
		} catch (FileNotFoundException e) {
			msg = context.getString(R.string.msg_recovery_ng);
			iconRes = android.R.drawable.ic_dialog_alert;
		} catch (IOException e) {
			msg = context.getString(R.string.msg_recovery_ng);
			iconRes = android.R.drawable.ic_dialog_alert;
		} catch (Exception e) {
			msg = context.getString(R.string.msg_recovery_ng);
			iconRes = android.R.drawable.ic_dialog_alert;
		}

		new AlertDialog.Builder(context).setMessage(msg).setIcon(iconRes)
				.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
		// Closing the list fires the dismiss listener given to show, whether the restore worked or
		// not.
		dialog.dismiss();

	}

	/**
	 * 独自アダプタークラス
	 */
	private class RowAdapter extends ArrayAdapter<FileRow> {

		private List<FileRow> items;
		private LayoutInflater inflater;

		public RowAdapter(Context context, int textViewResourceId, List<FileRow> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.row_simple, null);
			}

			FileRow item = items.get(position);
			// A null item leaves the row's text unchanged.
			if (item != null) {
				TextView textView;
				textView = (TextView) view.findViewById(R.id.text1);
				textView.setText(item.getDispName());
			}
			return view;
		}
	}

	/**
	 * ファイル保持リスト用クラス
	 */
	private class FileRow {
		private String fileName;
		private String dispName;

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getDispName() {
			return dispName;
		}

		public void setDispName(String dispName) {
			this.dispName = dispName;
		}
	}
}
