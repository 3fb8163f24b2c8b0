/*
 * Last guide page: it inflates fragment_guide3 once, caches it and wires its button in
 * onActivityCreated. Pressing that button closes the host guide activity and opens MainActivity.
 */
package com.zalvolio.gongpaipai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.MainActivity;

/**
 * Description: 引导页最后一屏
 */
public class GuideFragment3 extends Fragment implements View.OnClickListener{

    private View contentView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_guide3, container, false);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is attached here, after onCreateView has inflated and returned contentView.
        contentView.findViewById(R.id.guide_experience_now_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
                case R.id.guide_experience_now_btn:
                    // finish only schedules the guide activity to close, so the following
                    // startActivity still runs; with the guide gone, pressing back in MainActivity
                    // does not return to it.
                    getActivity().finish();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    break;
        }
    }

}
