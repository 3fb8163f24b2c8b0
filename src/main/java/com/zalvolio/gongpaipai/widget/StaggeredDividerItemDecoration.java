package com.zalvolio.gongpaipai.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Equal gaps of spaceDp around and between the items of a vertical StaggeredGridLayoutManager:
 * the outer edges and the gaps between columns and rows are all the same width.
 */
public class StaggeredDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int spanCount;

    public StaggeredDividerItemDecoration(Context context, float spaceDp, int spanCount) {
        this.space = Math.round(spaceDp * context.getResources().getDisplayMetrics().density);
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanIndex = 0;
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            spanIndex = Math.max(0, ((StaggeredGridLayoutManager.LayoutParams) lp).getSpanIndex());
        }
        // Each column gives up the same share of the inner gaps, so all columns stay equally wide.
        outRect.left = space - spanIndex * space / spanCount;
        outRect.right = (spanIndex + 1) * space / spanCount;
        int position = parent.getChildAdapterPosition(view);
        outRect.top = position >= 0 && position < spanCount ? space : 0;
        outRect.bottom = space;
    }
}
