package com.garvalio.fm.stubs;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsReaderView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN, for Robolectric runs only: the X5 core that renders documents is downloaded at run
 * time and cannot be had here, so this shadow of the real SDK's TbsReaderView stands in for it.
 * It opens the document types the X5 reader takes, shows the file's name under a toolbar of
 * TextView buttons like the real reader's, and empties itself on stop.
 */
@Implements(TbsReaderView.class)
public class ShadowTbsReaderView extends ShadowViewGroup {

    private static final List<String> TYPES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "epub");

    @RealObject
    private TbsReaderView real;

    @Implementation
    protected boolean preOpen(String ext, boolean download) {
        return TYPES.contains(ext.toLowerCase());
    }

    @Implementation
    protected void openFile(Bundle bundle) {
        LinearLayout page = new LinearLayout(real.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout toolbar = new LinearLayout(real.getContext());
        for (String label : new String[]{"查找", "最近文件", "放映", "编辑", "目录"}) {
            toolbar.addView(text(label));
        }
        page.addView(toolbar);
        page.addView(text(new File(bundle.getString("filePath")).getName()));
        real.addView(page);
    }

    private TextView text(String value) {
        TextView view = new TextView(real.getContext());
        view.setText(value);
        return view;
    }

    @Implementation
    protected void onStop() {
        real.removeAllViews();
    }
}
