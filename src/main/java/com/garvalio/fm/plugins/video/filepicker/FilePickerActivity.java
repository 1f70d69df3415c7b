/*
 * Builds one list of file paths from the media store, images first and then videos, as the
 * launching Intent's extras allow. Taps collect distinct paths in selected. When their count
 * reaches the maxCount extra, which defaults to 1, the screen returns RESULT_OK with them under
 * SELECTED_PHOTOS.
 */
package com.garvalio.fm.plugins.video.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paths of the device's media of the kinds that FilePickerBuilder enabled. Each tap picks
 * one, and the screen returns once the max count is picked; back returns RESULT_CANCELED.
 */
public class FilePickerActivity extends ListActivity {

    private final ArrayList<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> paths = new ArrayList<>();
        if (getIntent().getBooleanExtra(FilePickerBuilder.EXTRA_IMAGES, false)) {
            // Images are queried before videos, so with both enabled the image paths come first.
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths);
        }
        if (getIntent().getBooleanExtra(FilePickerBuilder.EXTRA_VIDEOS, false)) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, paths);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
    }

    private void query(Uri uri, ArrayList<String> paths) {
        // A device without that media, or without a media provider, gives no cursor or an empty one.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is DATA, the only column asked for; a row without a path adds null.
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String path = (String) l.getItemAtPosition(position);
        // Tapping the same path again doesn't count twice, so the screen waits for distinct picks.
        if (!selected.contains(path)) {
            selected.add(path);
        }
        // With maxCount 1 the first tap returns, and with 3 the third distinct path does. A
        // maxCount of 0 or less also returns on the first tap.
        if (selected.size() >= getIntent().getIntExtra(FilePickerBuilder.EXTRA_MAX_COUNT, 1)) {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", selected));
            finish();
        }
    }
}
