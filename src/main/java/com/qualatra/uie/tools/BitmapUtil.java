/*
 * Static helpers that decode raw resources into bitmaps and resize an existing bitmap with a
 * scaling matrix. Decoding saves memory either through a smaller pixel format or through sampling.
 */
package com.qualatra.uie.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

/**
 * 图片读取与缩放
 */
public class BitmapUtil {

	/**
	 * 以最省内存的方式读取本地资源的图片
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha, so transparent areas do
		// not stay transparent.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * 按采样率inSampleSize读取资源图片，2表示宽高各取一半
	 */
	public static Bitmap decodeSampledBitmapFromStream(Context context, int resId, int inSampleSize) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = inSampleSize;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * 把图片缩放到newWidth x newHeight
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);
		// Scaling is filtered, and each axis scales on its own. For example, 200x100 to 100x100
		// scales x by 0.5 and y by 1, which distorts the aspect ratio.
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}
}
