/*
 * Checks that FmActivity loads the Intent's URL, and that the page gets an error answer for an
 * unknown plugin, an unknown action and params that aren't JSON.
 */
package com.garvalio.fm.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FmActivityTest extends PageTest {

    @Test
    public void startsOnThePageAndAnswersUnknownCallsWithAnError() throws Exception {
        assertEquals("https://localhost/index.html", shadowOf(page).getLastLoadedUrl());
        call("fm.nothing", "open", "{}");
        assertEquals("[\"c1\",false,\"unknown plugin: fm.nothing\"]", answer("fmCallback").toString());
        // The plugin name is right, but the file reader has no private void method of that name.
        call("fm.filereader", "getParentView", "{}");
        assertEquals("[\"c1\",false,\"unknown action: getParentView\"]", answer("fmCallback").toString());
        // Params that aren't JSON fail in PluginRequest before the plugin runs; only the false
        // flag is checked, since the parser's message isn't fixed by this code.
        call("fm.video", "play", "not json");
        assertEquals(false, answer("fmCallback").get(1));
    }
}
