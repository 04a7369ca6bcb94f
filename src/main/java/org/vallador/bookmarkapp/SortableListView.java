package org.vallador.bookmarkapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 並び替えできるリストビュー
 * 
 * A row is dragged by its handle view: pressing the handle starts the drag, moving reports each
 * row the finger passes over, and lifting ends it. The listener moves its data and tells the
 * list where the dragged row now is. While dragging, an image of the row follows the finger.
 */
public class SortableListView extends ListView {

	/**
	 * ドラッグのリスナー
	 * 
	 * Each method has a default that leaves the order unchanged; override the ones needed.
	 */
	public static class SimpleDragListener {

		/**
		 * ドラッグ開始
		 * @param position 押された行の位置
		 * @return ドラッグ中の行の位置
		 */
		public int onStartDrag(int position) {
			return position;
		}

		/**
		 * ドラッグ中
		 * @param positionFrom ドラッグ中の行の位置
		 * @param positionTo 指の下の行の位置
		 * @return 並び替え後のドラッグ中の行の位置
		 */
		public int onDuringDrag(int positionFrom, int positionTo) {
			return positionFrom;
		}

		/**
		 * ドラッグ終了
		 * @param positionFrom ドラッグを始めた位置
		 * @param positionTo ドラッグを終えた位置
		 * @return 並び替えたときtrue
		 */
		public boolean onStopDrag(int positionFrom, int positionTo) {
			return positionFrom != positionTo;
		}
	}

	private SimpleDragListener dragListener;
	private boolean sortable = false;
	/** Distance from the top of the dragged row's image to the finger. */
	private int offsetY = 0;
	/** A handle of one row; the same view id in the touched row is its handle. */
	private View handleView;

	private boolean dragging = false;
	private int startPosition;
	private int currentPosition;
	private Bitmap dragBitmap;
	private int dragY;
	private Paint dragPaint = new Paint();

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragPaint.setAlpha(160);
	}

	public void setDragListener(SimpleDragListener listener) {
		this.dragListener = listener;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public void setHandleView(View handleView) {
		this.handleView = handleView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking the press here keeps it from the row's own views when it lands on the handle.
		if (sortable && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = (int) ev.getY();
			int position = pointToPosition((int) ev.getX(), dragY);
			if (position != INVALID_POSITION) {
				currentPosition = dragListener.onDuringDrag(currentPosition, position);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			dragBitmap = null;
			dragListener.onStopDrag(startPosition, currentPosition);
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 押された位置が行のハンドルならドラッグを開始する
	 */
	private boolean startDrag(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		// Every row is inflated from the same layout, so the handle the adapter last set tells
		// which view of the pressed row is its handle.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(handleView.getId());
		if (!isInside(handle, x, y)) {
			return false;
		}

		// The image is taken before the listener hides the row.
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragY = y;

		dragging = true;
		startPosition = position;
		currentPosition = dragListener.onStartDrag(position);
		invalidate();
		return true;
	}

	/**
	 * リスト上の座標(x, y)がビューの中にあるか
	 */
	private boolean isInside(View view, int x, int y) {
		int left = 0;
		int top = 0;
		for (View v = view; v != this; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragY - offsetY, dragPaint);
		}
	}
}
