/*
 * Shows the drag-sort dialog over a bare activity, long-presses the first cell, moves and releases
 * over the third, then presses done. The dismiss listener collects the order the dialog reports,
 * which is compared with the dialog's default order and with the list the caller passed in.
 * Worked: dropping A onto C turns A, B, C into B, C, A.
 */
package com.zalvolio.gongpaipai.widget;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.widget.draggridview.DragSortFoldDialog;
import com.zalvolio.gongpaipai.widget.draggridview.ItemTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * H3 / I4: after a drag, the dismissed dialog reports the new order, keeps the given order as the
 * default, and leaves the caller's list alone (the callers compare the two to decide whether to
 * send the new order).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DragSortFoldDialogTest {

    /**
     * The smallest ItemTitle, just enough for the grid to show a title per cell.
     */
    private static class Item implements ItemTitle {
        private final String title;

        Item(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    @Test
    public void draggingReportsNewOrderOnDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Item a = new Item("A");
        Item b = new Item("B");
        Item c = new Item("C");
        // A separate copy, so the last assertion can show the dialog left the caller's list
        // unchanged.
        List<Item> callerList = new ArrayList<>(Arrays.asList(a, b, c));
        final List<Item> reported = new ArrayList<>();

        DragSortFoldDialog<Item> dialog = new DragSortFoldDialog<>(activity, 1);
        dialog.setTopItemViews(callerList);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onDismiss(DialogInterface d) {
                reported.addAll(((DragSortFoldDialog<Item>) d).getTopItemViews());
            }
        });
        dialog.show();
        // Running the looper lets the grid lay out its cells before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = (GridView) dialog.findViewById(R.id.widget_drag_sort_grid);
        // Long press on A, drag it onto C and let go.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View target = grid.getChildAt(2);
        // The centre of C's cell, so both the move and the release land over its position.
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        shadowOf(Looper.getMainLooper()).idle();

        // Done dismisses the dialog, which fires the listener that fills reported.
        dialog.findViewById(R.id.widget_drag_sort_done_txt).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(b, c, a), reported);
        // The default order stays as given, so callers can compare it with the new order.
        assertEquals(Arrays.asList(a, b, c), dialog.getTopDefaultItemViews());
        assertEquals(Arrays.asList(a, b, c), callerList);
    }

    /**
     * Down time and event time are the same and the meta state is 0, enough for the grid's touch
     * handling.
     */
    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
