/*
 * Supplies the rows for a list of shoot modes, each showing the mode's name and a VIP badge. The
 * row at selectIndex is drawn in white and the others in the default colour, and setSelectIndex
 * moves the highlight and redraws every row.
 */
package com.zalvolio.gongpaipai.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.ShootMode;

public class ShootModeAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    private ShootMode[] shootModeArray;
    /**
     * Starts at 0, the int default, so the first mode is highlighted until setSelectIndex is
     * called; an index outside the array highlights nothing.
     */
    private int selectIndex;

    public ShootModeAdapter(Context context, ShootMode[] items) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        shootModeArray = items;
    }

    public void setSelectIndex(int index) {
        selectIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shootModeArray.length;
    }

    @Override
    public Object getItem(int i) {
        return shootModeArray[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Inflates a row and caches its views in the tag only when no recycled view is supplied.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.shoot_mode_item_layout, null);

            viewHolder.nameTextView = (TextView) view.findViewById(R.id.shoot_mode_item_name_txt);
            viewHolder.vipImageView = (ImageView) view.findViewById(R.id.shoot_mode_item_vip_img);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        ShootMode shootMode = shootModeArray[i];
        viewHolder.nameTextView.setText(shootMode.getNameRes());
        // INVISIBLE rather than GONE keeps the badge's space, so rows keep the same layout whether
        // or not the mode needs VIP.
        viewHolder.vipImageView.setVisibility(shootMode.isNeedVip() ? View.VISIBLE : View.INVISIBLE);

        // Both branches set a colour because a recycled row may still carry the colour from
        // another position.
        if (i == selectIndex)
            viewHolder.nameTextView.setTextColor(Color.WHITE);
        else
            viewHolder.nameTextView.setTextColor(ActivityCompat.getColor(context, R.color.shoot_mode_def_text));

        return view;
    }

    private class ViewHolder {
        public TextView nameTextView;
        public ImageView vipImageView;
    }

}
