package org.vallador.bookmarkapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPagerのページ位置を示すインジケータ
 * 
 * One dot a page of the pager, in a centred row; the dot of the current page is drawn dark. It
 * follows the pager's page and reports each selected page to its own listener.
 */
public class ViewPagerIndicator extends View {

	/**
	 * ページ選択リスナー
	 */
	public interface OnPageChangeListener {
		void onPageSelected(int position);
	}

	private ViewPager viewPager;
	private OnPageChangeListener onPageChangeListener;
	private float radius;
	/** Distance between the centres of two neighbouring dots. */
	private float distance;
	private int position;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRadius(float radius) {
		this.radius = radius;
		requestLayout();
	}

	public void setDistance(float distance) {
		this.distance = distance;
		requestLayout();
	}

	public void setPosition(int position) {
		this.position = position;
		invalidate();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
	}

	/**
	 * ViewPagerを設定する(アダプタ設定後に呼ぶこと)
	 */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPosition(position);
				if (onPageChangeListener != null) {
					onPageChangeListener.onPageSelected(position);
				}
			}
		});
		requestLayout();
	}

	private int getPageCount() {
		// No dots until the pager is set.
		if (viewPager == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int width = getPaddingLeft() + getPaddingRight();
		if (count > 0) {
			width += (int) Math.ceil(distance * (count - 1) + radius * 2);
		}
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(radius * 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		float cx = (getWidth() + getPaddingLeft() - getPaddingRight() - distance * (count - 1)) / 2;
		float cy = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == position ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(cx + distance * i, cy, radius, paint);
		}
	}
}
