/*
 * A VideoView subclass with no behaviour of its own; all three constructors pass straight to
 * VideoView, so it can be built in code or inflated from XML.
 */
package com.garvalio.fm.plugins.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomeVidoView extends VideoView {
    public CustomeVidoView(Context context) {
        super(context);
    }

    public CustomeVidoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomeVidoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
