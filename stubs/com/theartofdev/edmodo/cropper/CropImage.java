/* Stand-in for com.theartofdev.edmodo:android-image-cropper's CropImage (not served on Maven Central; the served
 * com.vanniktech cropper's activity does not run here), written from the app's calls: the builder starts
 * CropImageActivity (a small crop screen in this package) for a result, and getActivityResult reads what it
 * returns: the Uri of the cropped JPEG file, or the error that stopped it. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7301;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 7302;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_ERROR = "com.theartofdev.edmodo.cropper.ERROR";
    static final String OPT_BUTTON_ICON = "buttonIcon";
    static final String OPT_MIN_WIDTH = "minWidth";
    static final String OPT_MIN_HEIGHT = "minHeight";
    static final String OPT_PADDING_RATIO = "paddingRatio";
    static final String OPT_FLIP = "flip";
    static final String OPT_ROTATE = "rotate";
    static final String OPT_COUNTER_ROTATE = "counterRotate";
    static final String OPT_TITLE = "title";

    private CropImage() {
    }

    /** An empty source Uri lets the user pick a picture (gallery or camera) first. */
    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The result of the crop screen, or null when it was cancelled. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** The icon of the button that confirms the crop. */
        public ActivityBuilder setCropMenuCropButtonIcon(int drawableRes) {
            options.putInt(OPT_BUTTON_ICON, drawableRes);
            return this;
        }

        /** A smaller crop is refused. */
        public ActivityBuilder setMinCropResultSize(int minWidth, int minHeight) {
            options.putInt(OPT_MIN_WIDTH, minWidth);
            options.putInt(OPT_MIN_HEIGHT, minHeight);
            return this;
        }

        /** The share of the picture left outside the first crop window on each side (0 = the whole picture). */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            options.putFloat(OPT_PADDING_RATIO, ratio);
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            options.putBoolean(OPT_FLIP, allow);
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            options.putBoolean(OPT_ROTATE, allow);
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allow) {
            options.putBoolean(OPT_COUNTER_ROTATE, allow);
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            options.putCharSequence(OPT_TITLE, title);
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtras(options);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped picture, a JPEG file. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
