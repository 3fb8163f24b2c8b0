package com.zalvolio.gongpaipai.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout whose list is not its direct child: the pull starts a refresh only when
 * the view given to setViewGroup is scrolled to its top.
 */
public class ListViewSwipeRefreshLayout extends SwipeRefreshLayout {

    private View viewGroup;

    public ListViewSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ListViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewGroup(View viewGroup) {
        this.viewGroup = viewGroup;
    }

    @Override
    public boolean canChildScrollUp() {
        // A hidden list (empty state shown instead) never blocks the pull.
        if (viewGroup != null && viewGroup.getVisibility() == View.VISIBLE) {
            return viewGroup.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
