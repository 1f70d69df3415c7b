/*
 * Shows a local document on top of the current screen as the plugin named "fm.filereader", by
 * laying an inflated reader layout over the activity content. open asks for storage permission,
 * inflates the layout, has ReaderView load the file and adds the layout at the requested
 * rectangle. resize moves and resizes the layout while it is shown, and close slides it out and
 * detaches it. parentView also serves as the "reader is showing" flag: open does nothing while it
 * is set, and resize and close do nothing while it is null. A new page load and the back key both
 * call close.
 */
package com.garvalio.fm.plugins.filereader;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;

public final class FileReaderApi extends PluginBase {

    /**
     * Assigned together with parentView when the layout is inflated; close does not clear it, but
     * the next inflation replaces it.
     */
    private ReaderView readerView;
    /**
     * Root of the inflated layout; it stays non-null from inflation until the close animation ends
     * or opening fails.
     */
    private View parentView;

    public FileReaderApi() {
        // This anonymous ActivityEvent sets up the QbSdk X5 environment when the activity is
        // created and closes the reader on the back key; the instance is not kept in a field here.
        new ActivityEvent() {
            // 初始化腾讯 x5
            @Override
            public void onCreate() {
                super.onCreate();
                QbSdk.initX5Environment(context.getApplicationContext(), null);
            }

            @Override
            public void onKeyDown(KeyEvent event) {
                super.onKeyDown(event);
                // Only the back key closes the reader, and the superclass still sees the event
                // first.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    close();
                }
            }
        };
    }

    @Override
    public String name() {
        return "fm.filereader";
    }

    @Override
    public void onPageStarted(String url, Bitmap icon) {
        // Any new page load hides an open reader, so it is not left covering a different page.
        super.onPageStarted(url, icon);
        close();
    }

    /**
     * Inflates the layout once and caches both views; code that needs readerView must call this
     * first, because readerView is only assigned here.
     */
    private View getParentView() {
        if (parentView == null) {
            parentView = LayoutInflater.from(context).inflate(getResId("file_reader_layout", "layout"), null, false);
            readerView = parentView.findViewById(getResId("file_reader_layout_container", "id"));
        }
        return parentView;
    }

    /**
     * Looks a resource up by name in the app's own package at run time, so no compiled R reference
     * is needed; an unknown name yields 0.
     */
    private int getResId(String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * The whole opening sequence runs in the storage-permission callback, inside an async block.
     */
    private void open(final PluginRequest request) {
        Permission.PermissionReceiver receiver = new Permission.PermissionReceiver(Permission.STORAGE, 17) {
            private void showInfo(String info) {
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onRequestPermissionsResult(boolean all) {
                async(null, new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // A request that arrives while a reader is already showing is ignored.
                        if (parentView == null) {
                            String path = request.getString("path", "");
                            File file = new File(path);
                            if (!file.exists()) {
                                showInfo("文件不存在");
                                // For a missing file the user sees a toast and the caller gets
                                // readError with "noexist"; no layout is inflated.
                                onResult("readError", "noexist");
                            } else {
                                getParentView();
                                boolean opened = readerView.open(path);
                                if (!opened) {
                                    showInfo("暂不支持打开该文件");
                                    onResult("readError", "nosupport");
                                    // Clearing both references makes the next open inflate a fresh
                                    // layout instead of reusing one whose reader rejected the
                                    // file.
                                    readerView = null;
                                    parentView = null;
                                } else {
                                    int x = request.getInt("x", 0);
                                    int y = request.getInt("y", 0);
                                    // The defaults fill the screen below the status bar: a
                                    // 1080x1920 screen with a 60-pixel status bar gives 1080 by
                                    // 1860 at (0, 0).
                                    int w = request.getInt("width", getScreenWidth());
                                    int h = request.getInt("height", getScreenHeight() - getStatusBarHeight());
                                    insertView(getParentView(), x, y, w, h);
                                }
                            }
                        }
                    }
                });
            }
        };
        requestPermissions(receiver);
    }

    private void resize(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                if (parentView != null) {
                    int x = request.getInt("x", 0);
                    int y = request.getInt("y", 0);
                    int w = request.getInt("width", getScreenWidth());
                    int h = request.getInt("height", getScreenHeight() - getStatusBarHeight());
                    // Keeps the params that insertView created and changes only their size, then
                    // sets a new position.
                    ViewGroup.LayoutParams params = getParentView().getLayoutParams();
                    params.height = h;
                    params.width = w;
                    getParentView().setLayoutParams(params);
                    getParentView().setX(x);
                    getParentView().setY(y);
                }
            }
        });
    }

    private void close() {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                if (parentView != null) {
                    // Moves the view one full parent width to the right over 300 ms, with no
                    // vertical movement.
                    TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    a.setDuration(300);
                    parentView.startAnimation(a);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Teardown waits for the slide to end: it stops the reader, detaches
                            // the layout and clears parentView so that a later open inflates
                            // again.
                            readerView.close();
                            removeView(getParentView());
                            parentView = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Skipped when the view already has a parent, because Android throws when a view is added to a
     * second parent; x and y become the view's position and w and h its layout size.
     */
    private void insertView(View v, int x, int y, int w, int h) {
        if (v != null && v.getParent() == null) {
            v.setX(x);
            v.setY(y);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            context.addContentView(v, params);
        }
    }

    /**
     * Detaches the view from whatever parent holds it; a view that is not attached is left alone.
     */
    private void removeView(View v) {
        if (v != null && v.getParent() != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.removeView(v);
        }
    }
}
