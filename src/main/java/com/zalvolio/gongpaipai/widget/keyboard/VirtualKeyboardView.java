/*
 * Builds its key table once in the constructor, one map per grid position holding a single "name"
 * entry, and serves it to the grid through KeyAdapter. The adapter takes the backspace label from
 * a string resource and disables every other key whose name is empty, so blank keys neither take
 * clicks nor look active. Subclasses choose the key-9 text through the protected constructor.
 */
package com.zalvolio.gongpaipai.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * In-page keypad for an amount: a "hide" bar on top of a 3 x 4 grid of keys. Key positions:
 * 0-8 are "1"-"9", 9 is ".", 10 is "0" and 11 is backspace. Each key's text is the "name" entry
 * of getValueList() at its position; the screen handles the clicks on getGridView().
 */
public class VirtualKeyboardView extends RelativeLayout {

    /** Position of the backspace key. */
    public static final int KEY_BACKSPACE = 11;

    private RelativeLayout layoutBack;
    private GridView gridView;
    private ArrayList<Map<String, String>> valueList;

    public VirtualKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    /**
     * @param withPoint whether key 9 is "." (amount) or left blank (whole numbers)
     */
    protected VirtualKeyboardView(Context context, AttributeSet attrs, boolean withPoint) {
        super(context, attrs);
        // Inflated with this view as parent and attached, so the layout's views become children of
        // this RelativeLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.widget_keyboard, this, true);
        layoutBack = (RelativeLayout) view.findViewById(R.id.widget_keyboard_back_rl);
        gridView = (GridView) view.findViewById(R.id.widget_keyboard_grid);

        valueList = new ArrayList<>();
        for (int i = 0; i <= KEY_BACKSPACE; i++) {
            String name;
            if (i < 9) {
                name = String.valueOf(i + 1);
            } else if (i == 9) {
                name = withPoint ? "." : "";
            } else if (i == 10) {
                name = "0";
            } else {
                // Backspace gets an empty name; the adapter shows its label from resources
                // instead.
                name = "";
            }
            Map<String, String> map = new HashMap<>();
            map.put("name", name);
            valueList.add(map);
        }
        gridView.setAdapter(new KeyAdapter());
    }

    public RelativeLayout getLayoutBack() {
        return layoutBack;
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * Returns the table the adapter reads, so changing a name here changes what that key shows the
     * next time it is drawn.
     */
    public ArrayList<Map<String, String>> getValueList() {
        return valueList;
    }

    private class KeyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return valueList.size();
        }

        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position, which the blank keys
            // need.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // A blank key does nothing, so it takes no clicks.
            return position == KEY_BACKSPACE || valueList.get(position).get("name").length() > 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_keyboard_key_item, parent, false);
            }
            TextView keyTextView = (TextView) convertView.findViewById(R.id.widget_keyboard_key_txt);
            // Backspace is matched by position, so its label comes from the string resource
            // whatever its name entry holds.
            if (position == KEY_BACKSPACE) {
                keyTextView.setText(R.string.widget_keyboard_delete);
            } else {
                keyTextView.setText(valueList.get(position).get("name"));
            }
            // A recycled cell may come from a key in another state, so its enabled state is set
            // again each time; e.g. in whole-number mode key 9 is drawn disabled.
            convertView.setEnabled(isEnabled(position));
            return convertView;
        }
    }
}
