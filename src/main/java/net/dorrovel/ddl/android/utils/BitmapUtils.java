/*
 * Static helpers that load, downsample, rotate, rescale, clip and save bitmaps. The usual path
 * decodes a file with compress, which picks a sample size from maxLength, then rotates it by the
 * degree getBitmapDegree reads from EXIF, then writes it as a quality-100 JPEG with saveBitmap.
 * The clipping helpers draw a mask shape onto a new bitmap and composite the source over it with
 * SRC_IN, so only pixels inside the shape remain. Passing MAX_ORIG as maxLength turns off size
 * limiting in compress and Scale.
 */
package net.dorrovel.ddl.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
	public static final int BITMAP_NOT_SCALE = -1;
	public static final int BITMAP_RADIAON = 5;

	private static final int BITMAP_QUALITY = 100;

	public static final int MAX_ORIG = -1;
	public static final int MAX_1500 = 1500;
	public static final int MAX_800 = 800;
	public static final int MAX_100 = 100;
	public static final int MAX_85 = 85;
	public static final int MAX_80 = 80;

	/**
	 * Returns dest's absolute path, or null when dest is null or writing fails.
	 */
	public static String compressScaleAndSave(String path, File dest,
			int maxLength) {

		Bitmap bitmap = compress(path, maxLength);
		return saveBitmap(bitmap, dest);

	}

	/**
	 * Gives 90, 180 or 270 for the matching EXIF rotations. It gives 0 for any other orientation,
	 * a missing tag or an unreadable file.
	 */
	public static int getBitmapDegree(String path) {
		int degree = 0;

		try {
			ExifInterface exifInterface;
			exifInterface = new ExifInterface(path);
			String attribute = exifInterface
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			// images without an orientation tag are treated as not rotated
			int orientation = attribute == null ? 0 : Integer.valueOf(attribute);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return degree;
	}

	public static String compressScaleAndRotate(String path, File dest,
			int maxLength, int rotate) {
		Bitmap bitmap = compress(path, maxLength);
		bitmap = rotate(bitmap, rotate);
		return saveBitmap(bitmap, dest);

	}

	public static Bitmap compressScaleAndRotate(String path, int maxLength,
			int rotate) {
		Bitmap bitmap = compress(path, maxLength);
		return rotate(bitmap, rotate);
	}

	public static Bitmap rotate(Bitmap bitmap, int degree) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	public static Bitmap compress(String filePath, int maxLength) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int width = options.outWidth;
		int height = options.outHeight;

		int ratio = 1;

		if (maxLength != MAX_ORIG) {

			// The longer side picks the ratio, and a square uses its width. For example, 3200 wide
			// with a limit of 800 gives 4, so the result is 800 wide. 2400 gives 3, which the
			// decoder rounds down to 2, so the result is 1200 wide, still above the limit.
			if (width >= height && width > maxLength) {
				ratio = width / maxLength;
			} else if (height > width && height > maxLength) {
				ratio = height / maxLength;
			}

		}

		options.inSampleSize = ratio;
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, options);
	}

	public static Bitmap Scale(Bitmap bitmap, int maxLength) {
		if (bitmap == null) {
			return null;
		}
		if (maxLength != MAX_ORIG) {

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float scaling = 1.0f;

			// The longer side is scaled to exactly maxLength. For example, 2000x1000 with a limit
			// of 800 scales by 0.4 to 800x400. A bitmap within the limit keeps a factor of 1.
			if (width >= height && width > maxLength) {
				scaling = (float) maxLength / (float) width;
			} else if (width < height && height > maxLength) {
				scaling = (float) maxLength / (float) height;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scaling, scaling);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
					matrix, true);
		}

		return bitmap;
	}

	public static String compressQuality(Bitmap bm) {

		return null;
	}

	/**
	 * Returns null when dest is null or an exception is thrown, and otherwise dest's absolute
	 * path.
	 */
	public static String saveBitmap(Bitmap bitmap, File dest) {
		FileOutputStream fos = null;
		String filePath = null;
		try {
			if (dest != null) {
				fos = new FileOutputStream(dest);
			} else {
				return null;
			}

			if (bitmap.compress(Bitmap.CompressFormat.JPEG, BITMAP_QUALITY, fos)) {
				fos.flush();
				fos.close();
			}
			filePath = dest.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	public static Bitmap setBitmapRadian(Bitmap bitmap, int radian) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// ARGB_4444 keeps an alpha channel, so the corners outside the mask stay transparent.
		Bitmap bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bgBitmap);
		Paint paint = new Paint();

		Rect src = new Rect(0, 0, width, height);
		Rect dst = src;
		RectF rectF = new RectF(dst);
		float roundPx = radian;

		int bgColor = 0xff424242;

		paint.setAntiAlias(true);
		paint.setARGB(0, 0, 0, 0);
		paint.setColor(bgColor);
		// The mask must be drawn before SRC_IN is set. SRC_IN keeps source pixels only where the
		// mask has alpha, so only the mask's alpha matters, not its colour.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return bgBitmap;
	}

	/**
	 * circular is the output side length in pixels. The circle's radius is side/2 - 5, so 100 gives
	 * a 90-pixel circle centred at 50,50. Only the bitmap's top-left side x side region is drawn,
	 * unscaled.
	 */
	public static Bitmap setCircleBitmap(Bitmap bitmap, int circular) {
		// The output is always circular by circular pixels, whatever the source size.
		Bitmap output = Bitmap
				.createBitmap(circular, circular, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(0, 0, 0, 0);
		int bgColor = 0xff424242;
		paint.setColor(bgColor);
		Rect src = new Rect(0, 0, circular, circular);
		Rect dst = src;
		canvas.drawCircle(circular / 2, circular / 2, circular / 2 - 5, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * Counts bytes as row stride times height. For example, a 100x100 ARGB_8888 bitmap has
	 * 400-byte rows, giving 40,000 bytes.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

}
