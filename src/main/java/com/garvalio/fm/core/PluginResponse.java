/*
 * Carries one call's callback id and sends success or failure back to the page through
 * FmActivity.callPage.
 */
package com.garvalio.fm.core;

/**
 * Answers one call of the page: the result goes to the page's fmCallback with the call's id.
 */
public final class PluginResponse {

    private final FmActivity host;
    private final String callback;

    PluginResponse(FmActivity host, String callback) {
        this.host = host;
        this.callback = callback;
    }

    /**
     * @param result a String or a JSONArray
     */
    public void onSuccess(Object result) {
        // The page receives fmCallback(id, true, result); for id c1 and result "ok" the script is
        // fmCallback("c1",true,"ok").
        host.callPage("fmCallback", callback, true, result);
    }

    public void onError(String message) {
        host.callPage("fmCallback", callback, false, message);
    }
}
