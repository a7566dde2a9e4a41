package com.galdalio.clash.view.zixing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads drawable resources as bitmaps, either downsampled by a power of two or scaled to an exact
 * size.
 */
public class RDrawableToBitMap {
    /**
     * 计算图片的缩放值
     *
     * @param options   BitmapFactory.Options
     * @param reqWidth  缩放后的宽度
     * @param reqHeight 缩放后的高度
     * @return inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                // The result is always a power of two, e.g. 2000×1500 requested at 400×300 gives
                // 4, which decodes to 500×375.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 根据 R.drawable 资源ID获取按比例缩放后的 bitmap
     *
     * @param resId     资源ID R.drawable.xxxx
     * @param reqWidth  缩放后的宽度
     * @param reqHeight 缩放后的高度
     */
    public static Bitmap getBitmapFromResource(Context context, int resId, int reqWidth,
                                               int reqHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            // Decode bounds only
            BitmapFactory.decodeResource(context.getResources(), resId, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The decoded bitmap is at least the requested size, not exactly that size.
            return BitmapFactory.decodeResource(context.getResources(), resId,
                    options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getScaledBitmapFromResource(Context context, int resId, int reqWidth,
                                                     int reqHeight) {
        try {
            // 解码原始图片
            Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            if (originalBitmap == null) {
                return null;
            }

            // 缩放到指定尺寸
            return Bitmap.createScaledBitmap(originalBitmap, reqWidth, reqHeight, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
