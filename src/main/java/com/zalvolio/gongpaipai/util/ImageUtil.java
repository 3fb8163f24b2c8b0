/*
 * Bitmap helpers built on Canvas and Matrix. The four corner methods and the centred banner only
 * work out a top-left point and pass it to drawMark, which copies the source into a fresh
 * ARGB_8888 bitmap and paints the mark on the copy. markWidth and markHeight treat a null mark as
 * size 0, so positions still compute. The frame builder lays out its text first, because the text
 * height decides the output size. Rotation, mirroring and scaling go through Bitmap.createBitmap
 * or createScaledBitmap; only rotateBitmap may return its input unchanged.
 */
package com.zalvolio.gongpaipai.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：水印、横幅、相框的合成，旋转、镜像、缩放，View 截图，保存 JPEG，读取 EXIF 角度。
 * 合成都返回新的 Bitmap，原图不变。
 */
public class ImageUtil {

    /**
     * 描述：把界面上已布局好的 View 画成 Bitmap（不含 View 自身的旋转）；尚未布局的先按内容大小测量布局。
     * 宽或高为 0 时返回 null。
     */
    public static Bitmap viewToBitmap(View view) {
        // A view that has not been laid out reports size 0; measuring with UNSPECIFIED lets it
        // take its content size.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Still empty after measuring, so there is nothing to draw.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 keeps transparent areas of the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // draw applies none of the transforms the parent would, so the image comes out unrotated.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 描述：按比例缩放
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // Rounds each side: 1001 x 0.5 = 500.5, which rounds to 501.
        return scaleBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    /**
     * 描述：缩放到指定宽高（至少 1 像素）
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        // Clamped to at least 1 because a zero size cannot be created; filter true smooths the
        // result.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, dstWidth), Math.max(1, dstHeight), true);
    }

    /**
     * 描述：顺时针旋转 degrees 度
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Multiples of 360, including 0 and -360, return the same object, not a copy.
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 rotation swaps width and height in the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 描述：左右镜像（前置摄像头的照片）
     */
    public static Bitmap converBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Scale -1 on x flips the image; createBitmap moves the flipped result back into positive
        // coordinates, so no translate is needed.
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 描述：保存为 JPEG（质量 100），自动建上级目录；bitmap 为 null 时不写文件。
     */
    public static void bitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // Creates missing parent folders; if that fails, opening the stream throws and the catch
        // below handles it.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG drops the alpha channel, so transparent areas become opaque; quality 100 keeps
            // the most detail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            // Failures are printed, not rethrown; the method returns normally either way.
            e.printStackTrace();
        } finally {
            // Closes in finally so the file handle is released even when compress or flush fails.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 描述：读取照片 EXIF 的方向，返回需顺时针旋转的角度 0/90/180/270。
     */
    public static int readPictureDegree(String path) {
        try {
            // An unreadable file throws IOException, which yields 0 below.
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    // Normal, flipped and transposed orientations all give 0; only pure rotations
                    // are reported.
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 描述：水印放在左下角，距左边 paddingLeft、距底边 paddingBottom。
     */
    public static Bitmap createWaterMaskLeftBottom(Bitmap src, Bitmap watermark, int paddingLeft, int paddingBottom) {
        // Example: a 1000-high photo, an 80-high mark and paddingBottom 20 put the mark's top at
        // 900.
        return drawMark(src, watermark, paddingLeft,
                src.getHeight() - markHeight(watermark) - paddingBottom);
    }

    /**
     * 描述：水印放在左上角
     */
    public static Bitmap createWaterMaskLeftTop(Bitmap src, Bitmap watermark, int paddingLeft, int paddingTop) {
        return drawMark(src, watermark, paddingLeft, paddingTop);
    }

    /**
     * 描述：水印放在右上角
     */
    public static Bitmap createWaterMaskRightTop(Bitmap src, Bitmap watermark, int paddingRight, int paddingTop) {
        // x = photo width - mark width - padding: 1920 - 300 - 30 = 1590.
        return drawMark(src, watermark, src.getWidth() - markWidth(watermark) - paddingRight, paddingTop);
    }

    /**
     * 描述：水印放在右下角
     */
    public static Bitmap createWaterMaskRightBottom(Bitmap src, Bitmap watermark, int paddingRight, int paddingBottom) {
        return drawMark(src, watermark, src.getWidth() - markWidth(watermark) - paddingRight,
                src.getHeight() - markHeight(watermark) - paddingBottom);
    }

    /**
     * 描述：横幅水平居中放在顶部，距顶边 paddingTop。
     */
    public static Bitmap createWaterMaskHorizontalCenter(Bitmap src, Bitmap watermark, int paddingTop) {
        // Integer division drops the half pixel: (1080 - 301) / 2 = 389.
        return drawMark(src, watermark, (src.getWidth() - markWidth(watermark)) / 2, paddingTop);
    }

    /**
     * 描述：相框。照片四周留 padding 宽的 bgColor 边，照片下方隔 topPadding 写多行文字（按 \n 及照片宽度换行），
     * 文字下方再留 padding。text 为空时只有边框。typeface 为 null 时用默认字体。
     */
    public static Bitmap createTextBitmapBottom(int bgColor, Bitmap src, String text, float textSize, int textColor,
                                                Typeface typeface, int padding, int topPadding) {
        StaticLayout layout = null;
        int textHeight = 0;
        // Text is laid out before the output is sized, because its height decides the total
        // height.
        if (!TextUtils.isEmpty(text)) {
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
            // Wraps at the photo width, not the framed width, so text lines up with the photo's
            // edges; line breaks in text also start new lines.
            layout = new StaticLayout(text, paint, src.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
            // topPadding counts only when there is text, so empty text gives a plain border.
            textHeight = topPadding + layout.getHeight();
        }

        int width = src.getWidth() + padding * 2;
        // Example: a 1000-high photo, padding 40, topPadding 20 and 120-high text give 40 + 1000 +
        // 140 + 40 = 1220.
        int height = padding + src.getHeight() + textHeight + padding;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Fills the whole canvas first, so the border and the area behind the text take bgColor.
        canvas.drawColor(bgColor);
        canvas.drawBitmap(src, padding, padding, null);
        if (layout != null) {
            canvas.save();
            // StaticLayout draws from (0,0), so the origin moves under the photo; save and restore
            // undo the shift.
            canvas.translate(padding, padding + src.getHeight() + topPadding);
            layout.draw(canvas);
            canvas.restore();
        }
        return result;
    }

    /**
     * 把 src 复制到新的 Bitmap 上，再在 (left, top) 处画上水印；水印为 null 时只有原图。
     */
    private static Bitmap drawMark(Bitmap src, Bitmap watermark, int left, int top) {
        // The output keeps the source size, so any part of a mark placed outside it is clipped.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        if (watermark != null) {
            canvas.drawBitmap(watermark, left, top, null);
        }
        return result;
    }

    /**
     * Null counts as zero width, so the mark position reduces to the plain padding offset.
     */
    private static int markWidth(Bitmap watermark) {
        return watermark != null ? watermark.getWidth() : 0;
    }

    private static int markHeight(Bitmap watermark) {
        return watermark != null ? watermark.getHeight() : 0;
    }
}
