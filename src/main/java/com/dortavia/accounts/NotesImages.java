/*
 * Prepares photo bytes for notes: it reads attachments under a size cap, detects JPEG or PNG from
 * leading bytes, decodes downscaled bitmaps and re-encodes them. The BitmapFactory path also
 * applies EXIF orientation. share decides whether the original bytes can be kept as the full
 * image, builds a small JPEG thumbnail, and throws IOException when either exceeds its limit.
 */
package com.dortavia.accounts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class NotesImages {
	/**
	 * Caps on encoded sizes: 64 KiB for thumbnails, and 12 MiB for full photos and for attachments
	 * read from streams.
	 */
	static final int THUMB_LIMIT = 64 * 1024;
	static final int PHOTO_LIMIT = 12 * 1024 * 1024;
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};

	static final class SharedPhoto {
		final byte[] full;
		final byte[] thumbnail;
		final String mime;

		SharedPhoto(byte[] full, byte[] thumbnail, String mime) {
			this.full = full;
			this.thumbnail = thumbnail;
			this.mime = mime;
		}
	}

	private NotesImages() {}

	/**
	 * On the ImageDecoder path the decoded bitmap's longest side is at most 300; the older path
	 * may leave it up to twice that.
	 */
	static byte[] thumbnail(byte[] bytes) throws IOException {
		return encode(decode(bytes, 300), Bitmap.CompressFormat.WEBP, 86);
	}

	/**
	 * Original bytes are kept when they are PNG, or JPEG without a non-normal orientation tag.
	 * Other formats and rotated or flipped JPEGs are decoded to at most 2560 and re-encoded: PNG
	 * when the bitmap has alpha, otherwise JPEG at quality 92.
	 */
	static SharedPhoto share(byte[] original) throws IOException {
		byte[] full = original;
		String mime = mime(original, 0);
		if (mime == null || "image/jpeg".equals(mime) && needsOrientation(original)) {
			Bitmap photo = decode(original, 2560);
			boolean transparent = photo.hasAlpha();
			full = encode(photo, transparent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92);
			// An oversized PNG is wiped and replaced by a JPEG of the same bitmap, dropping
			// transparency to fit the limit.
			if (transparent && full.length > PHOTO_LIMIT) {
				Arrays.fill(full, (byte) 0);
				transparent = false;
				full = encode(photo, Bitmap.CompressFormat.JPEG, 92);
			}
			mime = transparent ? "image/png" : "image/jpeg";
		}
		// The thumbnail is always decoded from the original bytes, whether or not full was
		// re-encoded.
		byte[] thumbnail = encode(decode(original, 240), Bitmap.CompressFormat.JPEG, 81);
		if (full.length > PHOTO_LIMIT || thumbnail.length > THUMB_LIMIT)
			throw new IOException("Fotobestand is te groot");
		return new SharedPhoto(full, thumbnail, mime);
	}

	static byte[] readAttachment(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) != -1) {
			// Checked before writing, so the buffer never grows past PHOTO_LIMIT; e.g. with 100
			// bytes of room left, an 8192-byte read fails.
			if (read > PHOTO_LIMIT - output.size())
				throw new IOException("Fotobestand is te groot");
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	/**
	 * Compares the bytes from offset against the JPEG start bytes and then PNG_SIGNATURE; returns
	 * null for data that is too short or unmatched.
	 */
	static String mime(byte[] data, int offset) {
		if (data.length - offset >= 3 && data[offset] == (byte) 0xff &&
				data[offset + 1] == (byte) 0xd8 && data[offset + 2] == (byte) 0xff)
			return "image/jpeg";
		if (data.length - offset < PNG_SIGNATURE.length) return null;
		for (int index = 0; index < PNG_SIGNATURE.length; index++) {
			if (data[offset + index] != PNG_SIGNATURE[index]) return null;
		}
		return "image/png";
	}

	/**
	 * The accepted range runs from flip-horizontal through rotate-270, which is every defined
	 * ExifInterface orientation other than normal and undefined. Unreadable EXIF counts as needing
	 * none.
	 */
	private static boolean needsOrientation(byte[] bytes) {
		try {
			int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			return orientation >= ExifInterface.ORIENTATION_FLIP_HORIZONTAL
					&& orientation <= ExifInterface.ORIENTATION_ROTATE_270;
		} catch (IOException error) {
			return false;
		}
	}

	private static byte[] encode(Bitmap image, Bitmap.CompressFormat format, int quality)
			throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (!image.compress(format, quality, output))
			throw new IOException("Foto kon niet worden gecodeerd");
		return output.toByteArray();
	}

	/**
	 * limit bounds the longest side. On API 28 and newer, ImageDecoder scales to fit into a
	 * software bitmap, never upscaling and never going below 1px; e.g. 4000x3000 with limit 300
	 * gives scale .075 and 300x225.
	 */
	static Bitmap decode(byte[] bytes, int limit) throws IOException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
					(decoder, info, source) -> {
						int width = info.getSize().getWidth(), height = info.getSize().getHeight();
						float scale = Math.min(1f, (float) limit / Math.max(width, height));
						decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
								Math.max(1, Math.round(height * scale)));
						decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
					});
		}
		// On older APIs, a bounds-only pass rejects undecodable data. Then inSampleSize doubles
		// while the longest side stays above twice the limit: 4000 with limit 300 goes 4000, 2000,
		// 1000, 500 and stops at 8, leaving about 500px.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			throw new IOException("Image format unsupported");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > limit * 2)
			options.inSampleSize *= 2;
		Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		if (source == null) throw new IOException("Image decode failed");
		// Missing or unreadable EXIF leaves the bitmap as decoded.
		ExifInterface exif;
		try {
			exif = new ExifInterface(new ByteArrayInputStream(bytes));
		} catch (IOException error) {
			return source;
		}
		Matrix matrix = new Matrix();
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
			case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
			case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
			// Transposed and transverse orientations combine a quarter turn with a horizontal
			// mirror.
			case ExifInterface.ORIENTATION_TRANSPOSE -> {matrix.setRotate(90); matrix.postScale(-1, 1);}
			case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
			case ExifInterface.ORIENTATION_TRANSVERSE -> {matrix.setRotate(-90); matrix.postScale(-1, 1);}
			case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
			default -> {return source;}
		}
		// Redraws the source through the orientation matrix into a new bitmap, with filtering
		// smoothing the transformed pixels.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
