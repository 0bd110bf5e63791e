/*
 * Shrinks images in two ways: decoding at a power-of-two sample size so the longer side fits 1280
 * pixels, and re-encoding as JPEG at lower quality until the bytes fit a size limit.
 */
package com.miveto.voicelove.util;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapCompressor {

	private static final int MAX_SIDE = 1280;

	/** 按采样率解码，长边不超过 1280 像素；读不到时为 null */
	public static Bitmap compressImageFromFile(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// For a 4000×3000 image the sample goes 1 → 2 → 4, since 4000/4 = 1000 ≤ 1280, so the
		// result is about 1000×750. An unreadable file reports no size and decodes to null.
		while (side / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 逐步降低 JPEG 质量直到不超过 maxKb 千字节，返回重新解码的图 */
	public static Bitmap compressBitmap(Bitmap bitmap, int maxKb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Size is compared in whole kilobytes rounded down, and quality drops by 10 each round.
		// The loop stops at quality 10 even if the image is still over maxKb.
		while (out.size() / 1024 > maxKb && quality > 10) {
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		byte[] bytes = out.toByteArray();
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
