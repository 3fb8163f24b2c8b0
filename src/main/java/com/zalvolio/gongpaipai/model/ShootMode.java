/*
 * Enumerates five shooting modes, each tied to a string resource for its display name and a VIP
 * flag; as declared, every mode passes false, so isNeedVip returns false for all.
 */
package com.zalvolio.gongpaipai.model;

import com.zalvolio.gongpaipai.R;

public enum ShootMode {
    VIDEO(R.string.video, false),
    EDIT(R.string.edit, false),
    PICTURE(R.string.picture, false),
    PHOTO_FRAME(R.string.photo_frame, false),
    BANNER(R.string.banner, false);

    private int nameRes;
    private boolean needVip;

    ShootMode(int nameRes, boolean needVip) {
        this.nameRes = nameRes;
        this.needVip = needVip;
    }

    public int getNameRes() {
        return nameRes;
    }

    public boolean isNeedVip() {
        return needVip;
    }
}
