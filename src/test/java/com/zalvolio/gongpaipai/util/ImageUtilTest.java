package com.zalvolio.gongpaipai.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Where the overlay lands on the saved picture: B1/C4 watermark corners, B3 banner, B4 photo frame,
 * B1 front-camera mirror and rotation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

    private static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Asserts the red mark covers exactly [left, left+10) x [top, top+6) of the 100x80 result. */
    private static void assertMarkAt(Bitmap result, int left, int top) {
        assertEquals(100, result.getWidth());
        assertEquals(80, result.getHeight());
        assertEquals(Color.RED, result.getPixel(left, top));
        assertEquals(Color.RED, result.getPixel(left + 9, top + 5));
        assertEquals(Color.WHITE, result.getPixel(left - 1, top));
        assertEquals(Color.WHITE, result.getPixel(left + 10, top + 5));
        assertEquals(Color.WHITE, result.getPixel(left, top - 1));
        assertEquals(Color.WHITE, result.getPixel(left, top + 6));
    }

    @Test
    public void watermarkCornersAndBanner() {
        Bitmap src = solid(100, 80, Color.WHITE);
        Bitmap mark = solid(10, 6, Color.RED);
        // third argument is the horizontal margin, fourth the vertical one
        assertMarkAt(ImageUtil.createWaterMaskLeftBottom(src, mark, 5, 4), 5, 70);
        assertMarkAt(ImageUtil.createWaterMaskLeftTop(src, mark, 5, 4), 5, 4);
        assertMarkAt(ImageUtil.createWaterMaskRightTop(src, mark, 5, 4), 85, 4);
        assertMarkAt(ImageUtil.createWaterMaskRightBottom(src, mark, 5, 4), 85, 70);
        assertMarkAt(ImageUtil.createWaterMaskHorizontalCenter(src, mark, 3), 45, 3);
        // the source picture is left as it was
        assertEquals(Color.WHITE, src.getPixel(5, 70));
    }

    @Test
    public void photoFrameSurroundsPictureAndAddsTextBelow() {
        Bitmap src = solid(100, 80, Color.WHITE);
        Bitmap framed = ImageUtil.createTextBitmapBottom(Color.BLUE, src, null, 20f, Color.BLACK, null, 8, 4);
        assertEquals(116, framed.getWidth());
        assertEquals(96, framed.getHeight());
        assertEquals(Color.BLUE, framed.getPixel(7, 7));
        assertEquals(Color.WHITE, framed.getPixel(8, 8));
        assertEquals(Color.BLUE, framed.getPixel(108, 88));

        Bitmap withText = ImageUtil.createTextBitmapBottom(Color.BLUE, src, "时间： 1\n地点： 2", 20f, Color.BLACK, null, 8, 4);
        assertEquals(116, withText.getWidth());
        // two lines of text, each at least the text size, below the picture and its gap
        assertTrue(withText.getHeight() >= 96 + 4 + 40);
    }

    @Test
    public void mirrorAndRotate() {
        Bitmap src = solid(4, 2, Color.WHITE);
        src.setPixel(0, 0, Color.RED);
        Bitmap mirrored = ImageUtil.converBitmap(src);
        assertEquals(Color.RED, mirrored.getPixel(3, 0));
        Bitmap rotated = ImageUtil.rotateBitmap(src, 90);
        assertEquals(2, rotated.getWidth());
        assertEquals(4, rotated.getHeight());
        // clockwise: the top-left corner moves to the top-right
        assertEquals(Color.RED, rotated.getPixel(1, 0));
    }
}
