// Replacement for uCrop's crop screen: crops without gestures as soon as it is created (largest
// centred area of the asked aspect ratio), writes the result and finishes.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the input and output Uris and the crop settings from the starting Intent in onCreate, then
 * decodes, centre-crops, scales down and writes the image without showing any screen. It sets
 * RESULT_OK with the output Uri, or UCrop.RESULT_ERROR with whatever was thrown, and finishes at
 * once, whereas uCrop's activity shows an editable crop view and waits for the user to confirm.
 */
public class UCropActivity extends Activity {
    /** Gesture kind for UCrop.Options.setAllowedGestures (gestures are not used here). */
    public static final int SCALE = 1;

    private static final int DEFAULT_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Uri source = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
            Uri destination = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
            if (source == null || destination == null) {
                throw new IllegalArgumentException("Both input and output Uri must be specified");
            }
            // The image is decoded as stored, without turning it to its EXIF orientation, unlike
            // uCrop, which applies that orientation when it loads the image.
            Bitmap bitmap = decode(source, request.getIntExtra(UCrop.Options.EXTRA_MAX_BITMAP_SIZE, 0));
            bitmap = cropCentre(bitmap, request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0),
                    request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0));
            bitmap = scaleDown(bitmap, request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0),
                    request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            String formatName = request.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
            Bitmap.CompressFormat format = formatName != null
                    ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
            int quality = request.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, DEFAULT_QUALITY);
            write(bitmap, destination, format, quality);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        } catch (Throwable t) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, t));
        }
        finish();
    }

    private Bitmap decode(Uri source, int maxBitmapSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (maxBitmapSize > 0) {
            options.inJustDecodeBounds = true;
            try (InputStream in = openInput(source)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int largest = Math.max(options.outWidth, options.outHeight);
            while (largest / options.inSampleSize > maxBitmapSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap;
        try (InputStream in = openInput(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image: " + source);
        }
        return bitmap;
    }

    private InputStream openInput(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot open input: " + source);
        }
        return in;
    }

    /** The largest centred area of ratio x:y; the whole bitmap when no ratio is given. */
    private static Bitmap cropCentre(Bitmap bitmap, float x, float y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (x <= 0 || y <= 0) {
            return bitmap;
        }
        int cropWidth = width;
        int cropHeight = Math.round(width * y / x);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round(height * x / y);
        }
        cropWidth = Math.max(1, Math.min(cropWidth, width));
        cropHeight = Math.max(1, Math.min(cropHeight, height));
        if (cropWidth == width && cropHeight == height) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }

    /** Scales down, keeping the ratio, so that the bitmap fits maxWidth x maxHeight. */
    private static Bitmap scaleDown(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (maxWidth <= 0 || maxHeight <= 0 || (width <= maxWidth && height <= maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private void write(Bitmap bitmap, Uri destination, Bitmap.CompressFormat format, int quality)
            throws IOException {
        OutputStream out = "file".equals(destination.getScheme())
                ? new FileOutputStream(new File(destination.getPath()))
                : getContentResolver().openOutputStream(destination);
        if (out == null) {
            throw new IOException("Cannot open output: " + destination);
        }
        try (OutputStream stream = out) {
            if (!bitmap.compress(format, quality, stream)) {
                throw new IOException("Cannot write image: " + destination);
            }
        }
    }
}
