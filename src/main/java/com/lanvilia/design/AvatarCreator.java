package com.lanvilia.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Turns a picked photo, a camera shot or a downloaded picture into a square avatar, and avatars to
 * and from the Base64 PNG text that the server and the database keep.
 */
public class AvatarCreator {

	/** Side of an avatar in dp. */
	private static final int AVATAR_SIZE_DP = 100;

	public static Bitmap decodeFromFile(Context context, File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int size = avatarSize(context);
		// Sample down by powers of two while the picture stays at least twice the avatar size.
		int sample = 1;
		while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return decodeFromCamera(context, BitmapFactory.decodeFile(file.getAbsolutePath(), options));
	}

	/** Crops the centre square and scales it to the avatar size. */
	public static Bitmap decodeFromCamera(Context context, Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		int size = avatarSize(context);
		return Bitmap.createScaledBitmap(square, size, size, true);
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap base64ToBitmap(String base64) {
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static int avatarSize(Context context) {
		return Math.round(AVATAR_SIZE_DP * context.getResources().getDisplayMetrics().density);
	}
}
