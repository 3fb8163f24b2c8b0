/*
 * Drag sorting runs on one shared field, dragPosition. The long-click listener sets it, the grid's
 * touch listener moves items while it is set and clears it on release, and the adapter reads it to
 * mark the lifted cell. setTopItemViews fills both lists together. moveItem touches only items, so
 * defaultItems keeps the loaded order. onStart sizes the window each time the dialog starts.
 */
package com.zalvolio.gongpaipai.widget.draggridview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing folders (kind 1) or project groups (kind 2) in a grid. A long press picks an
 * item up; dragging it over another item moves it there. When the dialog is dismissed the caller
 * reads the new order from getTopItemViews(); getTopDefaultItemViews() keeps the order it was
 * given. The dialog works on its own copies and never reorders the caller's list.
 */
public class DragSortFoldDialog<T extends ItemTitle> extends Dialog {

    /**
     * Kind only chooses the icon each cell shows; any value other than KIND_FOLD gets the
     * project-group icon.
     */
    public static final int KIND_FOLD = 1;
    public static final int KIND_GROUP = 2;

    private final int kind;
    private final List<T> defaultItems = new ArrayList<>();
    private final List<T> items = new ArrayList<>();
    private final TextView tvTitle;
    private final GridView gridView;
    private final ItemAdapter adapter = new ItemAdapter();
    /**
     * Adapter position of the lifted item, or INVALID_POSITION when nothing is being dragged;
     * touch handling and cell marking both key off it.
     */
    private int dragPosition = AdapterView.INVALID_POSITION;

    public DragSortFoldDialog(Context context, int kind) {
        super(context);
        this.kind = kind;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_drag_sort_dialog);
        tvTitle = (TextView) findViewById(R.id.widget_drag_sort_title_txt);
        gridView = (GridView) findViewById(R.id.widget_drag_sort_grid);
        gridView.setAdapter(adapter);
        findViewById(R.id.widget_drag_sort_done_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                // Redraws so the pressed cell shows as selected; returning true keeps the long
                // press from also counting as a click.
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no item lifted, returning false lets the grid handle the touch itself,
                // including scrolling, clicks and long presses.
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return false;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        // The listener sits on the grid, so the point is already in grid
                        // coordinates; a point between cells gives INVALID_POSITION and is
                        // ignored.
                        int target = gridView.pointToPosition((int) event.getX(), (int) event.getY());
                        if (target != AdapterView.INVALID_POSITION && target != dragPosition) {
                            // Each step moves the item to the cell under the finger and follows it
                            // there, e.g. dragging from 0 over 2 turns A,B,C into B,C,A and leaves
                            // dragPosition at 2.
                            moveItem(dragPosition, target);
                            dragPosition = target;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release ends the drag; the refresh clears the selected mark.
                        dragPosition = AdapterView.INVALID_POSITION;
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // While a drag is live every event is consumed, so the grid does not scroll under
                // the finger.
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // 70% of the screen height, e.g. a 1920 px tall screen gives 1344; the width fills the
            // screen.
            int height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.7f);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }

    public void setTopItemViews(List<T> list) {
        // Clearing first makes each call replace the content; a null list leaves both lists empty.
        defaultItems.clear();
        items.clear();
        if (list != null) {
            defaultItems.addAll(list);
            items.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    /** The items in their current (dragged) order. */
    public List<T> getTopItemViews() {
        return items;
    }

    /** The items in the order they were given. */
    public List<T> getTopDefaultItemViews() {
        return defaultItems;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    private void moveItem(int from, int to) {
        // Removing and then inserting at the target index shifts each item between from and to by
        // one place toward from.
        T item = items.remove(from);
        items.add(to, item);
        adapter.notifyDataSetChanged();
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_drag_sort_item, parent, false);
            }
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.widget_drag_sort_item_img);
            TextView titleTextView = (TextView) convertView.findViewById(R.id.widget_drag_sort_item_txt);
            iconImageView.setImageResource(kind == KIND_FOLD ? R.mipmap.fold : R.mipmap.ic_project_group);
            titleTextView.setText(items.get(position).getTitle());
            // The item being dragged is marked until it is let go.
            convertView.setSelected(position == dragPosition);
            return convertView;
        }
    }
}
