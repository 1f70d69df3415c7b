/*
 * Tests the video plugin through the page. Record starts the system capture Intent with the asked
 * path, quality and duration and answers with the path, while a denied camera answers permission
 * denied. Pick goes through VideoPlayActivity and FilePickerActivity and answers with the chosen
 * path. Play opens the player for files and URLs but not for missing files. getThumbnail writes a
 * JPEG into a thumbnails folder or answers with the retriever's error.
 */
package com.garvalio.fm.plugins.video;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import com.garvalio.fm.core.PageTest;
import com.garvalio.fm.plugins.video.filepicker.FilePickerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoApiTest extends PageTest {

    private void grant(String... permissions) {
        // Grants permissions on the application, which the Activity's checkSelfPermission
        // consults.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void recordsToThePathAskedForOrAnswersPermissionDenied() throws Exception {
        // With all four granted, record is expected to start capture right away, with no
        // permission round trip.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String path = new File(activity.getFilesDir(), "clip.mp4").getPath();
        call("fm.video", "record", "{\"path\":\"" + path + "\",\"quality\":0,\"duration\":10}");
        // Takes the capture request the plugin started through the Activity; its request code is
        // what receiveResult later matches.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        assertEquals(Uri.fromFile(new File(path)), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(0, capture.intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        assertEquals(10, capture.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1));
        // RESULT_OK with no data goes back to the Activity and on to the plugin's receiver by
        // request code. The expected answer is the requested path, not anything read from a result
        // Intent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The JSON writer escapes / as \/, so slashes are restored before comparing.
        assertEquals("[\"c1\",true,\"" + path + "\"]", answer("fmCallback").toString().replace("\\/", "/"));

        // Denying only the camera makes the permission check fail, so record asks first instead of
        // starting capture.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        call("fm.video", "record", "{}");
        // Delivers the denial as the Activity would, with code 54. PluginBase only answers a
        // receiver whose code is equal, so this must be the code the plugin waits under.
        activity.onRequestPermissionsResult(54, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[\"c1\",false,\"permission denied\"]", answer("fmCallback").toString());
    }

    @Test
    public void picksAVideoThroughThePicker() throws Exception {
        call("fm.video", "pick", "{}");
        // Only the grant results matter, because FmActivity drops the permission names, so the
        // names array may hold nulls. Code 17 must equal the code of the pick's receiver.
        activity.onRequestPermissionsResult(17, new String[2], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started by VideoPlayActivity, so that Activity is built from the captured
        // Intent to capture its own request.
        VideoPlayActivity host = Robolectric.buildActivity(VideoPlayActivity.class, play.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        // 233 is the code FilePickerBuilder.pickPhoto always uses.
        assertEquals(233, pick.requestCode);
        for (String video : new String[]{"a.mp4", "b.mp4"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, video);
            // Rows are added before the picker is created, because its list is filled once, in
            // onCreate.
            activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        ActivityController<FilePickerActivity> picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent);
        ListAdapter videos = picker.setup().get().getListAdapter();
        assertEquals(2, videos.getCount());
        // One tap at position 1 is expected to finish the picker, since its result is read right
        // away.
        picker.get().getListView().performItemClick(null, 1, 1);
        // Results are passed back by hand, from the picker to the player and then to FmActivity,
        // each to the Intent its caller started.
        shadowOf(host).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        shadowOf(activity).receiveResult(play.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        // The answer's value is a JSONArray holding only the tapped item.
        assertEquals(new JSONArray().put(videos.getItem(1)).toString(), answer("fmCallback").getJSONArray(2).toString());
    }

    private VideoPlayActivity play(String path) {
        call("fm.video", "play", "{\"path\":\"" + path + "\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A missing file starts no player, so null is returned.
        return intent == null ? null : Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
    }

    private void assertPlays(VideoPlayActivity player, String title, Uri uri) {
        // The title is the last path segment, for a file and for a URL alike.
        assertEquals(title, player.getSupportActionBar().getTitle());
        assertEquals(uri.toString(), shadowOf(player.videoView).getVideoURIString());
    }

    @Test
    public void playsALocalFileOrAUrlButNotAMissingFile() throws Exception {
        File video = new File(activity.getFilesDir(), "clip.mp4");
        video.createNewFile();
        assertPlays(play(video.getPath()), "clip.mp4", Uri.fromFile(video));
        // A URL is played as given, not turned into a file URI.
        assertPlays(play("https://localhost/v/live.mp4"), "live.mp4", Uri.parse("https://localhost/v/live.mp4"));
        assertNull(play(new File(activity.getFilesDir(), "gone.mp4").getPath()));
    }

    private JSONArray thumbnail(String path) throws Exception {
        // Keeps the last script so the loop can tell when a new answer arrives, compared by
        // reference since each answer is a new string.
        String before = shadowOf(page).getLastEvaluatedJavascript();
        call("fm.video", "getThumbnail", "{\"path\":\"" + path + "\"}");
        // The answer may come from a worker thread, so this polls up to 200 times, 10 ms apart,
        // idling the main looper each time so the posted evaluateJavascript runs.
        for (int i = 0; i < 200 && shadowOf(page).getLastEvaluatedJavascript() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer("fmCallback");
    }

    @Test
    public void writesAJpegThumbnailOrAnswersTheError() throws Exception {
        String path = new File(activity.getFilesDir(), "clip.v2.mp4").getPath();
        // Registers one 8x8 frame at time 0 for this path with Robolectric's retriever; the dotted
        // name checks that only the last extension is replaced.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        File jpeg = new File(thumbnail(path).getString(2));
        // clip.v2.mp4 becomes clip.v2.jpg inside a folder named thumbnails.
        assertEquals("thumbnails/clip.v2.jpg", jpeg.getParentFile().getName() + "/" + jpeg.getName());
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);

        String blank = new File(activity.getFilesDir(), "blank.mp4").getPath();
        // A path with no registered frame answers no frame and writes no file.
        assertEquals("[\"c1\",false,\"no frame\"]", thumbnail(blank).toString());
        assertFalse(new File(jpeg.getParentFile(), "blank.jpg").exists());

        // The retriever throws the exception registered for this source, and PluginBase.fail turns
        // its message into the error answer.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("bad.mp4"), new IllegalArgumentException("bad video"));
        assertEquals("[\"c1\",false,\"bad video\"]", thumbnail("bad.mp4").toString());
    }
}
