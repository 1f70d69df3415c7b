/*
 * Keeps one static list of Activity listeners: each instance adds itself when built, and
 * FmActivity calls the list on create and on every key press, then empties it on destroy.
 * ActivityReceiver pairs an Intent and request code with a result callback, which PluginBase
 * matches by code.
 */
package com.garvalio.fm.core;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener of the host Activity. Creating one subscribes it, and FmActivity calls every
 * subscriber.
 */
public abstract class ActivityEvent {

    static final List<ActivityEvent> subscribers = new ArrayList<>();

    /**
     * A listener is added in the constructor, so one made after FmActivity.onCreate has run never
     * hears that onCreate.
     */
    public ActivityEvent() {
        subscribers.add(this);
    }

    public void onCreate() {
    }

    public void onKeyDown(KeyEvent event) {
    }

    /**
     * An Activity to start for a result, and what to do with that result.
     */
    public abstract static class ActivityReceiver {

        final Intent intent;
        final int requestCode;

        public ActivityReceiver(Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }

        protected abstract void onActivityResult(Integer requestCode, Integer resultCode, Intent data);
    }
}
