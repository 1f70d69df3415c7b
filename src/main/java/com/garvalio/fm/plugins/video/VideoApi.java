/*
 * Video plugin "fm.video" that records through the system camera app, lets the user pick a video,
 * plays one, and makes a JPEG thumbnail. Each action first requests the permissions it needs
 * through PluginBase. It then either starts an activity for a result or works in an async block,
 * and reports through the PluginResponse. Picking and playing both open VideoPlayActivity, which
 * reads a TYPE_ constant from the "type" extra to choose its mode. The REQUEST_CODE_ constants tag
 * each started activity, and a result is accepted only when its code matches.
 */
package com.garvalio.fm.plugins.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;

public final class VideoApi extends PluginBase {

    /**
     * Values for the "type" extra; they are package-visible so VideoPlayActivity can switch on
     * them.
     */
    static final int TYPE_VIDEO_PICK = 99;
    static final int TYPE_VIDEO_PLAY = 100;
    private static final int REQUEST_CODE_RECORD = 96;
    private static final int REQUEST_CODE_PLAY = 97;
    private static final int REQUEST_CODE_PICK = 98;

    @Override
    public String name() {
        return "fm.video";
    }


    /**
     * 录制视频，参数中可以指定输出路径，录制成功返回生成的文件路径
     *
     * @param request  请求参数
     * @param response 回调结果
     */
    private void record(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.merge(Permission.merge(Permission.CAMERA, Permission.MICROPHONE), Permission.STORAGE), 54, new Permission.PermissionReceiver() {
            private String getFile(String filename) {
                File file;
                // With emulated external storage the file goes in the app's external files
                // directory, otherwise in internal storage; in both cases the absolute path is
                // returned.
                if (Environment.isExternalStorageEmulated()) {
                    file = new File(context.getExternalFilesDir(""), filename);
                } else {
                    file = new File(context.getFilesDir(), filename);
                }
                return file.getAbsolutePath();
            }

            @Override
            protected void onRequestPermissionsResult(boolean all) {
                // If any permission is refused, the call ends with an error and no activity is
                // started.
                if (!all) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                } else {
                    // Quality 1 asks the camera app for high quality and 0 for low. The duration
                    // limit is in seconds, 60 by default. A "path" in the request replaces the
                    // generated random-UUID .mp4 name.
                    int quality = request.getInt("quality", 1);
                    int limit = request.getInt("duration", 60);
                    final File file = new File(request.getString("path", getFile(UUID.randomUUID().toString() + ".mp4")));
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, limit);
                    ActivityEvent.ActivityReceiver receiver = new ActivityEvent.ActivityReceiver(intent, REQUEST_CODE_RECORD) {
                        @Override
                        protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                            // 判断是否是用户录制的视频
                            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_RECORD) {
                                response.onSuccess(file.getAbsolutePath());
                            }
                        }
                    };
                    startActivityForResult(receiver);
                }
            }
        });
    }

    /**
     * 打开视频拣选器，返回选中的视频路径
     *
     * @param response 返回结果
     */
    private void pick(final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean all) {
                if (!all) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                } else {
                    // The picker is VideoPlayActivity in pick mode, which finishes and hands the
                    // picked result back to this receiver.
                    final Intent intent = new Intent(context, VideoPlayActivity.class);
                    intent.putExtra("type", VideoApi.TYPE_VIDEO_PICK);
                    startActivityForResult(new ActivityEvent.ActivityReceiver(intent, REQUEST_CODE_PICK) {
                        @Override
                        protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK && data != null && requestCode == REQUEST_CODE_PICK) {
                                // Only the video picker is enabled, but the selected paths still
                                // arrive under "SELECTED_PHOTOS"; they are returned as a JSON
                                // array.
                                ArrayList<String> photoPaths = data.getStringArrayListExtra("SELECTED_PHOTOS");
                                JSONArray array = new JSONArray(photoPaths);
                                response.onSuccess(array);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 播放视频
     *
     * @param request 请求参数
     */
    private void play(final PluginRequest request) {
        async(null, new AsyncBlock() {
            // Opens VideoPlayActivity in play mode; its result is not read here.
            private void play(String path) {
                Intent intent = new Intent(context, VideoPlayActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("type", VideoApi.TYPE_VIDEO_PLAY);
                startActivityForResult(intent, REQUEST_CODE_PLAY);
            }

            @Override
            public void run() throws Throwable {
                // A path that starts with "http" skips the existence check. Any other path,
                // including the empty default, must exist, or the call only logs "file not found".
                // Paths inside the external storage root need storage permission before playing;
                // all others play at once. play has no response, so every failure is only logged.
                String path = request.getString("path", "");
                // 检测是否是 sdcard 地址
                boolean isLoc = path.contains(Environment.getExternalStorageDirectory().getAbsolutePath());
                // 如果不是网络地址
                if (!path.startsWith("http") && !new File(path).exists()) {
                    FmLog.e("file not found");
                } else {
                    if (isLoc) {
                        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
                            @Override
                            protected void onRequestPermissionsResult(boolean all) {
                                if (!all) {
                                    FmLog.e("permission denied");
                                } else {
                                    play(path);
                                }
                            }
                        });
                    } else {
                        play(path);
                    }
                }
            }
        });
    }

    // 生成视频缩略图，返回缩略图路径
    private void getThumbnail(final PluginRequest request, final PluginResponse response) {
        async(new AsyncBlock() {
            // The thumbnail folder is "thumbnails" in the external files directory when storage is
            // emulated, otherwise under internal files. getExternalFilesDir can return null, hence
            // the null check before mkdirs.
            private File thumbnail() {
                File dir;
                if (Environment.isExternalStorageEmulated()) {
                    dir = context.getExternalFilesDir("thumbnails");
                } else {
                    dir = new File(context.getFilesDir(), "thumbnails");
                }
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                return dir;
            }

            private void thumbnail(String videoPath, boolean fromNet) {
                try {
                    // 仅使用视频文件名作为截图文件名，存储到内存存储缩略图目录中
                    String filename = new File(videoPath).getName();
                    // 去除可能含有的后缀，如 .mp4
                    if (filename.contains(".")) {
                        filename = filename.substring(0, filename.lastIndexOf("."));
                    }
                    // 如果 dir 不存在，file.exists 会返回 false
                    File file = new File(thumbnail(), filename + ".jpg");
                    if (new File(filename).exists()) {
                        response.onSuccess(file.getAbsolutePath());
                    } else {
                        // The file is created before decoding; if no frame comes back it is
                        // deleted so that no empty JPEG is left behind.
                        file.createNewFile();
                        MediaMetadataRetriever retrieve = new MediaMetadataRetriever();
                        retrieve.setDataSource(videoPath);
                        // Takes the frame at time 0 microseconds, which is then written as JPEG at
                        // quality 100.
                        Bitmap bitmap = retrieve.getFrameAtTime(0l);
                        retrieve.release();
                        if (bitmap != null) {
                            //存文件到本地
                            FileOutputStream output = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                            output.close();
                            response.onSuccess(file.getAbsolutePath());
                        } else {
                            file.delete();
                            response.onError("no frame");
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, such as a bad data source or an I/O error, is logged and
                    // returned as an error carrying its message.
                    FmLog.e(t.getMessage());
                    response.onError(t.getMessage());
                }
            }

            @Override
            public void run() throws Throwable {
                String path = request.getString("path", "");
                boolean isLoc = false;
                // Only absolute paths inside the external storage root count as local and need
                // storage permission; relative paths and network addresses go straight to
                // thumbnail.
                if (path.startsWith("/")) {
                    isLoc = path.contains(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
                if (isLoc) {
                    requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
                        @Override
                        protected void onRequestPermissionsResult(boolean all) {
                            if (!all) {
                                FmLog.e("permission denied");
                                response.onError("permission denied");
                            } else {
                                thumbnail(path, false);
                            }
                        }
                    });
                } else {
                    thumbnail(path, true);
                }
            }
        }, response);
    }
}
