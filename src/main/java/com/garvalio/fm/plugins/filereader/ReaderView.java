/*
 * Wraps a TbsReaderView that fills this FrameLayout, opens a file in it, and stops it on close or
 * when this view leaves the window. open takes the file type from the path extension, makes sure a
 * temporary directory exists, and passes the file on only if preOpen accepts that type. Each
 * layout change of the reader starts a walk through its view tree that hides a fixed set of
 * toolbar labels and shows every other text label.
 */
package com.garvalio.fm.plugins.filereader;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class ReaderView extends FrameLayout implements TbsReaderView.ReaderCallback, View.OnLayoutChangeListener {

    private TbsReaderView readerView;

    public ReaderView(Context context) {
        this(context, null);
    }

    public ReaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This view is registered as the reader's callback; onCallBackAction ignores every action.
        readerView = new TbsReaderView(context, this);
        addView(readerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 主要是对搜索按钮进行隐藏
        readerView.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (readerView != null) {
            // The listener is removed before the reader stops, so no more label scans run once the
            // view is detached.
            readerView.removeOnLayoutChangeListener(this);
            readerView.onStop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        find(v);
    }

    /**
     * Returns false without opening anything when preOpen rejects the type. The reader gets the
     * folder "TbsReaderTemp" in the external storage root as its tempPath.
     */
    public boolean open(String path) {
        boolean success = false;
        if (readerView != null) {
            File dir = Environment.getExternalStorageDirectory(), file = new File(dir, "TbsReaderTemp");
            if (!file.exists()) {
                file.mkdirs();
            }
            success = readerView.preOpen(getFileType(path), false);
            if (success) {
                Bundle bundle = new Bundle();
                bundle.putString("filePath", path);
                bundle.putString("tempPath", file.getAbsolutePath());
                readerView.openFile(bundle);
            }
        }
        return success;
    }

    public void close() {
        if (readerView != null) {
            readerView.onStop();
        }
    }

    /**
     * Returns the text after the last dot, so "/sdcard/a.b.docx" gives "docx"; a null path, an
     * empty path or one with no dot gives "".
     */
    private String getFileType(String path) {
        String str = "";
        if (path == null || path.isEmpty()) {
            return str;
        }
        int i = path.lastIndexOf('.');
        if (i >= 0) {
            str = path.substring(i + 1);
        }
        return str;
    }

    // 隐藏查找、最近文件、放映、编辑按钮
    private void find(View v) {
        // Descends into every child group and changes only leaf TextViews. Because this runs on
        // every layout change, labels added later are caught too, and labels that do not match are
        // set visible.
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof ViewGroup) {
                    find(parent.getChildAt(i));
                } else {
                    if (parent.getChildAt(i) instanceof TextView) {
                        TextView tv = (TextView) parent.getChildAt(i);
                        String value = tv.getText().toString();
                        if ("查找".equals(value) || "最近文件".equals(value) || "放映".equals(value) || "编辑".equals(value)) {
                            tv.setVisibility(GONE);
                        } else {
                            tv.setVisibility(VISIBLE);
                        }
                    }
                }
            }
        }
    }
}
