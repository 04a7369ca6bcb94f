package org.vallador.bookmarkapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * ドロップダウンメニュー
 * 
 * The overflow menu of the main screen: a column of rows, one per DropDownMenuItem, hidden until
 * toggleMenu shows it. A tap on a row hides the menu and reports the row's item to the listener.
 */
public class DropdownMenu extends LinearLayout {

	/**
	 * メニュー項目選択リスナー
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(DropDownMenuItem item);
	}

	private OnItemSelectedListener onItemSelectedListener;

	public DropdownMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The menu lies over the list, so it needs a background of its own when the layout
		// gives none.
		if (getBackground() == null) {
			setBackgroundColor(Color.WHITE);
		}
		setVisibility(View.GONE);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.onItemSelectedListener = listener;
	}

	/**
	 * メニュー項目を設定する
	 * 
	 * The rows are rebuilt from the list; a null list, which MainActivity passes before the
	 * bookmarks fragment has reported one, leaves the menu empty.
	 * @param menuList メニュー項目一覧
	 */
	public void setMenuList(List<DropDownMenuItem> menuList) {
		removeAllViews();
		if (menuList == null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (final DropDownMenuItem item : menuList) {
			View row = inflater.inflate(R.layout.row_simple, this, false);
			TextView text = (TextView) row.findViewById(R.id.text1);
			text.setText(item.getText());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideMenu(true);
					if (onItemSelectedListener != null) {
						onItemSelectedListener.onItemSelected(item);
					}
				}
			});
			addView(row);
		}
	}

	/**
	 * 表示中なら隠す、隠れていれば表示する
	 */
	public void toggleMenu() {
		if (getVisibility() == View.VISIBLE) {
			hideMenu(true);
		} else {
			setVisibility(View.VISIBLE);
			startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		}
	}

	/**
	 * メニューを隠す
	 * @param animation trueならフェードアウトして隠す
	 */
	public void hideMenu(boolean animation) {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		// An animation started before GONE is still played by the parent while the view leaves.
		if (animation) {
			startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
		}
		setVisibility(View.GONE);
	}
}
