/*
 * First guide page: it inflates fragment_guide1 once and keeps it in contentView, so later
 * onCreateView calls on the same fragment instance return that view instead of inflating it again.
 */
package com.zalvolio.gongpaipai.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvolio.gongpaipai.R;

public class GuideFragment1 extends Fragment{

    private View contentView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_guide1, container, false);
        }
        return contentView;
    }
}
