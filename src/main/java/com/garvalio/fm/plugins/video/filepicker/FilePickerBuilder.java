package com.garvalio.fm.plugins.video.filepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens FilePickerActivity, which answers request code 233 with the picked paths in the
 * "SELECTED_PHOTOS" list. The picker has no camera, document or select-all features, so those
 * switches change nothing.
 */
public class FilePickerBuilder {

    /**
     * Extra keys shared with FilePickerActivity, which reads the two booleans as false and the
     * count as 1 when they are absent.
     */
    static final String EXTRA_IMAGES = "images";
    static final String EXTRA_VIDEOS = "videos";
    static final String EXTRA_MAX_COUNT = "maxCount";

    private final Intent intent = new Intent();

    /**
     * Each call returns a new builder with its own Intent, so options never carry over from one
     * pick to the next.
     */
    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder enableCameraSupport(boolean status) {
        return this;
    }

    public FilePickerBuilder enableDocSupport(boolean status) {
        return this;
    }

    public FilePickerBuilder enableSelectAll(boolean status) {
        return this;
    }

    public FilePickerBuilder enableImagePicker(boolean status) {
        intent.putExtra(EXTRA_IMAGES, status);
        return this;
    }

    public FilePickerBuilder enableVideoPicker(boolean status) {
        intent.putExtra(EXTRA_VIDEOS, status);
        return this;
    }

    public FilePickerBuilder setMaxCount(int count) {
        intent.putExtra(EXTRA_MAX_COUNT, count);
        return this;
    }

    /**
     * The class is set at launch, so the options set before it are all carried. The result returns
     * to this Activity's onActivityResult.
     */
    public void pickPhoto(Activity context) {
        intent.setClass(context, FilePickerActivity.class);
        context.startActivityForResult(intent, 233);
    }
}
