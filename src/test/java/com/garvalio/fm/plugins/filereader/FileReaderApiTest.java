/*
 * Drives the file reader plugin through the page. Opening a PDF adds a view over the WebView,
 * either at the asked place or filling the screen under the status bar. Resize moves that view,
 * and close, the back key or a new page load removes it. Missing or unsupported files answer with
 * readError events instead of a view.
 */
package com.garvalio.fm.plugins.filereader;

import android.Manifest;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.fm.core.PageTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileReaderApiTest extends PageTest {

    private File pdf;

    @Before
    public void grant() throws Exception {
        // Storage permissions are granted up front; with them granted,
        // PluginBase.requestPermissions answers a receiver at once instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pdf = new File(activity.getFilesDir(), "report.pdf");
        // An empty file is enough, since the tests check the view around it and not its content.
        pdf.createNewFile();
    }

    private View open(String place) {
        // place is added inside the JSON object, so it must start with a comma, as in ,"x":10. The
        // reader is expected as the content view's second child, above the WebView.
        call("fm.filereader", "open", "{\"path\":\"" + pdf + "\"" + place + "}");
        return content.getChildAt(1);
    }

    /**
     * Walks the view tree depth first, recording each TextView's text with its visibility; a
     * repeated text keeps the last one seen.
     */
    private static void visibility(View view, Map<String, Integer> texts) {
        if (view instanceof TextView) {
            texts.put(((TextView) view).getText().toString(), view.getVisibility());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            visibility(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private void assertClosed() {
        // Runs one simulated second of posted and delayed UI work before the count is checked, so
        // only the WebView should remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void opensOverThePageHidingFourButtonsThenResizesAndCloses() {
        View reader = open(",\"x\":10,\"y\":20,\"width\":300,\"height\":400");
        assertEquals(10, reader.getX(), 0);
        assertEquals(20, reader.getY(), 0);
        assertEquals(300, reader.getLayoutParams().width);
        assertEquals(400, reader.getLayoutParams().height);
        Map<String, Integer> texts = new HashMap<>();
        visibility(reader, texts);
        // These four labels must be present and hidden; a missing one gives null, which throws on
        // unboxing instead of failing the assert.
        for (String button : new String[]{"查找", "最近文件", "放映", "编辑"}) {
            assertEquals(View.GONE, (int) texts.get(button));
        }
        // The file's name shows, visible, in the reader.
        assertEquals(View.VISIBLE, (int) texts.get("report.pdf"));

        call("fm.filereader", "resize", "{\"x\":5,\"y\":6,\"width\":100,\"height\":200}");
        assertEquals(5, reader.getX(), 0);
        assertEquals(6, reader.getY(), 0);
        assertEquals(100, reader.getLayoutParams().width);
        assertEquals(200, reader.getLayoutParams().height);

        call("fm.filereader", "close", "{}");
        assertClosed();
    }

    @Test
    public void fillsTheScreenBelowTheStatusBarAndClosesOnBackKeyOrNewPage() {
        View reader = open("");
        // The expected height is the screen height minus this status bar height, the same lookup
        // PluginBase.getStatusBarHeight makes.
        int statusBar = activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, reader.getLayoutParams().width);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels - statusBar, reader.getLayoutParams().height);
        // The back key reaches the reader through the ActivityEvent subscribers that
        // FmActivity.onKeyDown notifies.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertClosed();
        // A second back key finds the reader closed and must not fail.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertClosed();
        // Nothing was logged under the fm tag, so neither back press went through PluginBase.fail.
        assertTrue(ShadowLog.getLogsForTag("fm").isEmpty());

        open("");
        // Finishes the first load so that the next loadUrl is a new page start, which FmActivity
        // passes to each plugin's onPageStarted.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        page.loadUrl("https://localhost/next.html");
        assertClosed();
    }

    @Test
    public void answersReadErrorForMissingOrUnsupportedFiles() throws Exception {
        call("fm.filereader", "open", "{\"path\":\"/no/such.pdf\"}");
        // A problem with the file comes as a plugin event, fmEvent(plugin, event, value), and not
        // as a callback answer.
        assertEquals("[\"fm.filereader\",\"readError\",\"noexist\"]", answer("fmEvent").toString());
        File zip = new File(activity.getFilesDir(), "a.zip");
        zip.createNewFile();
        call("fm.filereader", "open", "{\"path\":\"" + zip + "\"}");
        assertEquals("[\"fm.filereader\",\"readError\",\"nosupport\"]", answer("fmEvent").toString());
        // Neither failure added a view over the WebView.
        assertEquals(1, content.getChildCount());
    }
}
