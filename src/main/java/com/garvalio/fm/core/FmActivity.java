/*
 * Hosts a WebView that loads the Intent's data URL and gives itself to the page as the JavaScript
 * object fm. A page call comes in through call and runs on the UI thread against the plugin whose
 * name matches. The answer goes back through PluginResponse and callPage, which write a script
 * into the page. Activity callbacks are passed on: page starts, activity results and permission
 * results go to every plugin, while creation and key presses go to every ActivityEvent subscriber.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvalio.fm.plugins.filereader.FileReaderApi;
import com.garvalio.fm.plugins.video.VideoApi;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;

/**
 * The launcher: shows the page whose URL the Intent carries, and carries the page's calls to the
 * plugins. The page calls fm.call(plugin, action, paramsJson, callbackId) and is answered with
 * fmCallback(callbackId, ok, value); plugin events reach fmEvent(plugin, event, value).
 */
public class FmActivity extends Activity {

    private WebView webView;
    private PluginBase[] plugins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every plugin gets this Activity as its context before any page call can reach it, since
        // all of PluginBase's helpers go through context.
        plugins = new PluginBase[]{new FileReaderApi(), new VideoApi()};
        for (PluginBase plugin : plugins) {
            plugin.context = this;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's fm object is this Activity, and only methods marked @JavascriptInterface,
        // here call, are reachable from script.
        webView.addJavascriptInterface(this, "fm");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (PluginBase plugin : plugins) {
                    plugin.onPageStarted(url, favicon);
                }
            }
        });
        setContentView(webView);
        // Runs after setContentView, so listeners find the WebView already in the content view.
        for (ActivityEvent event : ActivityEvent.subscribers) {
            event.onCreate();
        }
        // With no data URI nothing is loaded.
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getDataString());
        }
    }

    /**
     * Called by the page on the WebView's bridge thread; the call runs on the UI thread.
     */
    @JavascriptInterface
    public void call(final String plugin, final String action, final String params, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One response per call, carrying the page's callback id; a wrong plugin name is
                // answered through it as well.
                PluginResponse response = new PluginResponse(FmActivity.this, callback);
                for (PluginBase p : plugins) {
                    if (p.name().equals(plugin)) {
                        try {
                            // PluginRequest parses params here, so malformed JSON throws before
                            // the plugin is reached and becomes an error answer; params "not json"
                            // gives fmCallback(id, false, message).
                            p.call(action, new PluginRequest(params), response);
                        } catch (JSONException e) {
                            response.onError(e.getMessage());
                        }
                        // The first plugin whose name matches handles the call, and any later
                        // plugin with the same name is never asked.
                        return;
                    }
                }
                response.onError("unknown plugin: " + plugin);
            }
        });
    }

    /**
     * Evaluates function(args...) in the page, each argument written as JSON.
     */
    void callPage(String function, Object... args) {
        // JSONArray writes each argument as JSON text, with strings quoted and escaped, and the
        // outer brackets are cut off to leave an argument list. For example ("fmCallback", "c1",
        // true, "x") gives ["c1",true,"x"] and then the script fmCallback("c1",true,"x"). A / is
        // written as \/, which JavaScript reads back as /.
        String list = new JSONArray(Arrays.asList(args)).toString();
        final String script = function + "(" + list.substring(1, list.length() - 1) + ")";
        // evaluateJavascript must run on the UI thread, so a call made from a worker thread is
        // posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (ActivityEvent subscriber : ActivityEvent.subscribers) {
            subscriber.onKeyDown(event);
        }
        // Subscribers only observe, and the key still goes on to Activity's own handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every plugin sees every result, and each keeps only the receivers registered under that
        // request code.
        for (PluginBase plugin : plugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission names are dropped, so plugins decide from the grant results alone.
        for (PluginBase plugin : plugins) {
            plugin.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // The subscribers belong to this Activity's plugins.
        ActivityEvent.subscribers.clear();
        super.onDestroy();
    }
}
