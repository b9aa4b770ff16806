// Replacement for uCrop's UCrop builder: packs the crop request into an Intent for
// UCropActivity and reads its answer.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    /** Extra keys of the request and of the answer (the output Uri, or the error). */
    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.input_uri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.output_uri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.error";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.aspect_x";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.aspect_y";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.max_width";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.max_height";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_SIZE_X, width);
        extras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.getOptionBundle());
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /** The Throwable that UCropActivity answered with, or null. */
    public static Throwable getError(Intent result) {
        // There is no getOutput here; the real UCrop also offers getOutput(Intent) for the cropped
        // image's Uri.
        if (result == null) {
            return null;
        }
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        static final String EXTRA_COMPRESSION_FORMAT_NAME = "com.yalantis.ucrop.compress_format";
        static final String EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.compress_quality";
        static final String EXTRA_HIDE_BOTTOM_CONTROLS = "com.yalantis.ucrop.hide_bottom_controls";
        static final String EXTRA_MAX_BITMAP_SIZE = "com.yalantis.ucrop.max_bitmap_size";
        static final String EXTRA_TOOLBAR_TITLE = "com.yalantis.ucrop.toolbar_title";
        static final String EXTRA_ALLOWED_GESTURES = "com.yalantis.ucrop.allowed_gestures";

        private final Bundle optionBundle = new Bundle();

        Bundle getOptionBundle() {
            return optionBundle;
        }

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            optionBundle.putString(EXTRA_COMPRESSION_FORMAT_NAME, format.name());
        }

        public void setCompressionQuality(int quality) {
            optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        public void setHideBottomControls(boolean hide) {
            optionBundle.putBoolean(EXTRA_HIDE_BOTTOM_CONTROLS, hide);
        }

        public void setMaxBitmapSize(int maxBitmapSize) {
            optionBundle.putInt(EXTRA_MAX_BITMAP_SIZE, maxBitmapSize);
        }

        public void setToolbarTitle(String title) {
            optionBundle.putString(EXTRA_TOOLBAR_TITLE, title);
        }

        public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) {
            optionBundle.putIntArray(EXTRA_ALLOWED_GESTURES, new int[] {tabScale, tabRotate, tabAspectRatio});
        }
    }
}
