/*
 * Fills a list of red packet records, one row per entry, showing the sender's nickname, the
 * creation time, the amount and an avatar. getView reuses recycled rows through a ViewHolder kept
 * in the view's tag, and refresh swaps in a new list and redraws.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.group.RedPacket;
import com.zalvolio.gongpaipai.widget.CircleImageView;

import java.util.List;

public class RedPacketListAdapter extends BaseAdapter {

    private Activity activity;
    private GPPApplication app;
    private LayoutInflater layoutInflater;

    private List<RedPacket> redPacketList;

    private class ViewHolder {
        public TextView userTextView;
        public TextView timeTextView;
        public TextView amountTextView;
        public CircleImageView userImageView;
    }

    public RedPacketListAdapter(Activity activity, List<RedPacket> items) {
        this.activity = activity;
        app = (GPPApplication) activity.getApplication();
        layoutInflater = LayoutInflater.from(activity);
        // Keeps the caller's list reference, so its contents show on the next redraw.
        redPacketList = items;
    }

    public void refresh(List<RedPacket> items) {
        redPacketList = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return redPacketList.size();
    }

    @Override
    public Object getItem(int i) {
        return redPacketList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no recycled row is available. A row is then inflated, its child views
        // are looked up once and the holder is stored in the tag; otherwise the holder is read
        // back from the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.red_packet_item_layout, null);

            viewHolder.userTextView = (TextView) view.findViewById(R.id.red_packet_item_name_txt);
            viewHolder.timeTextView = (TextView) view.findViewById(R.id.red_packet_item_time_txt);
            viewHolder.amountTextView = (TextView) view.findViewById(R.id.red_packet_item_amount_txt);
            viewHolder.userImageView = (CircleImageView) view.findViewById(R.id.red_packet_item_icon_img);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        RedPacket redPacket = redPacketList.get(i);

        viewHolder.userTextView.setText(redPacket.getNickName());
        viewHolder.timeTextView.setText(redPacket.getCreateDtm());

        // The stored amount is divided by 100.0 and shown followed by 元. 1234 shows as 12.34元, and
        // 500 as 5.0元 because String.valueOf keeps one decimal place.
        double amount = redPacket.getAmount() / 100.0;
        viewHolder.amountTextView.setText(String.valueOf(amount) + "元");

        app.userIconLoader(redPacket.getHeadImg(), viewHolder.userImageView);

        return view;
    }

}
