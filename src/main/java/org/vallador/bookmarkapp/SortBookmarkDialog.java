/*
 * Offers a list of bookmark sort orders in an AlertDialog and records the one the user picks.
 * Clicking a row stores that row's sort kind as the result and dismisses the dialog. The caller's
 * dismiss listener then reads getResult, which still holds RESULT_CANCEL if the dialog closed any
 * other way. For a null folder or a default or history folder, only the four title and date orders
 * are offered. Otherwise nine are offered, adding manual sequence, rank and visit count.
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

import java.util.ArrayList;
import java.util.List;

public class SortBookmarkDialog implements AdapterView.OnItemClickListener {

	private Context context;
	private Folder folder;
	private List<Item> list;
	private AlertDialog dialog;

	// 結果
	private int result = RESULT_CANCEL;						// OK/Cancel
	/**
	 * getResult returns this value when the dialog was dismissed without clicking a row.
	 */
	public static final int RESULT_CANCEL = -200;			// キャンセル

	public SortBookmarkDialog(Context context, Folder folder) {
		this.context = context;
		this.folder = folder;
	}

	public void show(final DialogInterface.OnDismissListener listener) {

		// リスト作成
		ListView listView = new ListView(context);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);


		// 処理分岐（種別 9, 8 では一部のソート項目を出さない）
		boolean std = false;
		// The limited set of four options applies to a null folder as well as to the two special
		// kinds.
		if (folder == null || folder.getKind() == DbAdapter.KIND_DEFAULT || folder.getKind() == DbAdapter.KIND_HISTORY) {
			std = true;
		}

		list = new ArrayList<Item>();
		if (!std) {
			Item item0 = new Item();
			item0.text = context.getString(R.string.title_sort_bookmark_seq);
			item0.kind = DbAdapter.SORT_KIND_SEQ;
			list.add(item0);
		}


		Item item = new Item();
		item.text = context.getString(R.string.title_sort_bookmark_title);
		item.kind = DbAdapter.SORT_KIND_TITLE;
		list.add(item);

		Item item1 = new Item();
		item1.text = context.getString(R.string.title_sort_bookmark_title_rev);
		item1.kind = DbAdapter.SORT_KIND_TITLE_REV;
		list.add(item1);

		Item item2 = new Item();
		item2.text = context.getString(R.string.title_sort_bookmark_date);
		item2.kind = DbAdapter.SORT_KIND_CREATE_DATE;
		list.add(item2);

		Item item3 = new Item();
		item3.text = context.getString(R.string.title_sort_bookmark_date_rev);
		item3.kind = DbAdapter.SORT_KIND_CREATE_DATE_REV;
		list.add(item3);

		if (!std) {
			Item item4 = new Item();
			item4.text = context.getString(R.string.title_sort_bookmark_rank_rev);
			item4.kind = DbAdapter.SORT_KIND_RANK_REV;
			list.add(item4);

			Item item5 = new Item();
			item5.text = context.getString(R.string.title_sort_bookmark_rank);
			item5.kind = DbAdapter.SORT_KIND_RANK;
			list.add(item5);

			Item item6 = new Item();
			item6.text = context.getString(R.string.title_sort_bookmark_visitnum_rev);
			item6.kind = DbAdapter.SORT_KIND_VISITNUM_REV;
			list.add(item6);

			Item item7 = new Item();
			item7.text = context.getString(R.string.title_sort_bookmark_visitnum);
			item7.kind = DbAdapter.SORT_KIND_VISITNUM;
			list.add(item7);
		}

		RowAdapter adapter = new RowAdapter(context, R.layout.row_simple, list);
		listView.setAdapter(adapter);

		dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.action_sort_bookmark)
		.setView(listView)
		.create();

		// The listener fires on every dismissal, whether from a row click or from backing out, so
		// the caller must check getResult to tell them apart.
		dialog.setOnDismissListener(listener);

		dialog.show();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The adapter is built from this same list, so the clicked position indexes the matching
		// Item.
		final Item item = list.get(position);
		result = item.kind;
		dialog.dismiss();
	}

	/**
	 * 結果取得
	 *
	 * @return 結果id（0以上の整数）/キャンセル
	 */
	public int getResult() {
		return result;
	}

	/**
	 * Renders each Item's text into row_simple, reusing convertView when one is available.
	 */
	private class RowAdapter extends ArrayAdapter<Item> {

		private List<Item> items;
		private LayoutInflater inflater;

		public RowAdapter(Context context, int textViewResourceId, List<Item> items) {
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

			Item item = items.get(position);

			TextView text1 =  (TextView) view.findViewById(R.id.text1);
			text1.setText(item.text);

			return view;
		}
	}

	/**
	 * One sort option: the label shown to the user and the sort kind returned as the result.
	 */
	class Item {
		String text;	// 表示名
		int kind;		// ソート種別

	}

}
