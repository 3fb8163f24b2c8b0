/*
 * Supplies a drawable for a cluster, given its item count.
 */
package com.zalvolio.gongpaipai.widget.Cluster;

import android.graphics.drawable.Drawable;

public interface ClusterRender {

    Drawable getDrawAble(int clusterNum);
}
