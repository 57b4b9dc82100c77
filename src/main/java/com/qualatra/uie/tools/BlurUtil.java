/*
 * Blurs a bitmap cheaply in three steps. It shrinks the bitmap by SCALE, runs a horizontal box
 * blur and then a vertical one over the small pixel array, and scales the result back up. Scaling
 * back up softens the image further.
 */
package com.qualatra.uie.tools;

import android.graphics.Bitmap;

/**
 * 毛玻璃效果：缩小后做两遍均值模糊，再放大回原尺寸
 */
public class BlurUtil {
	private static final int SCALE = 8;
	private static final int RADIUS = 4;

	public static Bitmap blur(Bitmap bitmap) {
		// Each side is at least 1 pixel, so images narrower or shorter than 8 pixels still give a
		// valid bitmap.
		int width = Math.max(1, bitmap.getWidth() / SCALE);
		int height = Math.max(1, bitmap.getHeight() / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] pixels = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] temp = new int[width * height];
		boxBlur(pixels, temp, width, height, 1, width);
		// The second pass swaps roles. Columns become the lines, the step inside a column is
		// width, and the result is written back into pixels.
		boxBlur(temp, pixels, height, width, width, 1);
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return Bitmap.createScaledBitmap(out, bitmap.getWidth(), bitmap.getHeight(), true);
	}

	/**
	 * 沿一个方向做均值模糊。lines条线，每条len个点；step是线内相邻点的间隔，lineStep是相邻线起点的间隔。
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// The window is clipped at the edges, and count tracks how many pixels were
				// summed. With RADIUS 4, point 0 averages points 0 to 4, which is five values.
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
					int p = in[start + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					count++;
				}
				// Each channel is averaged on its own. The unsigned shift used for alpha keeps a
				// high alpha from turning negative before it is summed.
				out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
			}
		}
	}
}
