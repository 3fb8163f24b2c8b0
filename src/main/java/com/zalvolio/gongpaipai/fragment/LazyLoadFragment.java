/*
 * Defers a fragment's loading until its view exists and it is the visible page, and stops the
 * loading when the page is hidden. onCreateView and setUserVisibleHint both go through checkLoad
 * because either can happen first.
 */
package com.zalvolio.gongpaipai.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvolio.gongpaipai.BaseFragment;

/**
 * 懒加载 Fragment：视图建好且对用户可见时才调用 lazyLoad()，变为不可见时调用 stopLoad()。
 */
public abstract class LazyLoadFragment extends BaseFragment {

    private View contentView;
    private boolean isInit; // 视图已创建
    private boolean isLoad; // 已加载过且尚未停止

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setContentView supplies the layout id; contentView backs findViewById.
        contentView = inflater.inflate(setContentView(), container, false);
        isInit = true;
        checkLoad();
        return contentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkLoad();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isInit = false;
        // Cleared so that a recreated view loads again.
        isLoad = false;
    }

    private void checkLoad() {
        if (!isInit) {
            return;
        }
        // Runs on every check that finds the page visible, so each return to the page loads again.
        if (getUserVisibleHint()) {
            lazyLoad();
            isLoad = true;
        } else if (isLoad) {
            stopLoad();
            isLoad = false;
        }
    }

    /**
     * 内容布局 id
     */
    protected abstract int setContentView();

    /**
     * 可见时加载数据，在这里查找控件
     */
    protected abstract void lazyLoad();

    /**
     * 变为不可见时停止加载
     */
    protected void stopLoad() {
        dismissLoadingDialog();
    }

    /**
     * Valid only after onCreateView has set contentView.
     */
    protected View findViewById(int id) {
        return contentView.findViewById(id);
    }
}
