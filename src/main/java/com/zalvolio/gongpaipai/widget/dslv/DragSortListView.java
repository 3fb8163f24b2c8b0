package com.zalvolio.gongpaipai.widget.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be re-ordered: a long press lifts a row, which then follows the
 * finger; letting go reports drop(from, to) to the DropListener, where "to" is the row under the
 * finger. The listener changes the data; the list itself moves nothing.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;
    private View dragRow;
    private Bitmap floatBitmap;
    private final Paint floatPaint = new Paint();
    private int touchY;
    private int touchOffset;
    private boolean cancelSent;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        floatPaint.setAlpha(200);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDrag(view, position);
                return true;
            }
        });
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    private void startDrag(View row, int position) {
        if (row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }
        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatBitmap));
        dragFrom = position;
        dragRow = row;
        touchOffset = touchY - row.getTop();
        cancelSent = false;
        row.setVisibility(View.INVISIBLE);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchY = (int) ev.getY();
        if (dragFrom == INVALID_POSITION) {
            return super.dispatchTouchEvent(ev);
        }
        if (!cancelSent) {
            // The list and the pressed row stop handling this gesture once the drag has begun.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            cancelSent = true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag(boolean drop) {
        int from = dragFrom;
        int to = positionAt(touchY);
        dragFrom = INVALID_POSITION;
        if (dragRow != null) {
            dragRow.setVisibility(View.VISIBLE);
            dragRow = null;
        }
        if (floatBitmap != null) {
            floatBitmap.recycle();
            floatBitmap = null;
        }
        invalidate();
        if (drop && dropListener != null && to != INVALID_POSITION) {
            dropListener.drop(from, to);
        }
    }

    /** The row at height y; above the first row counts as the first, below the last as the last. */
    private int positionAt(int y) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom() + getDividerHeight()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return count > 0 ? getLastVisiblePosition() : INVALID_POSITION;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatBitmap != null) {
            canvas.drawBitmap(floatBitmap, 0, touchY - touchOffset, floatPaint);
        }
    }
}
