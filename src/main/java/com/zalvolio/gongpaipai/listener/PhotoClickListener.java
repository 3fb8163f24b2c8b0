/*
 * Single parameterless callback invoked on a photo click.
 */
package com.zalvolio.gongpaipai.listener;

public interface PhotoClickListener {

    void onPhotoClick();
}
