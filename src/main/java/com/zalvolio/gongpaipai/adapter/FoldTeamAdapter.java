/*
 * Lists folds and groups by name, each row with a type icon and a delete button. The adapter is
 * itself the click listener of every delete button and passes the clicked view unchanged to the
 * Callback given at construction. The row position is carried as the view's tag, an Integer, from
 * which the callback can tell which entry was tapped.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.user.FoldTeam;

import java.util.List;

public class FoldTeamAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    private GPPApplication app;
    private LayoutInflater layoutInflater;
    private List<FoldTeam> foldTeamList;
    private Callback mCallback;

    public FoldTeamAdapter(Activity activity, List<FoldTeam> foldTeamList, Callback callback) {
        this.activity = activity;
        this.app = (GPPApplication) activity.getApplication();
        this.layoutInflater = LayoutInflater.from(activity);
        this.foldTeamList = foldTeamList;
        mCallback = callback;
    }

    public void refresh(List<FoldTeam> foldTeamList) {
        this.foldTeamList = foldTeamList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return foldTeamList.size();
    }

    @Override
    public Object getItem(int position) {
        return foldTeamList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_fold_team, null);
            holder.radioButton = (AppCompatTextView) convertView.findViewById(R.id.radio);
            holder.deleteImageView = (ImageView) convertView.findViewById(R.id.delete_fold);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FoldTeam foldTeam = foldTeamList.get(position);
        // Type "group" gets the project-group icon, and any other type gets the folder icon.
        // setBounds is needed because setCompoundDrawables uses the drawable's bounds as they are;
        // here they are set to its minimum width and height.
        if (foldTeam.getType().equals("group")) {
            Drawable drawable = activity.getResources().getDrawable(R.mipmap.ic_project_group);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.radioButton.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = activity.getResources().getDrawable(R.mipmap.fold);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.radioButton.setCompoundDrawables(drawable, null, null, null);
        }
        // The two leading spaces separate the name from the icon.
        holder.radioButton.setText("  " + foldTeam.getName());
        holder.deleteImageView.setOnClickListener(this);
        // The tag is reset on every bind so that a recycled row carries its current position.
        holder.deleteImageView.setTag(position);
        return convertView;
    }

    private class ViewHolder {
        public AppCompatTextView radioButton;
        public ImageView deleteImageView;
    }

    /**
     * Shared by every delete button; the callback tells rows apart only by the view's position
     * tag.
     */
    @Override
    public void onClick(View v) {
        mCallback.click(v);
    }

    public interface Callback {
        void click(View v);
    }

}
