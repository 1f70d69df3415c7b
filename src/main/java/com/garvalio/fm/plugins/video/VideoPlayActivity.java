/*
 * Activity that either plays one video full screen or runs a picker for a single video, chosen by
 * the "type" extra that VideoApi sets. Play mode builds a URI from the "path" extra, uses its last
 * path segment as the action bar title, sizes the CustomeVidoView to the display and starts
 * playback with a MediaController. Pick mode opens the file picker; when the picker returns, an
 * accepted result is passed back to the caller and the activity finishes. With any other type the
 * layout simply stays open.
 */
package com.garvalio.fm.plugins.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.garvalio.fm.plugins.video.filepicker.FilePickerBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class VideoPlayActivity extends AppCompatActivity {

    CustomeVidoView videoView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vedio_play);
        videoView = findViewById(R.id.custom_vido_view);
        Intent intent = getIntent();
        if (intent != null) {
            // Without a "type" extra the value is -1, which falls to the default branch, so
            // nothing starts.
            int type = intent.getIntExtra("type", -1);
            switch(type) {
                case VideoApi.TYPE_VIDEO_PICK:
                    pick();
                    break;
                case VideoApi.TYPE_VIDEO_PLAY:
                    play(intent);
                    break;
                default:
                    break;
            }
        }
    }

    private void play(Intent intent) {
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        String path = intent.getStringExtra("path");
        Uri uri;
        // A path with an "http" prefix is parsed as a network URI as given; any other path is
        // treated as a local file, so "/sdcard/Movies/a.mp4" becomes a file URI titled "a.mp4".
        if (path.startsWith("http")) {
            uri = Uri.parse(path);
        } else {
            uri = Uri.fromFile(new File(path));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(uri.getLastPathSegment());
        }

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        // Older Android versions open a URL given to the one-argument form as a file, and throw.
        if (path.startsWith("http")) {
            retr.setDataSource(path, new HashMap<String, String>());
        } else {
            retr.setDataSource(path);
        }
        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);// 视频高度
        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);// 视频宽度
        try {
            retr.release();
        } catch (IOException ignored) {
            // Declared by newer Android versions; playback does not depend on the release.
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The view is sized to the whole default display and centred, whatever the video's own
        // dimensions are.
        int realwidth = wm.getDefaultDisplay().getWidth();
        int realheight = wm.getDefaultDisplay().getHeight();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realwidth, realheight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(lp);

        videoView.setVideoURI(uri);
        videoView.start();
        // Focus goes to the view after playback starts, so it receives key input.
        videoView.requestFocus();
    }

    private void pick() {
        // Limits the picker to one video: camera, image, document and select-all support are all
        // switched off.
        FilePickerBuilder.getInstance().enableCameraSupport(false)
                .enableImagePicker(false)
                .enableDocSupport(false)
                .enableSelectAll(false)
                .enableVideoPicker(true)
                .setMaxCount(1)
                .pickPhoto(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 233 is passed on with its data; otherwise no result
        // is set and the caller sees a cancel. The activity finishes after any result.
        if (resultCode == Activity.RESULT_OK && requestCode == 233) {
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow turned on in play mode closes the player.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
