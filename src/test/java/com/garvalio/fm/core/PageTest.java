/*
 * Gives each test a fresh FmActivity started on a fixed page URL, along with its content view and
 * the WebView inside it. call drives the page's fm interface with callback id c1 and runs the UI
 * work that was posted. answer reads back the arguments of the last script the Activity sent to
 * the page.
 */
package com.garvalio.fm.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts FmActivity on a page and calls the plugins through the page's JavaScript interface.
 */
public abstract class PageTest {

    protected ActivityController<FmActivity> controller;
    protected FmActivity activity;
    protected ViewGroup content;
    protected WebView page;

    @Before
    public void start() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/index.html"));
        controller = Robolectric.buildActivity(FmActivity.class, intent).setup();
        activity = controller.get();
        content = activity.findViewById(android.R.id.content);
        // The WebView is the content view's first child, and views the plugins add come after it.
        page = (WebView) content.getChildAt(0);
    }

    @After
    public void stop() {
        // Closing runs onDestroy, which clears the static subscriber list so listeners don't carry
        // over into the next test.
        controller.close();
    }

    protected void call(String plugin, String action, String params) {
        ((FmActivity) shadowOf(page).getJavascriptInterface("fm")).call(plugin, action, params, "c1");
        // call only posts to the UI thread, so the main looper is idled to run the dispatch and
        // the answer's script before any assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The arguments of the last function the page was called with, after its name.
     */
    protected JSONArray answer(String function) throws Exception {
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // Reverses callPage: it strips "name(" and the closing parenthesis and puts brackets back,
        // so fmCallback("c1",false,"x") gives ["c1",false,"x"]. It gives null when the last script
        // called some other function.
        return script == null || !script.startsWith(function + "(") ? null
                : new JSONArray("[" + script.substring(function.length() + 1, script.length() - 1) + "]");
    }
}
